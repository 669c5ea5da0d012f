/*
 * Feeds one purchase to IabHelper.onPurchasesUpdated as the billing client would, and records what
 * the purchase-finished listener receives. Signatures come from a fresh RSA key pair, so the test
 * holds both halves: a purchase passes only when its JSON verifies under the configured public
 * key. Otherwise the listener gets IABHELPER_VERIFICATION_FAILED and no purchases.
 */
package kr.co.sysavan.ssiap.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Only a purchase signed under the configured key counts; the key here is the test's own. */
@RunWith(RobolectricTestRunner.class)
public class IabHelperTest {
    /**
     * The signature covers these exact bytes; changing any character, as the token swap below
     * does, breaks it.
     */
    private static final String JSON = "{\"orderId\":\"GPA.1\",\"packageName\":\"kr.co.sysavan.bodlebookiap\",\"productId\":\"prefix_store_1\","
            + "\"purchaseTime\":1,\"purchaseState\":0,\"purchaseToken\":\"token1\",\"acknowledged\":true}";

    /**
     * Each entry holds the response code and the purchase list given to the listener.
     */
    private final List<Object[]> finished = new ArrayList<>();

    private void deliver(String key, Purchase purchase) {
        // A new helper for each delivery, so each case depends only on the key passed in.
        IabHelper helper = new IabHelper(RuntimeEnvironment.getApplication(), key, null);
        helper.setOnIabPurchaseFinishedListener((result, purchases) -> finished.add(new Object[] {result.getResponse(), purchases}));
        // The billing result itself is OK, so any failure reported comes from the signature check.
        helper.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(IabHelper.OK).build(), new ArrayList<>(Collections.singletonList(purchase)));
    }

    @Test
    public void purchaseCountsOnlyWithAValidSignatureUnderTheKey() throws Exception {
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(keys.getPrivate());
        signer.update(JSON.getBytes(StandardCharsets.UTF_8));
        String signature = Base64.getEncoder().encodeToString(signer.sign());
        // The public key is passed as the Base64 of its encoded form, alongside a Base64
        // SHA1withRSA signature over the UTF-8 JSON.
        String key = Base64.getEncoder().encodeToString(keys.getPublic().getEncoded());
        Purchase signed = new Purchase(JSON, signature);

        deliver(key, signed);
        // The valid purchase comes through unchanged with response OK.
        assertEquals(IabHelper.OK, finished.get(0)[0]);
        assertEquals(Collections.singletonList(signed), finished.get(0)[1]);

        finished.clear();
        // Same signature, altered token: verification fails and the purchase list is null.
        deliver(key, new Purchase(JSON.replace("token1", "token2"), signature));
        assertEquals(IabHelper.IABHELPER_VERIFICATION_FAILED, finished.get(0)[0]);
        assertNull(finished.get(0)[1]);

        finished.clear();
        // The correctly signed purchase under a key string that is not the signer's public key is
        // rejected as well.
        deliver("", signed);
        assertEquals(IabHelper.IABHELPER_VERIFICATION_FAILED, finished.get(0)[0]);
    }
}
