/*
 * Checks PurchaseData signature verification with a freshly generated RSA key pair, and the
 * Subscription status drawn from what an InAppBillingStandInService reports. sign produces the
 * form verify is given here: a SHA1withRSA signature of the UTF-8 bytes, in Base64 without line
 * breaks, with the public key passed as Base64 of its encoded form. status connects an
 * InAppBilling to the service through onServiceConnected with its binder, runs checkStatus and
 * waits for the answer on a queue.
 */
package com.beltetro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.util.Base64;

import com.android.vending.billing.InAppBillingStandInService;
import com.quatelin.mobile.billing.InAppBilling;
import com.quatelin.mobile.billing.PurchaseData;
import com.quatelin.mobile.billing.Subscription;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** The rules that upgrading and the subscription status rest on: purchase signatures, and the status from purchases. */
@RunWith(RobolectricTestRunner.class)
public class BillingRulesTest {

	private static String sign(PrivateKey key, String data) throws Exception {
		Signature signature = Signature.getInstance("SHA1withRSA");
		signature.initSign(key);
		signature.update(data.getBytes("UTF-8"));
		return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
	}

	@Test
	public void onlyTheStoresSignatureOfTheDataVerifies() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		KeyPair store = generator.generateKeyPair();
		String key = Base64.encodeToString(store.getPublic().getEncoded(), Base64.NO_WRAP);
		String data = "{\"productId\":\"discount.managed.noads\",\"purchaseState\":0}";
		String signature = sign(store.getPrivate(), data);

		// Only the pairing of this key, this data and its own signature verifies.
		assertTrue(new PurchaseData(data, signature).verify(key));
		// Rejected: a valid signature of the same data, but made by another key pair.
		assertFalse(new PurchaseData(data, sign(generator.generateKeyPair().getPrivate(), data)).verify(key));
		// Rejected: data changed after signing, with the original signature.
		assertFalse(new PurchaseData(data.replace("noads", "lifetime"), signature).verify(key));
		// Rejected: the right signature checked against the key from Constants.getKey() instead of
		// the signing key.
		assertFalse(new PurchaseData(data, signature).verify(Constants.getKey()));
	}

	/**
	 * poll returns null when no answer comes within five seconds, which then fails the
	 * assertEquals in the caller.
	 */
	private static Subscription.Status status(InAppBillingStandInService store) throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		InAppBilling billing = new InAppBilling(context);
		billing.onServiceConnected(null, store.onBind(new Intent()));
		BlockingQueue<Subscription.Status> answers = new LinkedBlockingQueue<>();
		// The callback only adds to a thread-safe queue, so the answer may arrive on any thread.
		new Subscription(billing, Constants.BILLABLE_SKUS).checkStatus(context, true, answers::add);
		return answers.poll(5, TimeUnit.SECONDS);
	}

	@Test
	public void subscriptionStatusFollowsTheStoresAnswer() throws Exception {
		// The yearly product id gives Subscribed, while a subscription under another id gives
		// Unsubscribed.
		assertEquals(Subscription.Status.Subscribed, status(TestBilling.paid("subs", "discount.subscriptions.yearly")));
		assertEquals(Subscription.Status.Unsubscribed, status(TestBilling.paid("subs", "other.subscription")));
		// Purchase data that is not JSON counts as no subscription instead of an error.
		assertEquals(Subscription.Status.Unsubscribed, status(new InAppBillingStandInService() {
			@Override
			protected List<String[]> purchases(String type) {
				return Collections.singletonList(new String[] {"not a purchase", ""});
			}
		}));
		// A service built by TestBilling.noV3 leads to NotSupported, distinct from Unsubscribed.
		assertEquals(Subscription.Status.NotSupported, status(TestBilling.noV3()));
	}
}
