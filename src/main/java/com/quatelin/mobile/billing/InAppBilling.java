/*
 * Talks to the in-app billing service in the com.android.vending package (API version 3) over a
 * bound IInAppBillingService and turns its Bundle replies into listener callbacks. bindToService
 * starts an asynchronous bind, and mService is only set in onServiceConnected, so callers must
 * wait for ConnectionListener.onConnected before any request, or the request fails through onError
 * with Integer.MAX_VALUE. Each SKU, buy-intent, purchases and consume request runs on its own new
 * Thread and calls its listener from that thread. A purchase goes from startBuyIntent through
 * getBuyIntent to InternalBuyIntentListener, which opens the purchase screen with requestId as
 * request code; the activity's result must then be passed to handleBuyIntentResult.
 */
package com.quatelin.mobile.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import com.android.vending.billing.IInAppBillingService;
import com.quatelin.JSON.JSONObject;
import com.quatelin.mobile.debug.Debug;
import com.quatelin.utils.BeanUtils;

import java.util.ArrayList;
import java.util.List;

public class InAppBilling implements ServiceConnection {
	private static final String BILLING_INTENT = "com.android.vending.billing.InAppBillingService.BIND";
	private static final String BILLING_PACKAGE = "com.android.vending";
	private static final String ITEM_ID_LIST = "ITEM_ID_LIST";
	private static final String DETAILS_LIST = "DETAILS_LIST";
	private static final String RESPONSE_CODE = "RESPONSE_CODE";
	private static final String BUY_INTENT = "BUY_INTENT";
	private static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";
	private static final String INAPP_PURCHASE_ITEM_LIST = "INAPP_PURCHASE_ITEM_LIST";
	private static final String INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	private static final String INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
	private static final String INAPP_DATA_SIGNATURE = "INAPP_DATA_SIGNATURE";
	private static final int API_VERSION = 3;

	// Error codes
	public static final int GENERAL_ERROR = 0x7FFFFFFF;

	/**
	 * Null until onServiceConnected and again after onServiceDisconnected; each service call
	 * checks it first.
	 */
	private IInAppBillingService mService = null;
	private Context context = null;
	private ConnectionListener connectionListener = null;
	
	public interface ConnectionListener {
		public void onConnected();
		public void onDisconnected();
	}
	
	/**
	 * Reserved test product ids that the store answers with fixed results; Subscription counts
	 * them as subscribed when its debug mode is on.
	 */
	public static final ArrayList<String> TEST_SKUS = new ArrayList<String>() {
		{
			add("android.test.purchased");
			add("android.test.canceled");
			add("android.test.refunded");
			add("android.test.item_unavailable");
		}
	};


	/**
	 * Only valid values: "inapp" or "subs"
	 *
	 */
	public enum BillingType {
		inapp,
		subs
	}

	public InAppBilling(Context context) {
		this.context = context;
	}
	
	public InAppBilling(Context context, ConnectionListener listener) {
		this(context);
		setConnectionListener(listener);
	}
	
	public void setConnectionListener(ConnectionListener listener) {
		connectionListener = listener;
	}

	/**
	 * Returns false both when the service answers non-zero and when no connection exists, since
	 * the thrown RuntimeException is swallowed by the catch; only the inapp type is queried.
	 */
	public boolean isVersion3Supported() {
		boolean yes = false;

		try {
			if (mService != null) {
				int response = mService.isBillingSupported(API_VERSION, context.getPackageName(), BillingType.inapp.toString());
				if (response == 0)
					yes = true;	
			}
			else 
				throw new RuntimeException("Service connection not established");
		} catch (Exception x) { }

		return yes;
	}

	public String getTestPurchaseToken() {
		// E.g. for package com.example.app this gives
		// "inapp:com.example.app:android.test.purchased".
		String token = "inapp:" + context.getPackageName() + ":android.test.purchased";
		return token;
	}
	
	public void bindToService() throws SecurityException {
		 // Binding completes later through onServiceConnected; setPackage limits the intent to the
		 // service in com.android.vending.
		 context.bindService(new Intent(BILLING_INTENT).setPackage(BILLING_PACKAGE), this, Context.BIND_AUTO_CREATE);
	}

	public void unbindFromService() {
		try {
			if (mService != null)
				context.unbindService(this);
		}
		catch (Exception x) {
			Debug.log("Problem unbinding", x);
		}
	}

	/**
	 * 
	 * @param requestId
	 * @param type
	 * @param skus
	 * @param listener
	 */
	public void getSkuList(final int requestId, final BillingType type, final ArrayList <String> skus, final BillingListeners.SkuListListener listener) {
		(new Thread() {
			public void run() {
				// The service reads the requested product ids from the ITEM_ID_LIST key of this
				// Bundle.
				Bundle skusBundle = new Bundle();
				skusBundle.putStringArrayList(ITEM_ID_LIST, skus);

				try {
					if (mService != null) {
						Bundle skuDetailsBundle = mService.getSkuDetails(API_VERSION, context.getPackageName(), type.toString(), skusBundle);
						int response = skuDetailsBundle.getInt(RESPONSE_CODE);

						List<SkuDetails> responseList = new ArrayList<SkuDetails>();

						// 0 is the success code; any other value goes to onError carrying that
						// code.
						switch (response) {
							case (0): {
								ArrayList<String> responses = skuDetailsBundle.getStringArrayList(DETAILS_LIST);

								// Each DETAILS_LIST entry is a JSON string copied into a new
								// SkuDetails by BeanUtils.jsonToBean; one bad entry, or a missing
								// list, throws out of the loop and the whole request ends in
								// onError with Integer.MAX_VALUE, with no partial list delivered.
								for (String thisResponse : responses) {
									JSONObject object = new JSONObject(thisResponse);

									SkuDetails sku = new SkuDetails();
									BeanUtils.jsonToBean(object, sku);
									responseList.add(sku);
								}

								if (listener != null)
									listener.onAvailable(requestId, responseList);
							}
							break;

							default: {
								if (listener != null)
									listener.onError(requestId, response, new Throwable("Returned response code " + response));
							}
							break;
						}
					} else
						throw new Exception("Service connection not established");
				} catch (Exception x) {
					if (listener != null)
						listener.onError(requestId, Integer.MAX_VALUE, x);
				}
			}
		}).start();
	}

	/**
	 * 
	 * @param requestId
	 * @param type
	 * @param sku
	 * @param payload
	 * @param listener
	 */
	private void getBuyIntent(final int requestId, final BillingType type, final String sku, final String payload, final BillingListeners.BuyIntentListener listener)  {
		(new Thread() {
			public void run() {
				try {
					if (mService != null) {
						// The only caller in this class is startBuyIntent, which always supplies
						// the listener that launches the returned intent.
						Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, context.getPackageName(), sku, type.toString(), payload);
						int response = buyIntentBundle.getInt("RESPONSE_CODE");

						switch (response) {
							case (0): {
								if (listener != null) {
									// BUY_INTENT holds the PendingIntent for the purchase screen.
									listener.onAvailable(requestId, buyIntentBundle.<PendingIntent>getParcelable(BUY_INTENT));
								}
							}
							break;

							default: {
								if (listener != null)
									listener.onError(requestId, response, new Throwable("Returned response code " + response));
							}
							break;
						}
					}
					else
						throw new Exception("Service connection not established");
				}
				catch (Exception x) {
					if (listener != null)
						listener.onError(requestId, Integer.MAX_VALUE, x);
				}
			}
		}).start();
	}
	
	/**
	 * 
	 * @param activity
	 * @param type
	 * @param sku
	 * @param payload
	 */
	public void startBuyIntent(int requestId, Activity activity, BillingType type, String sku, String payload) {
		// Failures along this path are only logged by InternalBuyIntentListener; the purchase
		// outcome arrives later in the activity's onActivityResult, with requestId as its request
		// code.
		getBuyIntent(requestId, type, sku, payload, new InternalBuyIntentListener(activity));
	}
	
	private class InternalBuyIntentListener implements BillingListeners.BuyIntentListener {
		private Activity activity = null;
		
		public InternalBuyIntentListener(Activity activity) {
			this.activity = activity;
		}
		
	    public void onAvailable(int requestId, PendingIntent intent) {    	
	    	try {
		        // requestId becomes the request code, with an empty fill-in Intent and zero flag
		        // mask, flag values and extra flags; this runs on the getBuyIntent worker thread.
		        activity.startIntentSenderForResult(intent.getIntentSender(),
		                requestId, new Intent(), Integer.valueOf(0), Integer.valueOf(0),
		                Integer.valueOf(0));
	    	}
	    	catch (Exception x) {
	    		Debug.log("Problem starting intent", x);
	    	}
	    }

	    public void onError(int requestId, int number, Throwable e) {
    		Debug.log("Problem starting buy intent", e);
	    }
	}
	
	/** 
	 * 
	 * @param requestCode
	 * @param resultCode
	 * @param data
	 * @param listener
	 */
	public void handleBuyIntentResult(int requestCode, int resultCode, Intent data, BillingListeners.PurchaseListener listener)  {
    	try {
    		// Unlike the other requests this runs on the caller's thread. A result other than
    		// RESULT_OK, such as RESULT_CANCELED (0) when the user backs out, is reported through
    		// onError with resultCode as the number.
    		if (resultCode == Activity.RESULT_OK) {
    		    // A missing RESPONSE_CODE extra defaults to Integer.MAX_VALUE and so lands in the
    		    // error branch.
    		    int responseCode = data.getIntExtra("RESPONSE_CODE", Integer.MAX_VALUE);
    		    
    		    switch (responseCode) {
        		    case (0): {
        				// If the PurchaseData constructor throws, the catch reports it with
        				// resultCode, which here is RESULT_OK (-1).
        				PurchaseData purchase = new PurchaseData(data.getStringExtra("INAPP_PURCHASE_DATA"));
        				purchase.setDataSignature(data.getStringExtra("INAPP_DATA_SIGNATURE"));
        				
        				if (listener != null)
        					listener.onPurchase(requestCode, purchase);
        			}
    		    	break;
    		    	
    		    default: {
    		    	if (listener != null)
    		    		listener.onError(requestCode, responseCode, new Throwable("Buy intent returned a response code of " + responseCode));
    		    }
    		    break;
    		    }
    		}
    		else
	    		throw new Exception("Result code from buy intent was " + resultCode);
    	}
    	catch (Exception x) {
    		if (listener != null)
    			listener.onError(requestCode, resultCode, x);
    	}
	}

	/**
	 *
	 * @param requestId
	 * @param type
	 * @param listener
     */
	public void getPurchases(int requestId, BillingType type, final BillingListeners.GetPurchasesListener listener) {
		// A null continuation token asks for the first page of purchases.
		getPurchases(requestId, type, null, listener);
	}
	
	/**
	 * 
	 * @param requestId
	 * @param listener
	 * @param type
	 */
	public void getPurchases(final int requestId, final BillingType type, final String continuationToken, final BillingListeners.GetPurchasesListener listener) {
		(new Thread() {
			public void run() {
				try {
					if (mService != null) {
						Bundle ownedItemsO = mService.getPurchases(API_VERSION, context.getPackageName(), type.toString(), continuationToken);
						int response = ownedItemsO.getInt("RESPONSE_CODE");
						
						switch (response) {
							case (0): {
								ArrayList<String> purchaseDataList = ownedItemsO.getStringArrayList(INAPP_PURCHASE_DATA_LIST);
								// Signatures are paired with purchase strings by index; a missing
								// or shorter list gives those purchases a null signature, so their
								// verify returns false.
								ArrayList<String> signatureList = ownedItemsO.getStringArrayList(INAPP_DATA_SIGNATURE);
								List<PurchaseData> purchases = new ArrayList<PurchaseData>();
								
								for (int i = 0; i < purchaseDataList.size(); i++) {
									// A purchase string that fails to parse is logged and skipped,
									// so the other items are still delivered.
									try {
										purchases.add(new PurchaseData(purchaseDataList.get(i), 
												(signatureList != null && signatureList.size() > i) 
												? signatureList.get(i) : null));
									}
									catch (Exception x) {
										Debug.log("Error parsing purchase data item from getPurchases", x);
									}
								}

								if (listener != null)
									listener.onAvailable(requestId, purchases, ownedItemsO.getString(INAPP_CONTINUATION_TOKEN));
							}
							break;
							
							default: {
								if (listener != null)
									listener.onError(requestId, response, new Throwable("Get purchases returned a response code of " + response));
							}
							break;
						}
					}
					else
						throw new Exception("Service connection not established");
				}
				catch (Exception x) {
					if (listener != null)
						listener.onError(requestId, Integer.MAX_VALUE, x);
				}
			}
		}).start();
	}

	/**
	 *
	 * @param requestId
	 * @param token
	 * @param listener
     */
	public void consumePurchase(final int requestId, final String token, final BillingListeners.PurchaseConsumedListener listener) {
		(new Thread() {
			public void run() {
				try {
					if (mService != null) {
						// The service's response code goes to onConsumed as is, so callers must
						// check it for 0; onError is used only when the call throws or no
						// connection exists.
						int response = mService.consumePurchase(API_VERSION, context.getPackageName(), token);

						if (listener != null)
							listener.onConsumed(requestId, response);
					}
					else
						throw new Exception("Service connection not established");
				}
				catch (Exception x) {
					if (listener != null)
						listener.onError(requestId, Integer.MAX_VALUE, x);
				}
			}
		}).start();

	}

	public void onServiceConnected(ComponentName name, IBinder service) {
		// asInterface wraps the binder so the request methods can call the service through
		// mService.
		mService = IInAppBillingService.Stub.asInterface(service);
		
		if (connectionListener != null)
			connectionListener.onConnected();
	}

	public void onServiceDisconnected(ComponentName name) {
		// Requests issued after this fail through onError until a new connection is made.
		mService = null;
		
		if (connectionListener != null)
			connectionListener.onDisconnected();
	}
}
