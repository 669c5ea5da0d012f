/*
 * Wires a real MembershipRepository to in-process ID and membership servers through Retrofit, with
 * a market whose purchase always succeeds. The test then checks the purchase flow end to end: the
 * product page loads, the purchase is registered, the registration token lands in shared
 * preferences, the server keeps the owned item, and owned items come back without another server
 * request.
 */
package di;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import java.util.List;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kr.co.sysavan.pinkfongid.PidTestSupport;
import kr.co.sysavan.pinkfongid.PinkfongIdManager;
import kr.co.sysavan.pinkfongid.membership.MarketManager;
import kr.co.sysavan.pinkfongid.membership.data.IAPReceipt;
import kr.co.sysavan.pinkfongid.membership.data.IAPReceiptData;
import kr.co.sysavan.pinkfongid.membership.data.IAPReceipts;
import kr.co.sysavan.pinkfongid.membership.data.Product;
import kr.co.sysavan.pinkfongid.membership.data.Result;
import kr.co.sysavan.pinkfongid.membership.data.param.ConsumeParams;
import kr.co.sysavan.pinkfongid.membership.data.param.MarketPurchaseParams;
import kr.co.sysavan.pinkfongid.membership.data.param.ProductDetailParams;
import kr.co.sysavan.pinkfongid.membership.data.param.RestoreParams;
import kr.co.sysavan.pinkfongid.membership.data.response.ProductPageResponse;
import kr.co.sysavan.pinkfongid.membership.data.response.RegisterResponse;
import kr.co.sysavan.pinkfongid.membership.data.source.local.PreferenceStorage;
import kr.co.sysavan.pinkfongid.membership.data.source.local.membership.MembershipCacheImpl;
import kr.co.sysavan.pinkfongid.membership.data.source.local.product.ProductCacheImpl;
import kr.co.sysavan.pinkfongid.membership.data.source.remote.market.GoogleMarketRemoteImpl;
import kr.co.sysavan.pinkfongid.membership.data.source.remote.membership.MembershipApiService;
import kr.co.sysavan.pinkfongid.membership.data.source.remote.membership.google.GoogleMembershipRemoteImpl;
import kr.co.sysavan.pinkfongid.membership.data.source.remote.product.ProductApiService;
import kr.co.sysavan.pinkfongid.membership.data.source.remote.product.interactive.InteractiveProductRemoteImpl;
import kr.co.sysavan.pinkfongid.membership.data.source.remote.product.pinkfongtv.PtvProductRemoteImpl;
import kr.co.sysavan.pinkfongid.membership.data.source.remote.user.UserRemoteImpl;
import membership.ServerConfig;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import standin.pid.IdServer;
import standin.pid.MembershipServer;

/** Receipt registration: a market purchase (made to succeed by this test) is registered and its owned item cached. */
@RunWith(RobolectricTestRunner.class)
public class MembershipRepositoryTest {
    private IdServer ids;
    private MembershipServer api;
    private MembershipRepository repository;

    /** A market whose purchase succeeds with one receipt; only this test's call can make it so. */
    private static final class PaidMarket implements MarketManager {
        @Override
        public void purchase(MarketPurchaseParams params) {
            // Only non-consumable purchases are handled; any other params type fails this cast
            // with ClassCastException.
            MarketPurchaseParams.Google.NonConsume nc = (MarketPurchaseParams.Google.NonConsume) params;
            // The receipt carries the product and type taken from the request, so the registration
            // sent to the server matches the product bought.
            IAPReceipt.Google receipt = new IAPReceipt.Google(nc.getProduct(), "purchase-token-1", nc.getType(), "order-1", 1L, null);
            // The callback runs synchronously, inside purchase, with a success holding exactly one
            // receipt.
            nc.getCallback().invoke(Result.Companion.createSuccess(new IAPReceipts.Google(new IAPReceiptData.Google(List.of(receipt))), null));
        }

        /**
         * No-ops: the flow under test only needs purchase to answer.
         */
        @Override public void consume(ConsumeParams params) {}
        @Override public void restore(RestoreParams params) {}
        @Override public void getProductDetails(ProductDetailParams params) {}
    }

    @Before
    public void setUp() throws Exception {
        Application app = PidTestSupport.app();
        ids = new IdServer();
        // The ID server is configured into PidTestSupport before the membership server is built on
        // it and before the repository reaches PinkfongIdManager.
        PidTestSupport.configure(ids);
        api = new MembershipServer(ids);
        // This is the only product on the server, so the loaded page's first product is this one.
        api.addProduct("story_pack", "bodlebook.story.pack", "nc-item", "Story pack", true);
        // Retrofit rejects a base URL whose path doesn't end in a slash, hence the appended "/";
        // both API services share this instance.
        Retrofit retrofit = new Retrofit.Builder().baseUrl(api.baseUrl() + "/")
                .addConverterFactory(GsonConverterFactory.create()).build();
        ProductApiService products = retrofit.create(ProductApiService.class);
        // One PreferenceStorage backs both caches, so membership and product data live in the same
        // preferences.
        PreferenceStorage storage = new PreferenceStorage(app);
        repository = new MembershipRepository(new InteractiveProductRemoteImpl(products), new PtvProductRemoteImpl(products),
                new GoogleMembershipRemoteImpl(retrofit.create(MembershipApiService.class)),
                new GoogleMarketRemoteImpl(new PaidMarket()), new UserRemoteImpl(PinkfongIdManager.INSTANCE),
                new MembershipCacheImpl(storage), new ProductCacheImpl(storage, new ServerConfig.Server(api.baseUrl())));
    }

    @After
    public void tearDown() {
        // Both servers are closed after every test, whether it passed or failed.
        api.close();
        ids.close();
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object run(java.util.function.Function<kotlin.coroutines.Continuation, Object> call) throws Exception {
        return PidTestSupport.await(() -> BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE,
                (scope, continuation) -> call.apply(continuation)));
    }

    @Test
    public void paidPurchaseIsRegisteredAndItsOwnedItemCached() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Result<?> page = (Result<?>) run(c -> repository.loadPage(true, c));
        // A Result that isn't Success makes this cast throw, so the test fails with
        // ClassCastException rather than an assertion message.
        Product product = ((ProductPageResponse.Interactive) ((Result.Success<?>) page).getData())
                .getProductPage().getProducts().get(0);

        // The purchase goes through PaidMarket and is then registered with the membership server.
        Result<?> registered = (Result<?>) run(c -> repository.purchase(activity, product, c));

        RegisterResponse response = (RegisterResponse) ((Result.Success<?>) registered).getData();
        assertTrue(response.getResult());
        // Mode 0 is MODE_PRIVATE; the file and key named here are where the test expects the
        // registration token to be stored.
        SharedPreferences prefs = activity.getSharedPreferences("awesome_membership_storage", 0);
        String rgToken = prefs.getString("rg_token_v2", null);
        assertEquals(response.getRgToken(), rgToken);
        // The server keys owned items by "rg:" plus the token, and the first item must carry
        // PaidMarket's purchase token.
        assertEquals("purchase-token-1", api.ownedItems("rg:" + rgToken).get(0).getString("origin_purchase_token"));
        Result<?> owned = (Result<?>) run(c -> repository.loadOwnedItems(c));
        assertEquals(1, ((List<?>) ((Result.Success<?>) owned).getData()).size());
        // No request to /owned_items/ was made, so the one owned item counted above was answered
        // locally rather than fetched.
        assertTrue(api.requests().stream().noneMatch(r -> r.contains("/owned_items/")));
    }
}
