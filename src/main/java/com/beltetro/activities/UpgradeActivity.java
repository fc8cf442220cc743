/*
 * Offers paid upgrades (ad removal, monthly and yearly subscriptions, lifetime and a campaign
 * lifetime item), shows their store prices and returns an outcome code to the caller. onCreate
 * wires the buttons, asks the billing helper for subscription and in-app product details, and
 * starts CheckSales, which may reveal the campaign button from a remote directive. Each purchase
 * click stores a fresh random payload and starts a buy intent; the reply comes back through
 * onActivityResult to purchaseListener, which verifies signature and payload before reporting
 * success. Error, unverified and purchased outcomes each set their own result code and finish the
 * screen.
 */
package com.beltetro.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import com.beltetro.Application;
import com.beltetro.Constants;
import com.beltetro.R;
import com.quatelin.JSON.JSONObject;
import com.quatelin.mobile.billing.BillingListeners;
import com.quatelin.mobile.billing.InAppBilling;
import com.quatelin.mobile.billing.PurchaseData;
import com.quatelin.mobile.billing.SkuDetails;
import com.quatelin.mobile.debug.Debug;
import com.quatelin.mobile.gui.dialogs.CustomDialog;
import com.quatelin.net.NetworkManager;
import com.quatelin.utils.Utils;
import com.google.android.gms.analytics.HitBuilders;

import java.io.ByteArrayOutputStream;
import java.net.URL;
import java.util.List;
import java.util.regex.Matcher;

public class UpgradeActivity extends ActionBarActivity implements View.OnClickListener {
	/**
	 * Request code for every buy intent; onActivityResult routes only this code to the billing
	 * helper.
	 */
	private static final int ID_PURCHASE_REQUEST = 1535;
	private static final int ID_WOULD_UPGRADE = 52626;
	/**
	 * Session id given to both product detail requests; the listener never reads it back.
	 */
	private static final int SKU_LIST_ID = 536;
	/**
	 * Placeholder inside the upgrade button strings that is replaced with the store's formatted
	 * price.
	 */
	private static final String PRICE_REP = "::PRICE::";

	/** Result code values when purchase succeeded */
	public static final int RESULT_PURCHASED = 100;
	/** Result code values when an error occurred */
	public static final int RESULT_ERROR = 101;
	/** Result code values when the purchase was made but not verified */
	public static final int RESULT_UNVERIFIED = 102;
	/** Result code values when the purchase was cancelled */
	public static final int RESULT_CANCELED = 103;
	/** The error field name */
	public static final String RESULT_FIELD_THROWABLE = "throwable";

	/**
	 * Random developer payload of the latest purchase attempt; each click overwrites it and
	 * onPurchase requires the returned payload to equal it outside debug mode.
	 */
	private String payload = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_upgrade);
		getSupportActionBar().hide();
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// When ads are already hidden the ad-removal button is disabled and gets no click handler.
		if (Application.hideAds)
			findViewById(R.id.upgradeNoAds).setEnabled(false);
		else
			findViewById(R.id.upgradeNoAds).setOnClickListener(this);

		findViewById(R.id.upgradeMonthly).setOnClickListener(this);
		findViewById(R.id.upgradeYearly).setOnClickListener(this);
		findViewById(R.id.upgradeLifetime).setOnClickListener(this);
		findViewById(R.id.upgradeLifetime399).setOnClickListener(this);

		// Prices arrive asynchronously, so the buttons show their raw strings until
		// skuListListener fills them.
		updatePrices();

		// If the task can't start, the campaign button just stays in its layout state.
		try {
			new CheckSales().execute();
		} catch (Exception e) {
		}

	}

	@Override
	public void onStart() {
		super.onStart();

		// Track
		Application.getTracker().send(new HitBuilders.AppViewBuilder().build());
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.upgradeNoAds:
			// Track
			Application.getTracker().send(
					new HitBuilders.EventBuilder("button", "click").setLabel("upgradeNoAds").build());

			// Purchases need billing API version 3; without it the user is sent to the store page
			// instead.
			if (Application.getInAppBilling().isVersion3Supported()) {
				// A new payload per attempt ties the returned purchase to this click.
				payload = Utils.getRandomData();
				// inapp marks a one-time managed product, while the subscription buttons use subs.
				Application.getInAppBilling().startBuyIntent(ID_PURCHASE_REQUEST, this, InAppBilling.BillingType.inapp,
						"discount.managed.noads",
						payload);
			} else {
				showNotSupported();
			}
			break;

		case R.id.upgradeMonthly:
			// Track
			Application.getTracker().send(
					new HitBuilders.EventBuilder("button", "click").setLabel("upgradeMonthly").build());

			if (Application.getInAppBilling().isVersion3Supported()) {
				payload = Utils.getRandomData();
				Application.getInAppBilling().startBuyIntent(ID_PURCHASE_REQUEST, this, InAppBilling.BillingType.subs,
						"discount.subscriptions.monthly", payload);
			} else {
				showNotSupported();
			}
			break;

		case R.id.upgradeLifetime:
			// Track
			Application.getTracker().send(
					new HitBuilders.EventBuilder("button", "click").setLabel("upgradeLifetime").build());

			if (Application.getInAppBilling().isVersion3Supported()) {
				payload = Utils.getRandomData();
				Application.getInAppBilling().startBuyIntent(ID_PURCHASE_REQUEST, this, InAppBilling.BillingType.inapp,
						"discount.managed.lifetime",
						payload);
			} else {
				showNotSupported();
			}
			break;

		case R.id.upgradeYearly:
			// Track
			Application.getTracker().send(
					new HitBuilders.EventBuilder("button", "click").setLabel("upgradeYearly").build());

			if (Application.getInAppBilling().isVersion3Supported()) {
				payload = Utils.getRandomData();
				Application.getInAppBilling().startBuyIntent(ID_PURCHASE_REQUEST, this, InAppBilling.BillingType.subs,
						"discount.subscriptions.yearly",
						payload);
			} else {
				showNotSupported();
			}
			break;

		case R.id.upgradeLifetime399:
			// Track
			Application.getTracker().send(
					new HitBuilders.EventBuilder("button", "click").setLabel("upgradeLifetime.campaign.399")
							.build());
			if (Application.getInAppBilling().isVersion3Supported()) {
				payload = Utils.getRandomData();
				Application.getInAppBilling().startBuyIntent(ID_PURCHASE_REQUEST, this, InAppBilling.BillingType.inapp,
						"campaign.3.99.lifetime",
						payload);
			} else {
				showNotSupported();
			}
			break;

		// These two ids belong to a dialog's buttons; each records the user's answer and closes
		// the dialog through its shared instance.
		case R.id.negativeButton:
			// Track
			Application.getTracker().send(
					new HitBuilders.EventBuilder("stats", "upgrade").setLabel(
							"wouldNOTUpgradeIfVersion2Supported").build());
			CustomDialog.instance.finish();
			break;

		case R.id.positiveButton:
			// Track
			Application.getTracker().send(
					new HitBuilders.EventBuilder("stats", "upgrade").setLabel(
							"wouldUpgradeIfVersion2Supported").build());
			CustomDialog.instance.finish();
			break;
		}
	}

	@Override
	public void onBackPressed() {
		// Track
		Application.getTracker().send(
				new HitBuilders.EventBuilder("stats", "upgrade").setLabel(
						"canceled").build());

		super.onBackPressed();
	}

	/**
	 * Handles results back from google play
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Other request codes go to the default handling.
		if (requestCode == ID_PURCHASE_REQUEST) {
			Application.getInAppBilling().handleBuyIntentResult(requestCode, resultCode, data, purchaseListener);
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	private void showNotSupported() {
		// Track
		Application.getTracker().send(
				new HitBuilders.EventBuilder("stats", "upgrade").setLabel(
						"notSupportedDirectedToMarket").build());

		Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.beltetro.pro"));
		startActivity(marketIntent);
	}

	private void updatePrices() {
		// Subscriptions and in-app items are requested separately
		Application.getInAppBilling().getSkuList(SKU_LIST_ID, InAppBilling.BillingType.subs, Constants.BILLABLE_SKUS, skuListListener);
		// Both requests share the id and listener, so onAvailable can run twice, each batch
		// updating only the buttons whose product ids it contains.
		Application.getInAppBilling().getSkuList(SKU_LIST_ID, InAppBilling.BillingType.inapp, Constants.BILLABLE_SKUS, skuListListener);
	}

	/**
	 * During the campaign the yearly and lifetime buttons are disabled and the campaign lifetime
	 * button is shown.
	 */
	private void showSale() {
		findViewById(R.id.upgradeYearly).setEnabled(false);
		findViewById(R.id.upgradeLifetime).setEnabled(false);
		findViewById(R.id.upgradeLifetime399).setVisibility(View.VISIBLE);
	}

	// i/o

	private class CheckSales extends AsyncTask<Object, Object, Boolean> {

		/**
		 * Fetches the directive into memory and parses it as JSON; any network or parse failure
		 * yields false, so no sale is shown.
		 */
		@Override
		protected Boolean doInBackground(Object... params) {
			try {
				ByteArrayOutputStream os = new ByteArrayOutputStream();
				NetworkManager network = new NetworkManager();
				network.downloadToBuffer(new URL("http://www.vendor.example/BelteTro/directives/sales"), os, null);

				JSONObject json = new JSONObject(os.toString());
				// The flag sits under the key equal to the campaign product id.
				return json.optBoolean("campaign.3.99.lifetime");
			} catch (Exception e) {
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// onPostExecute runs on the UI thread, so the views can be changed here.
			if (result)
				showSale();
		}
	}

	// Listeners

	private BillingListeners.SkuListListener skuListListener = new BillingListeners.SkuListListener() {

		public void onError(int sessionID, int response, Throwable throwable) {
			Debug.log("Problem getting sku list", throwable);
		}

		// The reply may come off the UI thread, so the button updates are posted with
		// runOnUiThread.
		public void onAvailable(int sessionID, final List<SkuDetails> skus) {
			runOnUiThread(new Runnable() {
				public void run() {
					// Example: with a label such as "Monthly ::PRICE::" and price "$1.99",
					// quoteReplacement escapes the dollar sign so replaceAll doesn't read it as a
					// group reference, giving "Monthly $1.99".
					for (SkuDetails sku : skus) {
						if (sku.getProductId().equals("discount.subscriptions.monthly")) {
							((Button) findViewById(R.id.upgradeMonthly)).setText(getString(R.string.upgradeMonthly).replaceAll(PRICE_REP,
									Matcher.quoteReplacement(sku.getPrice())));
						} else if (sku.getProductId().equals("discount.subscriptions.yearly")) {
							((Button) findViewById(R.id.upgradeYearly)).setText(getString(R.string.upgradeYearly).replaceAll(PRICE_REP,
									Matcher.quoteReplacement(sku.getPrice())));
						} else if (sku.getProductId().equals("discount.managed.lifetime")) {
							((Button) findViewById(R.id.upgradeLifetime)).setText(getString(R.string.upgradeLifetime).replaceAll(PRICE_REP,
									Matcher.quoteReplacement(sku.getPrice())));
						} else if (sku.getProductId().equals("discount.managed.noads")) {
							((Button) findViewById(R.id.upgradeNoAds)).setText(getString(R.string.upgradeNoAds).replaceAll(PRICE_REP,
									Matcher.quoteReplacement(sku.getPrice())));
						} else if (sku.getProductId().equals("campaign.3.99.lifetime")) {
							((Button) findViewById(R.id.upgradeLifetime399)).setText(getString(R.string.upgradeLifetime399).replaceAll(PRICE_REP,
									Matcher.quoteReplacement(sku.getPrice())));
						}
					}
				}
			});
		}
	};

	private BillingListeners.PurchaseListener purchaseListener = new BillingListeners.PurchaseListener() {

		// The error is tracked with its response code and its message is returned to the caller
		// under RESULT_FIELD_THROWABLE.
		public void onError(int sessionID, int response, Throwable throwable) {
			// Track
			Application.getTracker().send(
					new HitBuilders.EventBuilder("stats", "errors").setLabel(
							"purchaseError-" + response).build());

			Intent extra = new Intent();
			extra.putExtra(RESULT_FIELD_THROWABLE, throwable.getMessage());
			setResult(RESULT_ERROR, extra);
			finish();
		}

		public void onPurchase(int sessionID, PurchaseData data) {
			// Only completed purchases are handled; other purchase states are ignored
			if (data.getPurchaseState() == PurchaseData.PurchaseState.Purchased) {
				// Outside debug mode the purchase must pass signature verification with the app
				// key and carry this screen's payload; failing either gives RESULT_UNVERIFIED.
				if (!Debug.enabled && (!data.verify(Constants.getKey()) || !data.getDeveloperPayload().equals(payload))) {
					// Track
					Application.getTracker().send(
							new HitBuilders.EventBuilder("stats", "errors").setLabel(
									"unverifiedPurchase").build());

					Debug.log("Could not verify purchase, mismatch key or payload");
					setResult(RESULT_UNVERIFIED);
				} else {
					// Track
					Application.getTracker().send(
							new HitBuilders.EventBuilder("stats", "purchases")
									.setLabel(data.getProductId()).build());

					setResult(RESULT_PURCHASED);
				}

				// Only a purchase in the Purchased state closes the screen; other states leave it
				// open for another attempt.
				finish();
			}
		}
	};
}
