package com.quatelin.mobile.billing;

import android.text.TextUtils;
import android.util.Base64;

import com.quatelin.mobile.debug.Debug;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Checks that purchase data was signed by the store, with the application's public key.
 */
public class Security {
	private static final String KEY_FACTORY_ALGORITHM = "RSA";
	private static final String SIGNATURE_ALGORITHM = "SHA1withRSA";

	/**
	 * @param base64PublicKey the application's public key (X.509, Base64)
	 * @param signedData the purchase data as the store returned it
	 * @param signature its signature (Base64)
	 * @return true only when the signature is the key's signature of the data
	 */
	public static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
		if (TextUtils.isEmpty(base64PublicKey) || signedData == null || TextUtils.isEmpty(signature))
			return false;

		try {
			PublicKey key = KeyFactory.getInstance(KEY_FACTORY_ALGORITHM)
					.generatePublic(new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));

			Signature verifier = Signature.getInstance(SIGNATURE_ALGORITHM);
			verifier.initVerify(key);
			verifier.update(signedData.getBytes("UTF-8"));
			return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
		}
		catch (Exception x) {
			Debug.log("Purchase signature not verified", x);
			return false;
		}
	}
}
