/*
 * Robolectric tests that drive the album tab through its views and check where each tap leads.
 * Each test gets a fresh AlbumFixture in a temporary folder, installs chapter files into it and
 * stops it afterwards. showAlbum binds an AlbumListPresenter to a ScrollTrackingRecyclerView
 * holding the two album delegates, and shows that adapter in a plain activity at a fixed size. The
 * tests then find views by walking the hierarchy, click them, and read the outcome from the
 * started intent and from the BookDataManager, GiftManager, PlaybackState and AlbumSelection
 * singletons. One test starts the full MainActivity instead and must unregister it from the
 * EventBus afterwards.
 */
package kr.co.sysavan.bodlebookiap.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kr.co.sysavan.bodlebookiap.AlbumFixture;
import kr.co.sysavan.bodlebookiap.BookDataManager;
import kr.co.sysavan.bodlebookiap.GiftManager;
import kr.co.sysavan.bodlebookiap.MainActivity;
import kr.co.sysavan.bodlebookiap.PlayMovieInfo;
import kr.co.sysavan.bodlebookiap.PlaybackState;
import kr.co.sysavan.bodlebookiap.R;
import kr.co.sysavan.bodlebookiap.movie.MovieActivity;
import kr.co.sysavan.bodlebookiap.ui.album.AlbumAdapter;
import kr.co.sysavan.bodlebookiap.ui.album.SectionBarAdapter;
import kr.co.sysavan.bodlebookiap.widget.ScrollTrackingRecyclerView;
import kr.co.sysavan.bodlebookiap.widget.myalbum.AlbumFooterView;
import kr.co.sysavan.bodlebookiap.widget.myalbum.AlbumHeaderView;
import kr.co.sysavan.bodlebookiap.widget.myalbum.AlbumItemView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;
import org.greenrobot.eventbus.EventBus;

@RunWith(RobolectricTestRunner.class)
public class AlbumListPresenterTest {
    /**
     * Gives each test an empty root for the fixture's files, so chapters installed by one test
     * never appear in another.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    private AlbumFixture fixture;
    private Activity activity;
    private RecyclerView list;

    @Before
    public void setUp() throws Exception {
        fixture = new AlbumFixture(folder.getRoot());
        // PlaybackState is a singleton that select mode switches to ready, so it is cleared here
        // or a previous test's state would leak into the next assertions.
        PlaybackState.getInstance().setReady(false);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        // Runs after every test, failed ones included, so the fixture never outlives its test.
        fixture.stop();
    }

    /** The album tab as the main screen shows it: the presenter's rows in the tab list. */
    private void showAlbum() {
        ScrollTrackingRecyclerView rows = new ScrollTrackingRecyclerView();
        // The presenter's rows reach AlbumAdapter and SectionBarAdapter through the delegates
        // registered under keys 1 and 2; without both, some rows would have no view.
        rows.setDelegate(1, new AlbumAdapter());
        rows.setDelegate(2, new SectionBarAdapter());
        // The second constructor argument is null in every album test; only the presenter's
        // binding to the rows is exercised.
        new AlbumListPresenter(activity, null).bind(rows);
        list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(rows);
        // A fixed 2000 by 2000 area lets the RecyclerView create views for all rows of these small
        // albums, since find only sees children that have been laid out.
        activity.setContentView(list, new ViewGroup.LayoutParams(2000, 2000));
        relayout();
    }

    /**
     * Measures and lays out again with exact specs; needed after any change the adapter must
     * redraw, such as entering select mode, before new tiles can be found.
     */
    private void relayout() {
        list.measure(View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 2000, 2000);
    }

    /**
     * Returns matches in depth-first order, so tiles come back in the order they appear on screen.
     */
    private <T extends View> List<T> find(Class<T> type) {
        List<T> found = new ArrayList<>();
        collect(list, type, found);
        return found;
    }

    /**
     * Checks the view itself before its children, so a root of the wanted type is included;
     * returns the list passed in so callers can use it inline.
     */
    private static <T extends View> List<T> collect(View view, Class<T> type, List<T> found) {
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), type, found);
            }
        }
        return found;
    }

    /** The tiles of the chapters (the other item views of the rows are empty cells). */
    private List<AlbumItemView> chapterTiles() {
        List<AlbumItemView> tiles = new ArrayList<>();
        for (AlbumItemView view : find(AlbumItemView.class)) {
            // Only chapter tiles are clickable; the empty cells that pad a row are skipped, so
            // index 0 is the first chapter.
            if (view.isClickable()) {
                tiles.add(view);
            }
        }
        return tiles;
    }

    @Test
    public void theMainScreensAlbumTabListsTheBoughtChaptersAndPlaysAllDownloadedOnesInOrder() throws Exception {
        fixture.installChapter(101);
        fixture.installChapter(102);
        // Wi-Fi is reported connected so the main screen does not hold anything back for a mobile
        // network.
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // Every media source reports a 60000 ms duration, so any player the main screen prepares
        // finishes preparing without a real file.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        try {
            // Runs the work MainActivity posted during setup, which fills the album tab before the
            // tiles are counted.
            shadowOf(Looper.getMainLooper()).idle();
            View screen = main.getWindow().getDecorView();
            List<AlbumItemView> tiles = new ArrayList<>();
            for (AlbumItemView view : collect(screen, AlbumItemView.class, new ArrayList<>())) {
                if (view.isClickable()) {
                    tiles.add(view);
                }
            }
            assertEquals(2, tiles.size());

            // The header's click plays all downloaded chapters; the result is read from the intent
            // started for MovieActivity.
            collect(screen, AlbumHeaderView.class, new ArrayList<>()).get(0).performClick();

            Intent started = shadowOf(main).getNextStartedActivity();
            assertEquals(MovieActivity.class.getName(), started.getComponent().getClassName());
            // The play list travels as a string extra named playmovieinfo, parsed back into a
            // PlayMovieInfo here; chapters 101 and 102 must come in that order.
            PlayMovieInfo info = new PlayMovieInfo(started.getStringExtra("playmovieinfo"));
            assertEquals(Arrays.asList(101, 102), info.getPlayList());
            assertEquals(PlayMovieInfo.PlayMode.PlayAll, info.getPlayMode());
        } finally {
            // MainActivity and its promoHelper field both register on the default EventBus;
            // unregistering in finally keeps them from receiving events sent during later tests.
            EventBus.getDefault().unregister(main);
            EventBus.getDefault().unregister((Object) ReflectionHelpers.getField(main, "promoHelper"));
        }
    }

    @Test
    public void tappingAChapterPlaysItFirstWhenDownloadedAndQueuesItsDownloadOtherwise() throws Exception {
        // Only chapter 102 is downloaded, so tile 1 plays at once while tile 0 must be downloaded.
        fixture.installChapter(102);
        showAlbum();

        chapterTiles().get(1).performClick();
        // The play list holds just the tapped chapter, not every downloaded one.
        PlayMovieInfo info = new PlayMovieInfo(shadowOf(activity).getNextStartedActivity().getStringExtra("playmovieinfo"));
        assertEquals(Arrays.asList(102), info.getPlayList());

        // the device is on a mobile network: the download waits for the user's go-ahead
        chapterTiles().get(0).performClick();
        // Nothing is being downloaded yet: the download starts only after the dialog's positive
        // button.
        assertNull(GiftManager.getInstance().getCurrent());
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The tile's third child is the text view that shows the chapter's download state; it is
        // taken before the download finishes.
        TextView state = (TextView) chapterTiles().get(0).getChildAt(2);
        // pump keeps running until the chapter is marked checked and reports whether that happened
        // in time.
        assertTrue(AlbumFixture.pump(() -> BookDataManager.getInstance().getChapter(101).isChecked()));
        assertTrue(fixture.chapterFile(101).isFile());
        assertEquals("", state.getText().toString());
    }

    @Test
    public void selectModeTogglesChaptersAndDoneSavesTheChoice() throws Exception {
        fixture.installChapter(101);
        fixture.installChapter(102);
        showAlbum();
        AlbumFooterView footer = find(AlbumFooterView.class).get(0);

        // A long press on the footer enters select mode, and the click must be consumed for the
        // assertion to hold; select mode also marks PlaybackState ready.
        assertTrue(footer.performLongClick());
        assertTrue(PlaybackState.getInstance().isReady());
        // Relaid out so the tiles are rebuilt in their select-mode form before one is tapped.
        relayout();
        // Tapping chapter 101 in select mode takes it out of the selection.
        chapterTiles().get(0).performClick();
        assertFalse(AlbumSelection.contains(101));
        // Clicking the footer in select mode is Done: it saves the selection and clears
        // PlaybackState.
        find(AlbumFooterView.class).get(0).performClick();

        assertFalse(PlaybackState.getInstance().isReady());
        // Reloading reads back what Done stored, so the assertion checks the saved choice, not
        // just memory.
        AlbumSelection.load();
        assertEquals(Arrays.asList(102), AlbumSelection.getSortedSelected());
    }

    @Test
    public void leavingSelectModeWithNothingChosenSelectsEveryBoughtChapter() throws Exception {
        // No chapter is installed: the selection rules apply to bought chapters whether or not
        // they are downloaded.
        showAlbum();
        find(AlbumFooterView.class).get(0).performLongClick();
        relayout();
        // In select mode the header's click empties the selection rather than playing anything.
        find(AlbumHeaderView.class).get(0).performClick();
        assertTrue(AlbumSelection.getSortedSelected().isEmpty());

        // Done with an empty selection saves every bought chapter, 101 and 102 for this fixture,
        // instead of saving nothing.
        find(AlbumFooterView.class).get(0).performClick();

        AlbumSelection.load();
        assertEquals(Arrays.asList(101, 102), AlbumSelection.getSortedSelected());
        assertNotNull(find(AlbumHeaderView.class).get(0));
    }
}
