/*
 * Groups the callback interfaces for billing requests; each adds its own success method to a
 * shared onError(requestId, number, Throwable), where InAppBilling passes a response or result
 * code as number, or Integer.MAX_VALUE when a service request throws or no connection exists.
 */
package com.quatelin.mobile.billing;

import android.app.PendingIntent;

import java.util.List;

public class BillingListeners {
	private interface BillingListener {
		public void onError(int requestId, int number, Throwable e);
	}

	public interface BuyIntentListener extends BillingListener {
		public void onAvailable(int requestId, PendingIntent intent);
	}

	public interface SkuListListener extends BillingListener {
		public void onAvailable(int requestId, List<SkuDetails> skuDetailsList);
	}

	public interface PurchaseListener extends BillingListener {
		public void onPurchase(int requestId, PurchaseData purchaseData);
	}

	public interface GetPurchasesListener extends BillingListener {
		public void onAvailable(int requestId, List<PurchaseData> purchaseDataList, String continuationToken);
	}

	public interface PurchaseConsumedListener extends BillingListener {
		public void onConsumed(int requestId, int number);
	}
}
