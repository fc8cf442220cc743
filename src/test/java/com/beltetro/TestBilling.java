package com.beltetro;

import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.android.vending.billing.IInAppBillingService;
import com.android.vending.billing.InAppBillingStandInService;

import java.util.ArrayList;
import java.util.List;

/** Billing answers that only tests give: a paid user, or a store without billing v3. */
final class TestBilling {
	private TestBilling() {
	}

	/** The stand-in with the user owning the products, all of the given type ("inapp" or "subs"). */
	static InAppBillingStandInService paid(final String type, final String... productIds) {
		return new InAppBillingStandInService() {
			@Override
			protected List<String[]> purchases(String asked) {
				List<String[]> owned = new ArrayList<String[]>();
				for (String id : productIds) {
					if (asked.equals(type))
						owned.add(new String[] {"{\"productId\":\"" + id + "\",\"purchaseState\":0,\"purchaseToken\":\"t." + id + "\"}", ""});
				}
				return owned;
			}
		};
	}

	/** A store that answers every call with BILLING_UNAVAILABLE (3). */
	static InAppBillingStandInService noV3() {
		return new InAppBillingStandInService() {
			@Override
			public IBinder onBind(Intent intent) {
				return new IInAppBillingService.Stub() {
					private Bundle unavailable() {
						Bundle answer = new Bundle();
						answer.putInt("RESPONSE_CODE", 3);
						return answer;
					}

					public int isBillingSupported(int v, String p, String t) { return 3; }
					public Bundle getSkuDetails(int v, String p, String t, Bundle b) { return unavailable(); }
					public Bundle getBuyIntent(int v, String p, String s, String t, String d) { return unavailable(); }
					public Bundle getPurchases(int v, String p, String t, String c) { return unavailable(); }
					public int consumePurchase(int v, String p, String t) { return 3; }
				};
			}
		};
	}
}
