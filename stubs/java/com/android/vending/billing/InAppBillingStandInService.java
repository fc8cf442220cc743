// Stand-in for Google Play's billing service (what binds to com.android.vending.billing.InAppBillingService.BIND),
// which can't be had here. It answers billing v3 for an unpaid user: billing supported, SKU details from
// its data file skus.json (a class-path resource next to this class), no purchases, and a buy whose flow
// ends unpaid (BuyIntentStandInActivity). Purchases come from purchases(type) alone, which is empty here.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public class InAppBillingStandInService extends Service {
	private static final String TAG = "InAppBillingStandIn";
	private static final String SKU_FILE = "skus.json";

	static final int API_VERSION = 3;

	// Billing v3 response codes
	static final int RESULT_OK = 0;
	static final int RESULT_USER_CANCELED = 1;
	static final int RESULT_BILLING_UNAVAILABLE = 3;
	static final int RESULT_ITEM_UNAVAILABLE = 4;
	static final int RESULT_DEVELOPER_ERROR = 5;
	static final int RESULT_ERROR = 6;
	static final int RESULT_ITEM_ALREADY_OWNED = 7;
	static final int RESULT_ITEM_NOT_OWNED = 8;

	static final String EXTRA_SKU = "sku";
	static final String EXTRA_TYPE = "type";
	static final String EXTRA_DEVELOPER_PAYLOAD = "developerPayload";

	private static final String TYPE_INAPP = "inapp";
	private static final String TYPE_SUBS = "subs";

	private static List<JSONObject> skuTable = null;

	private final Set<String> consumedTokens = new HashSet<String>();
	private final AtomicInteger buyRequests = new AtomicInteger();

	private final IInAppBillingService.Stub binder = new IInAppBillingService.Stub() {
		@Override
		public int isBillingSupported(int apiVersion, String packageName, String type) {
			return check(apiVersion, packageName, type);
		}

		@Override
		public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
			// In this stub, details come only from matching entries in the local skus.json, unlike
			// Google Play, which reads them from the store's catalogue.
			int code = check(apiVersion, packageName, type);
			ArrayList<String> requested = skusBundle == null ? null : skusBundle.getStringArrayList("ITEM_ID_LIST");
			if (code == RESULT_OK && requested == null)
				code = RESULT_DEVELOPER_ERROR;

			Bundle answer = new Bundle();
			if (code == RESULT_OK) {
				try {
					ArrayList<String> details = new ArrayList<String>();
					for (String sku : requested) {
						JSONObject entry = findSku(sku, type);
						if (entry != null)
							details.add(entry.toString());
					}
					answer.putStringArrayList("DETAILS_LIST", details);
				} catch (Exception x) {
					Log.e(TAG, "Cannot read the SKU table", x);
					code = RESULT_ERROR;
				}
			}
			answer.putInt("RESPONSE_CODE", code);
			return answer;
		}

		@Override
		public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
			int code = check(apiVersion, packageName, type);
			try {
				if (code == RESULT_OK && findSku(sku, type) == null)
					code = RESULT_ITEM_UNAVAILABLE;
				else if (code == RESULT_OK && ownedPurchase(type, "productId", sku) != null)
					code = RESULT_ITEM_ALREADY_OWNED;
			} catch (Exception x) {
				Log.e(TAG, "Cannot look up " + sku, x);
				code = RESULT_ERROR;
			}

			Bundle answer = new Bundle();
			if (code == RESULT_OK) {
				// In this stub, the buy intent opens a local activity that always ends cancelled,
				// unlike Google Play, whose purchase screen lets the user pay.
				Intent flow = new Intent(InAppBillingStandInService.this, BuyIntentStandInActivity.class)
						.putExtra(EXTRA_SKU, sku)
						.putExtra(EXTRA_TYPE, type)
						.putExtra(EXTRA_DEVELOPER_PAYLOAD, developerPayload);
				answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(InAppBillingStandInService.this,
						buyRequests.incrementAndGet(), flow,
						PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
			}
			answer.putInt("RESPONSE_CODE", code);
			return answer;
		}

		@Override
		public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
			int code = check(apiVersion, packageName, type);
			Bundle answer = new Bundle();
			if (code == RESULT_OK) {
				ArrayList<String> items = new ArrayList<String>();
				ArrayList<String> data = new ArrayList<String>();
				ArrayList<String> signatures = new ArrayList<String>();
				try {
					for (String[] purchase : ownedPurchases(type)) {
						items.add(new JSONObject(purchase[0]).getString("productId"));
						data.add(purchase[0]);
						signatures.add(purchase.length > 1 ? purchase[1] : "");
					}
					answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
					answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
					answer.putStringArrayList("INAPP_DATA_SIGNATURE", signatures);
				} catch (JSONException x) {
					Log.e(TAG, "Bad purchase data", x);
					code = RESULT_ERROR;
				}
			}
			answer.putInt("RESPONSE_CODE", code);
			return answer;
		}

		@Override
		public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
			int code = check(apiVersion, packageName, TYPE_INAPP);
			if (code != RESULT_OK)
				return code;
			if (purchaseToken == null || purchaseToken.isEmpty())
				return RESULT_DEVELOPER_ERROR;

			try {
				// Only one-time items are consumed; a subscription is never among these.
				if (ownedPurchase(TYPE_INAPP, "purchaseToken", purchaseToken) == null)
					return RESULT_ITEM_NOT_OWNED;
			} catch (JSONException x) {
				Log.e(TAG, "Bad purchase data", x);
				return RESULT_ERROR;
			}
			synchronized (consumedTokens) {
				consumedTokens.add(purchaseToken);
			}
			return RESULT_OK;
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	/**
	 * The user's purchases of the given type ("inapp" or "subs"), each as {purchase data JSON,
	 * signature}. The stand-in's user has paid for nothing.
	 */
	protected List<String[]> purchases(String type) {
		// This stub always returns an empty list, unlike Google Play, which returns what the
		// signed-in account owns. As a result, getPurchases lists nothing, getBuyIntent never
		// answers RESULT_ITEM_ALREADY_OWNED, and consumePurchase answers RESULT_ITEM_NOT_OWNED for
		// any non-empty token.
		return Collections.emptyList();
	}

	private static int check(int apiVersion, String packageName, String type) {
		if (apiVersion < API_VERSION)
			return RESULT_BILLING_UNAVAILABLE;
		if (packageName == null || packageName.isEmpty())
			return RESULT_DEVELOPER_ERROR;
		if (!TYPE_INAPP.equals(type) && !TYPE_SUBS.equals(type))
			return RESULT_DEVELOPER_ERROR;
		return RESULT_OK;
	}

	/** purchases(type) less those consumed. */
	private List<String[]> ownedPurchases(String type) throws JSONException {
		List<String[]> owned = new ArrayList<String[]>();
		for (String[] purchase : purchases(type)) {
			String token = new JSONObject(purchase[0]).optString("purchaseToken", null);
			synchronized (consumedTokens) {
				if (token != null && consumedTokens.contains(token))
					continue;
			}
			owned.add(purchase);
		}
		return owned;
	}

	private String[] ownedPurchase(String type, String field, String value) throws JSONException {
		for (String[] purchase : ownedPurchases(type)) {
			if (value.equals(new JSONObject(purchase[0]).optString(field, null)))
				return purchase;
		}
		return null;
	}

	private static JSONObject findSku(String sku, String type) throws IOException, JSONException {
		for (JSONObject entry : skuTable()) {
			if (entry.getString("productId").equals(sku) && entry.getString("type").equals(type))
				return entry;
		}
		return null;
	}

	private static synchronized List<JSONObject> skuTable() throws IOException, JSONException {
		if (skuTable == null) {
			InputStream in = InAppBillingStandInService.class.getResourceAsStream(SKU_FILE);
			if (in == null)
				throw new IOException(SKU_FILE + " is not on the class path next to " + InAppBillingStandInService.class.getName());
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try {
				byte[] buffer = new byte[4096];
				for (int n; (n = in.read(buffer)) > 0; )
					bytes.write(buffer, 0, n);
			} finally {
				in.close();
			}

			JSONArray array = new JSONArray(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
			List<JSONObject> table = new ArrayList<JSONObject>();
			for (int i = 0; i < array.length(); i++)
				table.add(array.getJSONObject(i));
			skuTable = table;
		}
		return skuTable;
	}
}
