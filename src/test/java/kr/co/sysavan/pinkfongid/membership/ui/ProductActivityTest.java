/*
 * Checks the membership store screens against a MembershipServer built on an IdServer, plus a
 * local web-log server. setUp seeds three products, one added with false, and points ServerConfig
 * at the API and SSWebLog at the log server. open builds a store activity and waits until its
 * ProductViewModel reports exposure, which is taken as the screen having loaded. The tests then
 * read the rendered text under the container, the requests the API recorded and the logged rows.
 * They also use the app's shared preferences, where an rg token is planted and the owned-item
 * cache expiry is rewritten.
 */
package kr.co.sysavan.pinkfongid.membership.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.fragment.app.FragmentActivity;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import kr.co.sysavan.bodlebookiap.R;
import kr.co.sysavan.pinkfongid.PidTestSupport;
import kr.co.sysavan.pinkfongid.membership.ui.interactive.ProductDetailFragment;
import kr.co.sysavan.pinkfongid.membership.ui.interactive.ProductPopupFragment;
import kr.co.sysavan.sspatcher.SSWebLog;
import kr.co.sysavan.sspatcher.SharedAppContext;
import membership.ServerConfig;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import standin.pid.IdServer;
import standin.pid.MembershipServer;
import stubs.server.WebLogServer;
import viewmodel.ProductViewModel;

@RunWith(RobolectricTestRunner.class)
public class ProductActivityTest {
    private IdServer ids;
    private MembershipServer api;
    private WebLogServer webLog;

    @Before
    public void setUp() throws Exception {
        SharedAppContext.init(RuntimeEnvironment.getApplication());
        // The manifest carries no version yet (the build sets none); an installed app always has one.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName()).versionName = "1.0";
        // The membership API is built on this ID server; tearDown closes the three servers in the
        // reverse order of their creation.
        ids = new IdServer();
        api = new MembershipServer(ids);
        // beta_pack is the one product added with false, and it is the one the store must not
        // show.
        api.addProduct("membership_year", "bodlebook.subs.year", "total-subs", "Membership for a year", true);
        api.addProduct("story_pack", "bodlebook.story.pack", "nc-item", "Story pack", true);
        api.addProduct("beta_pack", "bodlebook.beta.pack", "nc-item", "Beta pack", false);
        ServerConfig.INSTANCE.setServer(new ServerConfig.Server(api.baseUrl() + "/"));
        // The web log as the app starts it; the store logs its exposure there.
        webLog = new WebLogServer();
        // The store's exposure event is sent to this server, and the tests read its rows.
        webLog.start();
        SSWebLog.getInstance().setDefaultInfo(RuntimeEnvironment.getApplication(), "bodlebook_android_googlemarket", "bodlebook", "");
        SSWebLog.getInstance().setServerUrl(webLog.url());
    }

    @After
    public void tearDown() {
        webLog.stop();
        api.close();
        ids.close();
    }

    /**
     * The view model comes from the activity's own provider, so it is the instance the screen
     * uses. A null or false exposed value keeps the polling going until idleUntil's timeout fails
     * the test.
     */
    private static <T extends FragmentActivity> T open(Class<T> screen) throws InterruptedException {
        T activity = Robolectric.buildActivity(screen).setup().get();
        ProductViewModel vm = new ViewModelProvider(activity).get(ProductViewModel.class);
        PidTestSupport.idleUntil(() -> Boolean.TRUE.equals(vm.exposed().getValue()));
        return activity;
    }

    /**
     * Depth-first search for the first TextView whose text equals text exactly; buttons are
     * TextViews too. The match is exact, so "Story pack (bodlebook.story.pack)" does not match a
     * row reading "... - owned".
     */
    private static View find(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Searches only the views under R.id.container.
     */
    private static boolean shows(Activity activity, String text) {
        return find(activity.findViewById(R.id.container), text) != null;
    }

    /** A receipt registered earlier without sign-in; the app holds the rg token the API gave for it. */
    private String registerReceiptSignedOut(String iapId) throws Exception {
        // Posts one receipt straight to the API without any sign-in; with doOutput set,
        // HttpURLConnection sends a POST. The rg_token from the JSON answer is committed under
        // rg_token_v2 in awesome_membership_storage before any store screen opens, so the screen
        // finds it when it starts.
        HttpURLConnection c = (HttpURLConnection) new URL(api.baseUrl()
                + "/api/iapreceipt/v1/register_iapreceipts/googlemarket/kr.co.sysavan.bodlebookiap").openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(("{\"receipt_data\":{\"receipts\":[{\"iap_id\":\"" + iapId
                + "\",\"token\":\"tok-1\",\"type\":\"inapp\"}]}}").getBytes(StandardCharsets.UTF_8));
        String rgToken = new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getString("rg_token");
        RuntimeEnvironment.getApplication().getSharedPreferences("awesome_membership_storage", 0)
                .edit().putString("rg_token_v2", rgToken).commit();
        return rgToken;
    }

    /**
     * Counts the recorded owned-items requests; this count is how the cache test tells a cached
     * answer from a fresh fetch.
     */
    private long ownedItemRequests() {
        return api.requests().stream().filter(r -> r.contains("/owned_items/")).count();
    }

    @Test
    public void interactiveStoreShowsTheLiveProductsAndWhatIsOwned() throws Exception {
        // Registering first makes story_pack owned for the planted rg token.
        String rgToken = registerReceiptSignedOut("bodlebook.story.pack");

        Activity store = open(kr.co.sysavan.pinkfongid.membership.ui.interactive.ProductActivity.class);

        assertTrue(shows(store, "Membership for a year (bodlebook.subs.year)"));
        assertTrue(shows(store, "Story pack (bodlebook.story.pack) - owned"));
        assertFalse(shows(store, "Beta pack (bodlebook.beta.pack)"));
        List<String> requests = api.requests();
        // The products request must carry the live filter, the market and the planted rg token;
        // owned items must be fetched with show_all=false for the same token.
        assertTrue(requests.stream().anyMatch(r -> r.startsWith("GET /api/v3/products?")
                && r.contains("status=live") && r.contains("market=googlemarket") && r.contains("rg_token=" + rgToken)));
        assertTrue(requests.contains("GET /api/appservice/v1/owned_items/googlemarket/kr.co.sysavan.bodlebookiap/"
                + rgToken + "?show_all=false"));
        // The log row arrives asynchronously, so the test waits for it. Signed out, with only a
        // non-subscription pack owned, the row must say signin false, purchased true and
        // subscribed false.
        PidTestSupport.idleUntil(() -> webLog.rows().stream().anyMatch(r -> "exposed_mem".equals(r.optString("event"))));
        JSONObject exposed = webLog.rows().stream().filter(r -> "exposed_mem".equals(r.optString("event"))).findFirst().get();
        assertFalse(exposed.getBoolean("signin"));
        assertTrue(exposed.getBoolean("purchased"));
        assertFalse(exposed.getBoolean("subscribed"));
    }

    @Test
    public void tvStoreShowsTheVersion2Page() throws Exception {
        // The tv store shows the same product text, but it loads products through the v2 endpoint.
        Activity store = open(kr.co.sysavan.pinkfongid.membership.ui.pinkfongtv.ProductActivity.class);

        assertTrue(shows(store, "Membership for a year (bodlebook.subs.year)"));
        assertTrue(api.requests().stream().anyMatch(r -> r.startsWith("GET /api/v2/products?")));
    }

    @Test
    public void purchaseEndsUnpaid() throws Exception {
        Activity store = open(kr.co.sysavan.pinkfongid.membership.ui.interactive.ProductActivity.class);
        ProductViewModel vm = new ViewModelProvider((FragmentActivity) store).get(ProductViewModel.class);
        View product = find(store.findViewById(R.id.container), "Story pack (bodlebook.story.pack)");
        ViewGroup list = (ViewGroup) product.getParent();
        // The buy button is expected to be the sibling straight after the product's text in the
        // same parent.
        View buy = list.getChildAt(list.indexOfChild(product) + 1);
        assertTrue(buy instanceof Button);

        // The purchase must end with the billing error toast: nothing is marked purchased and no
        // receipt registration is sent to the API.
        buy.performClick();
        PidTestSupport.idleUntil(() -> ShadowToast.getLatestToast() != null);

        assertEquals("Something went wrong: GoogleBillingUnavailable", ShadowToast.getTextOfLatestToast());
        assertFalse(Boolean.TRUE.equals(vm.purchased().getValue()));
        assertFalse(api.requests().stream().anyMatch(r -> r.contains("register_iapreceipts")));
    }

    @Test
    public void ownedItemsAreCachedUntilTheyExpire() throws Exception {
        // The first open fetches owned items. A second open within the cache lifetime sends no new
        // request, yet it still shows the item as owned.
        registerReceiptSignedOut("bodlebook.story.pack");
        open(kr.co.sysavan.pinkfongid.membership.ui.interactive.ProductActivity.class);
        assertEquals(1, ownedItemRequests());

        Activity again = open(kr.co.sysavan.pinkfongid.membership.ui.interactive.ProductActivity.class);
        assertEquals(1, ownedItemRequests());
        assertTrue(shows(again, "Story pack (bodlebook.story.pack) - owned"));

        // The expiry is stored in seconds; one second before now marks the cache expired, so the
        // third open fetches again and the count reaches 2.
        RuntimeEnvironment.getApplication().getSharedPreferences("awesome_membership_storage", 0).edit()
                .putLong("offline_expires_date_v2", System.currentTimeMillis() / 1000 - 1).commit();
        open(kr.co.sysavan.pinkfongid.membership.ui.interactive.ProductActivity.class);
        assertEquals(2, ownedItemRequests());
    }

    @Test
    public void introducePopupAndDetailsShowTheImagesTheApiGives() throws Exception {
        // Any valid PNG serves as image data; the path is relative to the directory the tests run
        // in.
        byte[] png = Files.readAllBytes(Paths.get("src/main/res/drawable-nodpi/gift_check.png"));
        api.addIntroduceImage("intro_1", png);
        api.addIntroduceImage("intro_2", png);
        api.setThumbnail("story_pack", png);

        FragmentActivity store = open(kr.co.sysavan.pinkfongid.membership.ui.interactive.ProductActivity.class);

        // The introduce popup opens on its own once the store loads, with one image per intro
        // entry, which gives 2 here. After it is dismissed, clicking the product puts a
        // ProductDetailFragment under the same tag, showing the single thumbnail.
        DialogFragment popup = (DialogFragment) store.getSupportFragmentManager().findFragmentByTag("popup_fragment");
        assertTrue(popup instanceof ProductPopupFragment);
        assertTrue(popup.getDialog().isShowing());
        assertEquals(2, loadedImages(popup));
        popup.dismiss();
        find(store.findViewById(R.id.container), "Story pack (bodlebook.story.pack)").performClick();
        PidTestSupport.idleUntil(() -> store.getSupportFragmentManager().findFragmentByTag("popup_fragment") instanceof ProductDetailFragment);
        assertEquals(1, loadedImages((DialogFragment) store.getSupportFragmentManager().findFragmentByTag("popup_fragment")));
    }

    /** The popup's images once each has loaded. */
    private static int loadedImages(DialogFragment popup) throws InterruptedException {
        // The image views are collected once, then the test waits until every one has a drawable;
        // an image that never loads makes the wait time out. The returned count is the number of
        // views found.
        List<ImageView> images = new ArrayList<>();
        collect(popup.getDialog().getWindow().getDecorView(), images);
        PidTestSupport.idleUntil(() -> images.stream().allMatch(i -> i.getDrawable() != null));
        return images.size();
    }

    private static void collect(View view, List<ImageView> images) {
        // Only image views without an id are taken, so any image view that has a layout id is left
        // out.
        if (view instanceof ImageView && view.getId() == View.NO_ID) images.add((ImageView) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), images);
        }
    }
}
