/*
 * Robolectric tests of the top bar's upgrade button under two billing setups. With the default
 * setup, the button opens UpgradeActivity, which is expected to show priced texts and then run a
 * purchase whose results the test delivers by hand through onActivityResult. This covers a buy
 * that is cancelled and a reported success whose signature does not verify. With TestBilling.noV3
 * given to Host.start, the app must fall back to the free version's limits, and the button opens
 * the pro app's market page instead.
 */
package com.beltetro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.android.vending.billing.BuyIntentStandInActivity;
import com.beltetro.activities.MainActivity;
import com.beltetro.activities.UpgradeActivity;
import com.quatelin.antivirus.engine.AntivirusEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** The top bar's upgrade button, with and without billing v3. */
@RunWith(RobolectricTestRunner.class)
public class UpgradeJobTest {

	@Test
	public void upgradeScreenPricesBuysAndVerifies() throws Exception {
		Host.start();
		MainActivity main = Fixtures.mainScreen();
		Fixtures.click(main, R.id.upgradeButton);
		// Robolectric does not open the launched activity, so the test builds UpgradeActivity
		// itself from this intent.
		Intent started = shadowOf(main).getNextStartedActivity();
		assertEquals(UpgradeActivity.class.getName(), started.getComponent().getClassName());

		UpgradeActivity upgrade = Robolectric.buildActivity(UpgradeActivity.class, started).setup().get();
		// The expected texts are the string resources with their ::PRICE:: placeholder replaced:
		// "$1.99" for monthly and "$3.99" for the lifetime offer.
		String monthly = upgrade.getString(R.string.upgradeMonthly).replace("::PRICE::", "$1.99");
		String sale = upgrade.getString(R.string.upgradeLifetime399).replace("::PRICE::", "$3.99");
		// All three conditions must hold in the same check, so the wait ends only when both prices
		// and the lifetime button's visibility are in place together.
		assertTrue(Host.waitFor(() -> monthly.equals(Fixtures.text(upgrade, R.id.upgradeMonthly)) && sale.equals(Fixtures.text(upgrade, R.id.upgradeLifetime399))
				&& upgrade.findViewById(R.id.upgradeLifetime399).getVisibility() == View.VISIBLE, 5000));

		// The buy flow of the stand-in ends unpaid.
		upgrade.findViewById(R.id.upgradeMonthly).performClick();
		// The click ends in an intent sender request that Robolectric records but does not answer,
		// so its requestCode is kept to hand results back by hand.
		assertTrue(Host.waitFor(() -> shadowOf(upgrade).getLastIntentSenderRequest() != null, 5000));
		int request = shadowOf(upgrade).getLastIntentSenderRequest().requestCode;
		Intent flow = shadowOf(upgrade).getNextStartedActivity();
		// The monthly button must request the "discount.subscriptions.monthly" SKU, and its flow
		// intent also carries the developerPayload reused below.
		assertEquals("discount.subscriptions.monthly", flow.getStringExtra("sku"));
		ShadowActivity buy = shadowOf(Robolectric.buildActivity(BuyIntentStandInActivity.class, flow).setup().get());
		upgrade.onActivityResult(request, buy.getResultCode(), buy.getResultIntent());
		// A cancelled buy leaves the upgrade screen's own result at RESULT_ERROR.
		assertEquals(UpgradeActivity.RESULT_ERROR, shadowOf(upgrade).getResultCode());

		// A purchase returned with this attempt's payload still needs the store's signature.
		String data = "{\"productId\":\"discount.subscriptions.monthly\",\"purchaseState\":0,\"developerPayload\":\""
				+ flow.getStringExtra("developerPayload") + "\"}";
		// RESULT_OK and RESPONSE_CODE 0 make the result look successful and the payload matches,
		// so only the signature check can fail, which must give RESULT_UNVERIFIED and end the
		// screen.
		upgrade.onActivityResult(request, Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0)
				.putExtra("INAPP_PURCHASE_DATA", data).putExtra("INAPP_DATA_SIGNATURE", "c2lnbmVk"));
		assertEquals(UpgradeActivity.RESULT_UNVERIFIED, shadowOf(upgrade).getResultCode());
		assertTrue(upgrade.isFinishing());
	}

	@Test
	public void withoutBillingV3TheProAppsMarketPageOpens() throws Exception {
		Host.start(TestBilling.noV3());
		MainActivity main = Fixtures.mainScreen();
		// NotSupported reaches the screen as the free version's limits.
		AntivirusEngine engine = Application.getAntivirusEngine();
		// The delay is polled because the billing answer reaches the engine only after the screen
		// is up. The wait succeeds only once APP_SCAN_DELAY's lower bound equals
		// Constants.MIN_APP_DELAY.
		assertTrue(Host.waitFor(() -> engine.getLowerDelay(AntivirusEngine.Delay.APP_SCAN_DELAY) == Constants.MIN_APP_DELAY, 5000));
		assertEquals(View.VISIBLE, main.findViewById(R.id.upgradeButton).getVisibility());

		Fixtures.click(main, R.id.upgradeButton);
		// Without billing v3, the same button starts a market view of the pro app rather than
		// UpgradeActivity.
		assertEquals("market://details?id=com.beltetro.pro", shadowOf(main).getNextStartedActivity().getDataString());
	}
}
