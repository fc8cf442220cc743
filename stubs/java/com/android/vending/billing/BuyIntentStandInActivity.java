// Stand-in for Google Play's purchase screen, the activity behind the BUY_INTENT that billing v3 hands
// out (InAppBillingStandInService.getBuyIntent), which can't be had here. Nothing can be paid: the
// flow ends at once as the user backing out (RESULT_CANCELED, RESPONSE_CODE 1).
package com.android.vending.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class BuyIntentStandInActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log.i("InAppBillingStandIn", "Buy of " + getIntent().getStringExtra(InAppBillingStandInService.EXTRA_SKU)
				+ " (" + getIntent().getStringExtra(InAppBillingStandInService.EXTRA_TYPE) + ") ends unpaid");
		setResult(RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", InAppBillingStandInService.RESULT_USER_CANCELED));
		finish();
	}
}
