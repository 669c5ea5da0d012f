/*
 * Tests ShareGiftManager's share-for-a-gift flow. Remote config defines a text-share gift under
 * prefix sg1 (store item 5, album item 14) and a chat-app gift under kg1 (store item 6, album item
 * 13). A messenger activity is registered to receive plain-text sends. share() checks what is
 * offered, opens the share dialog and confirms it. Each test sets the network state first and then
 * checks whether the text went out and whether the claim grants the book.
 */
package kr.co.sysavan.bodlebookiap.sharegift;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;

import kr.co.sysavan.bodlebookiap.BookDataManager;
import kr.co.sysavan.bodlebookiap.GiftsFixture;
import kr.co.sysavan.bodlebookiap.ui.AlbumSelection;

@RunWith(RobolectricTestRunner.class)
public class ShareGiftTest {
    /**
     * A component registered with the package manager below and named in sg1_app_priority as the
     * preferred share target.
     */
    private static final ComponentName MESSENGER = new ComponentName("com.example.messenger", "com.example.messenger.Share");
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private GiftsFixture fx;
    private Activity activity;

    /** A text-share gift (book 5, chapter 14) and a chat-app gift; a messenger app takes shares. */
    @Before
    public void setUp() throws Exception {
        fx = new GiftsFixture(tmp.getRoot());
        // Gift keys are the prefix listed in sharegiftprefixes or kakaogiftprefixes plus a field
        // suffix.
        JSONArray config = new JSONArray()
                .put(GiftsFixture.config("sharegiftprefixes", "sg1", null))
                .put(GiftsFixture.config("sg1_gift_store_item_id", "5", null))
                .put(GiftsFixture.config("sg1_gift_album_item_id", "14", null))
                .put(GiftsFixture.config("sg1_alertmsg", "Share and get a song", null))
                .put(GiftsFixture.config("sg1_sendmsg", "Sing with us", null))
                .put(GiftsFixture.config("sg1_app_priority", MESSENGER.getPackageName(), null))
                .put(GiftsFixture.config("sg1_selectable_apps", "false", null))
                .put(GiftsFixture.config("kakaogiftprefixes", "kg1", null))
                .put(GiftsFixture.config("kg1_gift_store_item_id", "6", null))
                .put(GiftsFixture.config("kg1_gift_album_item_id", "13", null));
        fx.load(new JSONArray().put(fx.book(5, 0, 14)).put(fx.book(6, 0, 13)), config);
        // Registers the messenger with a filter for ACTION_SEND, the default category and
        // text/plain, so a query for text share targets finds it.
        shadowOf(fx.app.getPackageManager()).addActivityIfNotPresent(MESSENGER);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("text/plain");
        shadowOf(fx.app.getPackageManager()).addIntentFilterForActivity(MESSENGER, filter);
        activity = Robolectric.setupActivity(Activity.class);
    }

    @After
    public void tearDown() throws Exception {
        fx.stop();
    }

    /**
     * A negative type clears the active network (null); any other value sets a connected network
     * of that type.
     */
    private void network(int type) {
        ConnectivityManager cm = (ConnectivityManager) fx.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    private void share() throws Exception {
        ArrayList<ShareGiftManager.ShareGiftItem> gifts = ShareGiftManager.getGiftList(fx.app);
        // the chat app is not installed: only the text share is offered
        assertEquals(1, gifts.size());
        assertEquals(ShareGiftManager.ShareChannel.TextShare, gifts.get(0).type);
        // The offered gift is sg1's, pointing at album item 14.
        assertEquals(14, gifts.get(0).albumItemId);
        ShareGiftManager.showShareDialog(activity, gifts.get(0));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Share and get a song", shadowOf(dialog).getMessage().toString());
        // The positive button starts the share, and the pump lets any asynchronous work finish.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        GiftsFixture.pump(() -> true);
    }

    /** Sharing sends the text to the messenger; the claim then grants the gift book into My Album. */
    @Test
    public void sharedGiftIsClaimedIntoMyAlbum() throws Exception {
        network(ConnectivityManager.TYPE_WIFI);
        share();

        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(MESSENGER, sent.getComponent());
        assertEquals("Sing with us", sent.getStringExtra(Intent.EXTRA_TEXT));

        // The first claim returns true and grants book 5 into My Album; a second claim returns
        // false, and the gift is no longer offered.
        assertTrue(ShareGiftManager.claimShareGifts(fx.app));
        assertTrue(BookDataManager.getInstance().isItemBought(5));
        assertTrue(AlbumSelection.contains(14));
        assertFalse(ShareGiftManager.claimShareGifts(fx.app));
        assertTrue(ShareGiftManager.getGiftList(fx.app).isEmpty());
    }

    /** Without a network nothing is sent and nothing can be claimed. */
    @Test
    public void noNetworkSendsNothing() throws Exception {
        network(-1);
        share();

        // With no network, no send intent starts, the claim fails and book 5 stays unbought.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(ShareGiftManager.claimShareGifts(fx.app));
        assertFalse(BookDataManager.getInstance().isItemBought(5));
    }
}
