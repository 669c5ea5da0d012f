/*
 * Switches the main screen among three tab pages. Taps on the tab row go through one click
 * listener, which logs playground play time, picks a sound, updates the tab row and calls
 * selectTab. A TabSwitchEvent posted on the default EventBus also reaches selectTab. The current
 * tab and the per-tab reload flags live in the PlaybackState singleton. selectTab reads and
 * updates that state, then clears the shared list, reloads a flagged page, binds the page and
 * appends the footer spacer.
 */
package kr.co.sysavan.bodlebookiap;

import android.content.Context;
import android.view.View;

import kr.co.sysavan.SoundPlayer;
import kr.co.sysavan.bodlebookiap.ui.AlbumListPresenter;
import kr.co.sysavan.bodlebookiap.analytics.AnalyticsTracker;
import kr.co.sysavan.bodlebookiap.giftlist.StoreListProvider;
import kr.co.sysavan.bodlebookiap.playground.PlaygroundEvents;
import kr.co.sysavan.bodlebookiap.playground.PlaygroundPage;
import kr.co.sysavan.bodlebookiap.widget.ListFooterItem;
import kr.co.sysavan.bodlebookiap.widget.ListPresenter;
import kr.co.sysavan.bodlebookiap.widget.ScrollTrackingRecyclerView;
import kr.co.sysavan.bodlebookiap.widget.TabRowItem;
import kr.co.sysavan.bodlebookiap.widget.TabRowView;
import kr.co.sysavan.sspatcher.SSWebLog;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Owns one ListPresenter per tab and swaps which page is bound to the shared ScrollTrackingRecyclerView.
 */
public class MainTabController {
    /**
     * Each value is both a tabPages slot and the mode value stored in PlaybackState, so the array
     * order in the constructor and the getMode comparisons depend on these numbers.
     */
    public static final int TAB_MY_ALBUM     = 0;   //탭 : MY 앨범
    public static final int TAB_PLAYGROUND   = 1;   //탭 : 플레이그라운드
    public static final int TAB_OTHER        = 2;   //선물함
    public static final int TAB_COUNT        = 3;   //탭 개수

    public static final String KEY_ALBUMS_COUNT = "tab_albums_count";

    public static final int ALBUM_LIMIT = 5;

    //=============================================================================================
    //Member Variables
    //=============================================================================================
    private ScrollTrackingRecyclerView tabView;
    /**
     * One spacer instance is appended after each bind, so it sits at the end of every page's
     * items.
     */
    private ListFooterItem footerSpacer = new ListFooterItem();
    private ListPresenter[] tabPages = new ListPresenter[TAB_COUNT];

    //플레이그라운드에 들어간 타임
    private double playgroundEnterTime;

    // The controller currently registered on the default bus.
    private static MainTabController registeredController;

    //=============================================================================================
    //생성자
    //=============================================================================================
    public MainTabController(ScrollTrackingRecyclerView tabView, Context context, View.OnClickListener settingMenuClickListener) {
        this.tabView = tabView;

        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This is the default tap sound; the playground branch replaces it.
                int soundResId = R.raw.mainbutton;
                TabRowView tabRow = (TabRowView)v.getTag();

                final int tab;
                final int id = v.getId();
                if (id == R.id.button_myalbum) {
                    tab = TAB_MY_ALBUM;

                    // Resets the PlaybackState count on every My Album tap, even when that tab is
                    // already shown.
                    PlaybackState.getInstance().setCount(0);
                } else if (id == R.id.button_playground) {
                    // A playground tap also swaps the sound and posts the EnterEvent below,
                    // whether or not the tab actually changes.
                    tab = TAB_PLAYGROUND;
                    soundResId = R.raw.enter_playground;

                    //플레이그라운드 진입 : 이벤트
                    EventBus.getDefault().post(new PlaygroundEvents.EnterEvent());
                } else {
                    tab = TAB_OTHER;
                }

                //탭이 바뀔때 플레이그라운드 플레이 시간 기록
                if (PlaybackState.getInstance().getMode() != tab) {
                    //플레이그라운드 진입 시간 기록
                    if (tab == TAB_PLAYGROUND)
                        playgroundEnterTime = System.currentTimeMillis();

                    //플레이그라운드에서 나올때 플레이된 시간 측정
                    if (PlaybackState.getInstance().getMode() == TAB_PLAYGROUND) {
                        // Times are in milliseconds, so entering at 1,000,000 and leaving at
                        // 1,045,000 gives a playTime of 45000.
                        double leaveTime = (double)System.currentTimeMillis();
                        double playTime = leaveTime - playgroundEnterTime;

                        // A zero or negative difference is not logged.
                        if (playTime > 0) {
                            try {
                                JSONObject events = new JSONObject();
                                events.put("event", "playground_play_time");
                                events.put("tts", playTime);
                                // Sends one JSON line such as
                                // {"event":"playground_play_time","tts":45000.0}; if put throws
                                // JSONException, nothing is logged.
                                SSWebLog.getInstance().addLog(events.toString());
                            } catch (JSONException e) {
                                //NOP
                            }
                        }
                    }
                }

                //탭 설정
                tabRow.setTab(tab);

                // Must come after the getMode checks above, because selectTab stores the new mode,
                // and the play-time logic would then see no change.
                selectTab(context, tab, true);

                //버튼 클릭 효과음 플레이
                SoundPlayer.getInstance().play(soundResId);
            }
        };

        // Both listeners go to the tab row item; the setting-menu listener is passed through
        // untouched.
        this.tabView.setTabRow(new TabRowItem(clickListener, settingMenuClickListener));

        // Slot order must match the TAB_ constants, since selectTab and initPage index this array
        // by tab value.
        tabPages[TAB_MY_ALBUM] = new AlbumListPresenter(context, this);
        tabPages[TAB_PLAYGROUND] = new PlaygroundPage(context);
        tabPages[TAB_OTHER] = new StoreListProvider(context);
        // Registration lets TabSwitchEvent posts on the default bus call selectTab. Only the newest
        // controller stays registered.
        if (registeredController != null && EventBus.getDefault().isRegistered(registeredController))
            EventBus.getDefault().unregister(registeredController);
        // Kept static so that a later controller can find this one and unregister it.
        registeredController = this;
        EventBus.getDefault().register(this);
    }

    /**
     * Reloads unconditionally, leaving the PlaybackState flag as it is, and does not rebind the
     * list.
     */
    public void initPage(Context context, int tabIndex) {
        tabPages[tabIndex].reload(context);
    }

    /**
     * Analytics and the mode change run only when the tab actually changes, but clearing, binding
     * and refreshing run every time, so selecting the current tab rebinds it. Whenever the tab
     * changes, context must be a MainActivity, or the cast in setCurrentScreen fails. For example,
     * moving from tab 0 to tab 1 stores mode 1 and reports the screen as "Main-" plus
     * PlaybackState's name for mode 1.
     */
    public void selectTab(Context context, int targetTab, boolean isTabTap) {
        if (PlaybackState.getInstance().getMode() != targetTab) {
            AnalyticsTracker analytics = AnalyticsTracker.getInstance();

            analytics.logMainMenuTap(targetTab);

            //화면 전환 애널리틱스
            PlaybackState.getInstance().setMode(targetTab);
            String tabName = PlaybackState.getInstance().getModeName();
            String screenName = String.format("Main-%s", tabName);
            if (isTabTap)
                analytics.logCategoryMenuTap(tabName);
            analytics.setCurrentScreen((MainActivity)context, screenName, "MainActivity");
        }

        tabView.clearItems();

        //해당 탭페이지에 최신변경사항 플래그가 서있으면 반영
        if (PlaybackState.getInstance().isFlag(targetTab)) {
            tabPages[targetTab].reload(context);
            // The flag is cleared only after the reload, so later selections skip reloading until
            // something sets the flag again.
            PlaybackState.getInstance().clearFlag(targetTab);
        }

        // The page fills the shared view after clearItems, then the footer is added and refresh
        // redraws.
        tabPages[targetTab].bind(tabView);
        tabView.addFooter(footerSpacer);
        tabView.refresh();
    }

    //탭전환 이벤트
    public static class TabSwitchEvent {
        private Context context;
        private int tabIndex;

        /**
         * This context is later handed to selectTab, so it is subject to the same MainActivity
         * cast.
         */
        public TabSwitchEvent(Context context, int tabIndex) {
            this.context = context;
            this.tabIndex = tabIndex;
        }

        /**
         * Private, so only this controller's subscriber can apply the event.
         */
        private void applyTo(MainTabController tabs) {
            tabs.selectTab(context, tabIndex, true);
        }
    }

    /**
     * With the default thread mode, EventBus calls this on the thread that posted the event, so
     * posts must come from the main thread, because selectTab touches views.
     */
    @Subscribe
    public void onEvent(TabSwitchEvent e) {
        e.applyTo(this);
    }
}
