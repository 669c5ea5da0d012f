/*
 * Tests RecommendManager's two popups: the daily "today" recommend and the purchase recommend,
 * whose store link can be guarded by a kids lock. start builds a fixture whose remote config
 * carries the kidslock_recommend flag and two image file entries, and places a stub image at each
 * local path. It then resets the manager singleton, gives it the context, fetches the config and
 * registers a callback that collects every RecommendEvent. The tests check the event sequences,
 * the show-time preference and the store intent.
 */
package kr.co.sysavan.bodlebookiap.recommend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.ImageView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import kr.co.sysavan.bodlebookiap.BookDataManager;
import kr.co.sysavan.bodlebookiap.GiftsFixture;
import kr.co.sysavan.bodlebookiap.R;
import kr.co.sysavan.bodlebookiap.UiUtils;
import kr.co.sysavan.bodlebookiap.recommend.RecommendManager.RecommendEvent;
import kr.co.sysavan.sspatcher.FileHelper2;

@RunWith(RobolectricTestRunner.class)
public class RecommendTest {
    /**
     * The market intent's data must start with this store page.
     */
    private static final String STORE_PAGE = "market://details?id=kr.co.sysavan.pinkfongtv.ko_android_googlemarket";
    /**
     * Preference key holding the next time, in epoch milliseconds, that the today recommend may
     * show.
     */
    private static final String SHOW_TIME = "ptv_recommend_show_time";
    private static final long HOUR = 3600 * 1000L;
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private GiftsFixture fx;
    private Activity activity;
    private final List<RecommendEvent> events = new ArrayList<>();

    /**
     * kidsLock is the config value, "true" or "false", that turns the lock on or off.
     */
    private void start(String kidsLock) throws Exception {
        fx = new GiftsFixture(tmp.getRoot());
        JSONArray config = new JSONArray().put(GiftsFixture.config("kidslock_recommend", kidsLock, null));
        for (String key : new String[] {"today_recommend_1", "purchase_recommend_1"}) {
            // Each image entry points at the fixture server; the file type marks it as a
            // downloadable config file.
            JSONObject file = new JSONObject().put("url", fx.server.url("/bodlebookiap/recommend/" + key + ".png"))
                    .put("checksum", "0");
            config.put(GiftsFixture.config(key, file.toString(), "file"));
        }
        fx.load(new JSONArray(), config);
        for (String key : new String[] {"today_recommend_1", "purchase_recommend_1"}) {
            // the image as the cover screen's download leaves it
            File image = FileHelper2.getPrivateLocalFile2(BookDataManager.getInstance().getRemoteConfig().getFile(key).localPath);
            // Copying a stub image to the local path lets the popup find its image without a
            // download.
            Files.copy(new File("stubs/data/start/chapter1.png").toPath(), image.toPath());
        }
        // Resetting the singleton keeps state from an earlier test out; it happens before
        // setContext, fetchRemoteConfig and the callback, which build on it.
        GiftsFixture.reset(RecommendManager.class);
        activity = Robolectric.setupActivity(Activity.class);
        RecommendManager.getInstance().setContext(fx.app);
        RecommendManager.getInstance().fetchRemoteConfig();
        RecommendManager.getInstance().setResultCallback(events::add);
        // Lets the config fetch finish before the tests query the manager.
        GiftsFixture.pump(() -> true);
    }

    @After
    public void tearDown() throws Exception {
        fx.stop();
    }

    /** Shown from 2 h after the first check, then once a day; its image opens the store page. */
    @Test
    public void todayRecommendShowsOnceADayAndOpensTheStore() throws Exception {
        start("false");
        ArrayList<Runnable> queue = new ArrayList<>();
        RecommendManager.getInstance().queueRecommend(activity, queue);
        // The first check queues nothing; it only sets the show time two hours ahead, checked
        // within a minute below.
        assertEquals(0, queue.size());

        long next = UiUtils.getLong(SHOW_TIME, 0);
        assertTrue(Math.abs(next - (System.currentTimeMillis() + 2 * HOUR)) < 60000);
        // Moving the show time just into the past stands for two hours passing.
        UiUtils.putLong(SHOW_TIME, System.currentTimeMillis() - 1); // two hours on
        RecommendManager.getInstance().queueRecommend(activity, queue);
        assertEquals(1, queue.size());
        // Running the queued task shows the dialog and pushes the next show time more than 23
        // hours ahead, about a day.
        queue.remove(0).run();
        GiftsFixture.pump(() -> true);
        assertTrue(UiUtils.getLong(SHOW_TIME, 0) > System.currentTimeMillis() + 23 * HOUR);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ImageView image = dialog.findViewById(R.id.recommend_popup_image);
        // The image loads asynchronously, so the test pumps until the drawable is set.
        assertTrue(GiftsFixture.pump(() -> image.getDrawable() != null));
        assertEquals(List.of(RecommendEvent.RECOMMEND_SHOW), events);

        RecommendManager.getInstance().queueRecommend(activity, queue);
        // Still inside the day, so nothing is queued again.
        assertEquals(0, queue.size());

        // A click with the lock off logs RECOMMEND_CLICK then GO_STORE and starts the market
        // activity straight away.
        image.performClick();
        assertEquals(List.of(RecommendEvent.RECOMMEND_SHOW, RecommendEvent.RECOMMEND_CLICK, RecommendEvent.GO_STORE), events);
        Intent market = shadowOf(fx.app).getNextStartedActivity();
        assertTrue(market.getDataString().startsWith(STORE_PAGE));
    }

    /** With the kids lock on, the store opens only after the three digits shown are entered. */
    @Test
    public void kidsLockGuardsThePurchaseRecommendStore() throws Exception {
        start("true");
        RecommendManager.getInstance().showPurchaseRecommend(activity);
        GiftsFixture.pump(() -> true);
        // Closing the popup logs RECOMMEND_CANCEL after the show event.
        ShadowDialog.getLatestDialog().findViewById(R.id.purchase_popup_close_button).performClick();
        assertEquals(List.of(RecommendEvent.RECOMMEND_SHOW, RecommendEvent.RECOMMEND_CANCEL), events);

        events.clear();
        RecommendManager.getInstance().showPurchaseRecommend(activity);
        GiftsFixture.pump(() -> true);
        ShadowDialog.getLatestDialog().findViewById(R.id.purchase_popup_image).performClick();
        Dialog lock = ShadowDialog.getLatestDialog();
        // Closing the lock dialog counts as KIDSLOCK_FAIL, and no activity starts.
        lock.findViewById(R.id.btn_close).performClick();
        assertEquals(List.of(RecommendEvent.RECOMMEND_SHOW, RecommendEvent.RECOMMEND_CLICK,
                RecommendEvent.KIDSLOCK_SHOW, RecommendEvent.KIDSLOCK_FAIL), events);
        assertNull(shadowOf(fx.app).getNextStartedActivity());

        events.clear();
        RecommendManager.getInstance().showPurchaseRecommend(activity);
        GiftsFixture.pump(() -> true);
        ShadowDialog.getLatestDialog().findViewById(R.id.purchase_popup_image).performClick();
        lock = ShadowDialog.getLatestDialog();
        // The lock shows three digit images. Each slot's drawable resource name, minus
        // "kidslock_num_", gives the digit, and the test taps the button whose id is "number_"
        // plus that digit. For example, a slot showing kidslock_num_7 leads to a tap on number_7.
        for (int slot : new int[] {R.id.input_number_1, R.id.input_number_2, R.id.input_number_3}) {
            int shown = shadowOf(((ImageView) lock.findViewById(slot)).getDrawable()).getCreatedFromResId();
            String digit = fx.app.getResources().getResourceEntryName(shown).replace("kidslock_num_", "");
            lock.findViewById(fx.app.getResources().getIdentifier("number_" + digit, "id", fx.app.getPackageName()))
                    .performClick();
        }
        assertEquals(List.of(RecommendEvent.RECOMMEND_SHOW, RecommendEvent.RECOMMEND_CLICK,
                RecommendEvent.KIDSLOCK_SHOW, RecommendEvent.KIDSLOCK_SUCCESS, RecommendEvent.GO_STORE), events);
        // Entering all three digits logs KIDSLOCK_SUCCESS then GO_STORE, and the store activity
        // starts.
        assertNotNull(shadowOf(fx.app).getNextStartedActivity());
    }
}
