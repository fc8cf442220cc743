/*
 * Decides whether the user holds a subscription to one of a given list of product ids, using an
 * InAppBilling that must already be connected. The answer is cached after the first check and
 * handed to a StatusListener, either at once or later from the billing worker thread. In debug
 * mode the store's test product ids also count as subscribed.
 */
package com.quatelin.mobile.billing;

import android.content.Context;

import com.quatelin.mobile.debug.Debug;

import java.util.List;

public final class Subscription {
    /**
     * Request id passed to getPurchases; the callback does not read it back.
     */
    private static final int ID_GET_PURCHASES = 2352;

    public enum Status {
        NotSupported,
        Unsubscribed,
        Subscribed
    }

    public interface StatusListener {
        public void onStatusAvailable(Status status);
    }

    private Status status = Status.Unsubscribed;
    private boolean statusObtained = false;
    private InAppBilling billing = null;
    private List<String> billingSkus = null;
    private boolean debug = false;

    public Subscription(InAppBilling billing, List<String> billableSkus) {
        this.billing = billing;
        this.billingSkus = billableSkus;
    }

    public void setDebug(boolean val) {
        this.debug = val;
    }

    public boolean isDebug() {
        return debug;
    }

    public void checkStatus(Context context, StatusListener listener) {
        checkStatus(context, false, listener);
    }

    public synchronized void checkStatus(Context context, boolean forceRefresh, final StatusListener listener) {
        if (statusObtained && !forceRefresh) {
            listener.onStatusAvailable(status);
        }
        else {
            // Set before the query is issued, so later calls without forceRefresh are answered at
            // once from whatever status holds, which stays Unsubscribed until the reply comes in.
            statusObtained = true;
            try {
                // Also false when the billing service is not connected, so an unbound InAppBilling
                // yields NotSupported.
                if (!billing.isVersion3Supported()) {
                    status = Status.NotSupported;
                    listener.onStatusAvailable(status);
                }
                else {
                    billing.getPurchases(ID_GET_PURCHASES, InAppBilling.BillingType.subs,  new BillingListeners.GetPurchasesListener() {
                        @Override
                        public void onError(int requestId, int number, Throwable e) {
                            Debug.log("Problem retrieving purchases: " + number, e);
                            // A failed query is reported as Unsubscribed, not NotSupported.
                            status = Status.Unsubscribed;
                            listener.onStatusAvailable(status);
                        }

                        @Override
                        public void onAvailable(int requestId, List<PurchaseData> purchaseDataList, String continuationToken) {
                            // Only the page from this single call is examined; continuationToken
                            // is not followed. The first purchase whose product id equals an entry
                            // of billingSkus, or of TEST_SKUS when debug is on, ends the scan with
                            // Subscribed.
                            if (purchaseDataList != null) {
                                for (PurchaseData purchase: purchaseDataList) {
                                    for (String sku : billingSkus) {
                                        if (purchase.getProductId().equals(sku)) {
                                            status = Status.Subscribed;
                                            listener.onStatusAvailable(status);
                                            return;
                                        }
                                    }
                                    if (debug) {
                                        for (String sku : InAppBilling.TEST_SKUS) {
                                            if (purchase.getProductId().equals(sku)) {
                                                status = Status.Subscribed;
                                                listener.onStatusAvailable(status);
                                                return;
                                            }
                                        }
                                    }
                                }

                                status = Status.Unsubscribed;
                                listener.onStatusAvailable(status);
                            }
                            else {
                                Debug.log("Updating status of unsubscribed");
                                status = Status.Unsubscribed;
                                listener.onStatusAvailable(status);
                            }
                        }
                    });
                }
            } catch (Exception x) {
                // Only logged; when this path is taken the listener is not called.
                Debug.log("Problem determining user subscription status");
            }
        }
    }
}
