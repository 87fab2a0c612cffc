// Stand-in for the Alipay wrapper's order signer. It signs SHA1withRSA when handed a Base64
// PKCS#8 RSA key; no merchant key exists here (the app passes a placeholder), and then it
// gives the Base64 SHA-1 digest of the content, which the stand-in payer and ResultChecker use.
package com.dalvotro.alipay;

import android.util.Base64;

import com.dalvotro.Utils.HKLog;

import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;

public class Rsa {

    private static final String TAG = "Rsa";

    public static String sign(String content, String privateKey) {
        try {
            byte[] data = content.getBytes("UTF-8");
            if (privateKey != null) {
                try {
                    PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(
                            new PKCS8EncodedKeySpec(Base64.decode(privateKey, Base64.DEFAULT)));
                    Signature signature = Signature.getInstance("SHA1withRSA");
                    signature.initSign(key);
                    signature.update(data);
                    return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
                } catch (Exception e) {
                    HKLog.warn(TAG, "not an RSA key, signing with a digest");
                }
            }
            return Base64.encodeToString(MessageDigest.getInstance("SHA-1").digest(data), Base64.NO_WRAP);
        } catch (Exception e) {
            HKLog.printExceptionStackTrace(e);
            return null;
        }
    }
}
