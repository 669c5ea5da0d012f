/*
 * Decides whether a purchase record came from the store by checking an RSA signature over its raw
 * data. verifyPurchase is a stateless static check, and the private constructor keeps the class
 * from being instantiated.
 */
package kr.co.sysavan.ssiap.billing;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Checks the store's signature of a purchase before it counts as owned.
 */
public final class HttpRequestTask {
    private static final String TAG = "IabHelper";

    private HttpRequestTask() {
    }

    /**
     * True only when signature is the SHA1withRSA signature of signedData under the Base64 X.509
     * public key. A missing key, data or signature never verifies.
     */
    public static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
        // TextUtils.isEmpty catches both null and empty input, so no empty value reaches the
        // decoding below.
        if (TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) {
            Log.e(TAG, "Purchase verification failed: missing data.");
            return false;
        }
        try {
            // The key is Base64-decoded and parsed as an X.509 public key; a malformed key throws
            // and ends in the catch below.
            PublicKey key = KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            // The bytes checked must be exactly the bytes that were signed, so the data is encoded
            // as UTF-8 and not in the platform default.
            verifier.update(signedData.getBytes(StandardCharsets.UTF_8));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            Log.e(TAG, "Purchase verification failed.", e);
            return false;
        }
    }
}
