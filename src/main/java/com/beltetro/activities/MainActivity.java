/*
 * Hosts the app's main screen: a four-page pager of fragments, a header with rate, upgrade, social
 * and recommended-apps buttons, and a first-run terms splash. Antivirus engine events,
 * subscription results, billing purchase lists and permission results arrive through listener
 * fields and are fanned out to the fragments. The subscription status decides the engine's scan
 * delays, the header logo and whether ads are shown. onStart connects the engine and, for the free
 * build, binds billing; the subscription check runs only after billing reports it is connected.
 * onStop undoes both. A background thread refreshes a stored directives JSON at most once a day
 * and can force ads on.
 */
package com.beltetro.activities;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.beltetro.Application;
import com.beltetro.Constants;
import com.beltetro.R;
import com.beltetro.Utils;
import com.beltetro.fragments.AnalyticsFragment;
import com.beltetro.fragments.BaseFragment;
import com.beltetro.fragments.RecommendedAppsFragment;
import com.beltetro.fragments.ScanFragment;
import com.beltetro.fragments.SettingsFragment;
import com.quatelin.JSON.JSONObject;
import com.quatelin.antivirus.engine.AntivirusEngine;
import com.quatelin.antivirus.engine.ThreatDatabaseDetails;
import com.quatelin.antivirus.engine.listeners.EventListener;
import com.quatelin.mobile.billing.BillingListeners;
import com.quatelin.mobile.billing.InAppBilling;
import com.quatelin.mobile.billing.PurchaseData;
import com.quatelin.mobile.billing.Subscription;
import com.quatelin.mobile.config.Settings;
import com.quatelin.mobile.debug.Debug;
import com.quatelin.mobile.gui.dialogs.CommonDialogs;
import com.quatelin.mobile.gui.dialogs.CustomDialog;
import com.quatelin.mobile.social.SocialAdapter;
import com.quatelin.mobile.social.SocialAdapterFactory;
import com.quatelin.mobile.social.SocialAdapterListener;
import com.quatelin.mobile.social.facebook.FacebookAdapter;
import com.quatelin.net.NetworkManager;
import com.quatelin.utils.DateUtils;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.HitBuilders;

import java.io.ByteArrayOutputStream;
import java.io.Serializable;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.List;

public class MainActivity extends FragmentActivity implements View.OnClickListener, ActivityCompat.OnRequestPermissionsResultCallback
{
	/**
	 * Request code for the upgrade screen; onActivityResult rechecks the status only when that
	 * screen returns result code 100.
	 */
	private final static int PURCHASE_REQUEST = 563;
	private final static int CONSUME_PURCHASE = 25522;
	/**
	 * Token replaced by the formatted threat count in the share strings built by postToWall.
	 */
	private final static String THREATS_REP = "::THREATS::";
	private final static String TAG = MainActivity.class.getSimpleName();
	/**
	 * Id handed to showOptionNotification for the like/share prompt.
	 */
	private final static int ID_SHARE = 2452;

	private ViewPager mPager = null;
	private ScreenSlidePagerAdapter mPagerAdapter = null;

	private AnalyticsFragment analyticsFragment = new AnalyticsFragment();
	private ScanFragment scanFragment = new ScanFragment();
	private SettingsFragment settingsFragment = new SettingsFragment();
	private RecommendedAppsFragment appFragment = new RecommendedAppsFragment();
	private SocialAdapter socialAdapter = null;

	/**
	 * Groups digits in threes with the locale's separator, so 2300000 becomes 2,300,000 in an
	 * English locale.
	 */
	private DecimalFormat format = new DecimalFormat("###,###,###,###");

	/**
	 * Sticky once Subscribed: subscriptionStatusListener ignores every later status after that, so
	 * a late Unsubscribed result cannot undo an earlier Subscribed.
	 */
	private Subscription.Status upgradeStatus = Subscription.Status.Unsubscribed;

	private ImageView mainIcon = null;
	private AdView adView = null;
	private ViewGroup adContainer = null;
	
	/**
	 * Array order sets pager positions: 0 analytics, 1 recommended apps, 2 scan, 3 settings. This
	 * field must stay below the four fragment fields, because initializers run in textual order
	 * and would otherwise store nulls.
	 */
	private BaseFragment[] pages = {analyticsFragment, appFragment, scanFragment, settingsFragment};

	/**
	 * Forwards every engine event to all pages, after possibly rewriting it.
	 */
	private EventListener engineListener = new EventListener()
	{
		@Override
		public void onEvent(EventListener.Event event, Serializable data)
		{
			// Once connected to the engine, check for a database update
			if (event == EventListener.Event.Connected)
			{
				// On the very first run firstUse is absent and checkFirstUse requests the update
				// itself, so this path covers later runs.
				if (Settings.getInstance().contains("firstUse"))
				{
					Application.getAntivirusEngine().checkForDatabaseUpdate();
				}
			}

			// Check for no update.
			if (event == EventListener.Event.NoDatabaseUpdateAvailable && Constants.DEBUG_SHOW_UPDATE)
			{
				// Suppress the no update available
				event = EventListener.Event.DatabaseUpdateAvailable;
				// With the debug flag on, a no-update result is turned into an update-available
				// event with fixed details, so the pages run their update path.
				data = new ThreatDatabaseDetails(9999, "1.2.Test", new Date());
			}

			// Pass updates to the engine to the pages.
			for (BaseFragment page : pages)
			{
				page.onEvent(event, data);
			}
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_main);

		// Don't allow the screen to go off while the app is active.
		getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// Track some interesting stats.
		deviceStats(false);

		// Setup main icon
		mainIcon = (ImageView)findViewById(R.id.mainLogo);
		// The pro build shows the pro logo from the start; the free build switches to it only once
		// subscriptionStatusListener receives Subscribed.
		if (Constants.VERSION == Constants.Version.Pro)
		{
			mainIcon.setImageResource(R.drawable.logo_pro);
		}

		// Setup any buttons
		findViewById(R.id.rateButton).setOnClickListener(this);
		findViewById(R.id.upgradeButton).setOnClickListener(this);
		findViewById(R.id.socialButton).setOnClickListener(this);
		findViewById(R.id.recommendedTopButton).setOnClickListener(this);
		// Any earlier rating below 5 stored hideRate, which keeps the button hidden on every later
		// launch.
		if (Settings.getInstance().getBoolean("hideRate", false))
		{
			findViewById(R.id.rateButton).setVisibility(View.GONE);
		}

		// Load the ads
		loadAds();

		// Setup facebook
		socialAdapter = SocialAdapterFactory.getAdapter(FacebookAdapter.class, "YOUR_FACEBOOK_APP_ID", null);
		socialAdapter.setFallbackActivity(MainActivity.this);
		socialAdapter.enableDebug(false);

		// Instantiate a ViewPager and a PagerAdapter.
		mPager = (ViewPager)findViewById(R.id.viewPager);
		// A limit equal to the page count keeps all four fragments alive, so they keep receiving
		// engine events while off screen.
		mPager.setOffscreenPageLimit(pages.length);
		mPagerAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager())
		{
			@Override
			public String getPageTitle(int position)
			{
				// Returns null for positions past the array instead of failing on the index.
				if (position >= pages.length)
					return null;

				return pages[position].getTitle();
			}
		};
		mPager.setAdapter(mPagerAdapter);
		// Runs before the page-change listener is attached, so the initial jump to the scan page
		// fires no onShown/onHidden calls.
		showPage(scanFragment);
		mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
		{

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
			{
			}

			@Override
			public void onPageSelected(int position)
			{
				try
				{
					// Shows the selected page and hides every other one; any exception from a
					// fragment is logged rather than breaking the swipe.
					pages[position].onShown();
					
					for (int i = 0; i < pages.length; i++)
					{
						if (i != position)
						{
							pages[i].onHidden();
						}
					}
				}
				catch (Exception e)
				{
					Debug.log("View Pager Problem", e);
				}
			}

			@Override
			public void onPageScrollStateChanged(int state)
			{
				// Each drag start notifies every page, not just the visible one.
				if (state == ViewPager.SCROLL_STATE_DRAGGING)
				{
					for (BaseFragment page : pages)
					{
						page.onScrolled();
					}
				}
			}
		});
	}

	@Override
	public void onStart()
	{
		super.onStart();

		// Register for any engine messages.
		Application.getAntivirusEngine().attachListener(engineListener);
		// The listener is attached before connect so events raised during or after connecting,
		// such as Connected, reach it.
		Application.getAntivirusEngine().connect();

		// Handle first use and pro directives
		checkFirstUse();

		// Check if the user has agreed to the terms
		checkTermsAccepted();

		// Track this page
		Application.getTracker().send(new HitBuilders.AppViewBuilder().build());

		// Check the subscription status
		if (Constants.VERSION == Constants.Version.Free)
		{
			InAppBilling billing = Application.getInAppBilling();
			billing.setConnectionListener(connectionListener);
			// Binding is asynchronous; connectionListener.onConnected calls checkStatus once the
			// service is ready, because purchases cannot be queried earlier.
			billing.bindToService();
		}
		else
		{
			// The pro build needs no billing; checkStatus marks it Subscribed directly.
			checkStatus(true);
		}
	}

	@Override
	public void onStop()
	{
		super.onStop();

		Debug.log("MainActivity.onStop");

		// Unregister engine listener.
		Application.getAntivirusEngine().removeListener(engineListener);
		// Undoes exactly what onStart set up, so each start/stop pair attaches and detaches the
		// listener once.
		Application.getAntivirusEngine().disconnect();

		// Unbind from in app billing
		if (Constants.VERSION == Constants.Version.Free)
		{
			Application.getInAppBilling().unbindFromService();
		}
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		// Destroy any ad views; a destroyed view loads no more ads, so a stop keeps it.
		if (adView != null)
		{
			adView.destroy();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			// Only result code 100 from the upgrade screen triggers a recheck; any other result is
			// ignored.
			case PURCHASE_REQUEST:
				switch (resultCode)
				{
					case 100:
					{
						checkStatus(true);
						break;
					}
				}
				break;
			case 2745:
				// Results for this request code go to the billing library's buy-intent handler,
				// which reports to purchaseListener.
				Application.getInAppBilling().handleBuyIntentResult(requestCode, resultCode, data, purchaseListener);
				break;
			default:
			{
				// Pass any other result to the social adapter
				socialAdapter.onActivityResult(requestCode, resultCode, data);
				// Every unmatched request code goes to both the social adapter and the framework.
				super.onActivityResult(requestCode, resultCode, data);
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Both fragments receive every permission result whatever its request code.
		settingsFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
		scanFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// The menu key is consumed and always returns to the scan page.
		if (keyCode == KeyEvent.KEYCODE_MENU)
		{
			showPage(scanFragment);
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onBackPressed()
	{
		// The scan page is the root: back on it closes the activity, and back on any other page
		// returns to it.
		if (mPager.getCurrentItem() == getPageIndex(scanFragment))
		{
			finish();
		}
		else
		{
			showPage(scanFragment);
		}
	}

	public void showSettings()
	{
		showPage(settingsFragment);
	}

	/**
	 * Asynchronous check for whether the subscription is active or not.
	 * 
	 * @param force
	 *            Whether to force the check
	 */
	public void checkStatus(boolean force)
	{
		// Set the expected upgradeStatus to either Unsubscribed or Subscribed depending on build type.
		if (Constants.VERSION == Constants.Version.Free)
		{
			// Two checks run in parallel in the free build: the subscription checker and the
			// one-time purchase list; each reports through its own listener.
			Application.getSubscriptionChecker().checkStatus(this, force, subscriptionStatusListener);
			Application.getInAppBilling().getPurchases(98362, InAppBilling.BillingType.inapp,
					getPurchasesListener);
		}
		else
		{
			// The pro build is treated as subscribed without contacting billing.
			subscriptionStatusListener.onStatusAvailable(Subscription.Status.Subscribed);
		}
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.recommendedTopButton:
				showPage(appFragment);
				break;
			case R.id.socialButton:
				// The like and share buttons of this prompt call back into onClick as
				// negativeButton and positiveButton, because this activity is passed as both click
				// listeners.
				Utils.showOptionNotification(MainActivity.this, ID_SHARE, getString(R.string.socialTitle), getString(R.string.socialBody), true,
						getString(R.string.likeBtn), getString(R.string.shareBtn), MainActivity.this, MainActivity.this, false);
				break;
			case R.id.rateButton:
				Application.getTracker().send(new HitBuilders.EventBuilder("button", "click").setLabel("rate").build());
				CommonDialogs.MetaData metaData = new CommonDialogs.MetaData(MainActivity.this, R.string.rateAppTitle, R.string.rateAppMsg, R.string.rateAppRate,
						null, R.string.rateAppCancel, null);
				metaData.okListener = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int rating)
					{

						// The second argument is read as the chosen rating: 5 or more opens the
						// store page, and any lower value hides the rate button for good and
						// offers a feedback email instead.
						if (rating >= 5)
						{
							try
							{
								startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Constants.MARKET_URI)));
							}
							catch (Exception e)
							{
							}
						}
						else
						{
							findViewById(R.id.rateButton).setVisibility(View.GONE);
							try
							{
								Settings.getInstance().putBoolean("hideRate", true);
							}
							catch (Exception e)
							{
							}

							// Show a product feedback activity.
							CommonDialogs.MetaData metaData = new CommonDialogs.MetaData(MainActivity.this, R.string.rateAppFeedbackTitle,
									R.string.rateAppFeedbackMsg, R.string.rateAppSendFeedback, null, R.string.rateAppCancel, null);

							CommonDialogs.showSendEmail(metaData, getString(R.string.rateAppEmailTo), getString(R.string.rateAppEmailSubject),
									null);
						}
					}
				};
				CommonDialogs.showRateApp(metaData);
				break;
			case R.id.upgradeButton:
				Application.getTracker().send(
						new HitBuilders.EventBuilder("stats", "upgrade").setLabel("scanFragment").build());
				try
				{
					// An unsupported billing version is turned into a RuntimeException so it
					// shares the catch below, which opens the store listing instead of the in-app
					// upgrade screen.
					if (!Application.getInAppBilling().isVersion3Supported())
						throw new RuntimeException();
					startActivityForResult(new Intent(this, UpgradeActivity.class), PURCHASE_REQUEST);
				}
				catch (RuntimeException e)
				{
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.beltetro.pro")));
				}
				break;
			case R.id.negativeButton:
				CustomDialog.instance.finish();
				Application.getTracker().send(new HitBuilders.EventBuilder("button", "click").setLabel("like-approve").build());
				try
				{
					// The page is opened by numeric id first, then by name, and only when both
					// throw is an error toast shown.
					socialAdapter.openPage("465751750200981");
				}
				catch (Exception e1)
				{
					try
					{
						socialAdapter.openPage("beltetro");
					}
					catch (Exception e)
					{
						Toast.makeText(this, getString(R.string.likeError), Toast.LENGTH_LONG).show();
					}
				}
				break;
			case R.id.positiveButton:
				// The prompt is closed before posting so the progress dialog from postToWall
				// appears on its own.
				CustomDialog.instance.finish();
				Application.getTracker().send(new HitBuilders.EventBuilder("button", "click").setLabel("share-approve").build());
				postToWall();
				break;
			case R.id.termsText:
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://security.example/legal/privacy?app=com.beltetro")));
				break;
			case R.id.splashContinueButton:
				// Save the agreed terms
				try
				{
					// Any stored value counts: checkTermsAccepted tests only whether the key
					// exists.
					Settings.getInstance().putBoolean("termsAccepted", true);
				}
				catch (Exception e)
				{
				}

				// Animate out
				final View splash = findViewById(R.id.splashContent);
				View splashTopContent = findViewById(R.id.splashTopContent);
				View splashBottomContent = findViewById(R.id.splashBottomContent);
				Animation splashAnimation = AnimationUtils.loadAnimation(this, R.anim.splash_off_step_2);
				// The splash view is removed only when its exit animation ends, while the main
				// content below is made visible at once so it shows through.
				splashAnimation.setAnimationListener(new Animation.AnimationListener()
				{
					@Override
					public void onAnimationStart(Animation animation)
					{
					}

					@Override
					public void onAnimationRepeat(Animation animation)
					{
					}

					@Override
					public void onAnimationEnd(Animation animation)
					{
						((RelativeLayout)splash.getParent()).removeView(splash);
					}
				});
				splashTopContent.startAnimation(AnimationUtils.loadAnimation(this, R.anim.splash_off_step_1_top));
				splashBottomContent.startAnimation(AnimationUtils.loadAnimation(this, R.anim.splash_off_step_1_bottom));
				splash.startAnimation(splashAnimation);

				// Show app content
				findViewById(R.id.primaryBar).setVisibility(View.VISIBLE);
				findViewById(R.id.mainContent).setVisibility(View.VISIBLE);
				break;
			default:
				break;
		}
	}

	private void checkFirstUse()
	{
		// Check for the pro/unsubscribed stage
		proStartup();

		// Check if the first run
		if (!Settings.getInstance().contains("firstUse"))
		{
			try
			{
				// Stored before the first-run work, so this branch runs only once even if a later
				// step fails.
				Settings.getInstance().putBoolean("firstUse", true);
			}
			catch (Exception e)
			{
			}

			// First use
			deviceStats(true);

			// Immediately check for a database update
			AntivirusEngine engine = Application.getAntivirusEngine();

			// Track the install
			if (Constants.VERSION == Constants.Version.Pro)
			{
				Application.getTracker().send(new HitBuilders.EventBuilder("stats", "application-pro").setLabel("installs").build());
			}
			else
			{
				Application.getTracker().send(new HitBuilders.EventBuilder("stats", "application").setLabel("installs").build());
			}

			// The first run requests the update here because the Connected handler in
			// engineListener skips the request while firstUse is absent.
			engine.checkForDatabaseUpdate();
		}
	}

	/**
	 * Sends bluetooth and wifi state to the stats tracker: unique is true only on the first run
	 * (category "unique") and false on every create (category "total").
	 */
	private void deviceStats(boolean unique)
	{
		boolean hasBluetooth = false;
		boolean bluetoothEnabled = false;
		boolean hasWifi = false;
		boolean wifiEnabled = false;
		try
		{
			BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
			hasBluetooth = bluetooth != null;
			// A device without a default adapter reports notFound; one with an adapter reports
			// enabled or disabled.
			bluetoothEnabled = bluetooth != null && bluetooth.isEnabled();
		}
		catch (Exception e)
		{
			Debug.log(e);
		}

		try
		{
			WifiManager manager = ((WifiManager)getSystemService(Context.WIFI_SERVICE));
			// If the service lookup fails or returns null, the exception is caught, hasWifi stays
			// false and wifi is reported as notFound.
			wifiEnabled = manager.isWifiEnabled();

			hasWifi = true;
		}
		catch (Exception e)
		{
			Debug.log(e);
		}

		// Log the appropriate stats
		String category = unique ? "unique" : "total";
		if (hasBluetooth)
		{
			Application.getStatsTracker().send(
					new HitBuilders.EventBuilder(category, "bluetooth").setLabel(bluetoothEnabled ? "enabled" : "disabled").build());
		}
		else
		{
			Application.getStatsTracker().send(new HitBuilders.EventBuilder(category, "bluetooth").setLabel("notFound").build());
		}

		if (hasWifi)
		{
			Application.getStatsTracker().send(
					new HitBuilders.EventBuilder(category, "wifi").setLabel(wifiEnabled ? "enabled" : "disabled").build());
		}
		else
		{
			Application.getStatsTracker().send(new HitBuilders.EventBuilder(category, "wifi").setLabel("notFound").build());
		}
	}

	private void checkTermsAccepted()
	{
		if (!Settings.getInstance().contains("termsAccepted"))
		{
			showSplashScreen();
		}
	}

	private void showSplashScreen()
	{
		// Runs on each onStart until the terms are accepted, so the child-count test below keeps
		// the splash from being inflated twice.
		RelativeLayout splashContainer = (RelativeLayout)findViewById(R.id.splashContainer);

		// Check if the splash is already being shown
		if (splashContainer.getChildCount() > 0)
			return;

		// Inflating with a root attaches the layout and returns the root, so splashContent is the
		// container itself and later lookups search the inflated views inside it.
		final View splashContent = getLayoutInflater().inflate(R.layout.part_splash, splashContainer);
		splashContainer.setVisibility(View.VISIBLE);

		((TextView)splashContent.findViewById(R.id.termsText)).setOnClickListener(this);

		// Setup a listener for after the first animation finishes
		Animation leftTitle = AnimationUtils.loadAnimation(this, R.anim.splash_step_2_left_title);
		// The right half of the title stays hidden until the left half's animation ends, then
		// animates in.
		leftTitle.setAnimationListener(new Animation.AnimationListener()
		{
			@Override
			public void onAnimationStart(Animation animation)
			{
			}

			@Override
			public void onAnimationRepeat(Animation animation)
			{
			}

			@Override
			public void onAnimationEnd(Animation animation)
			{
				View rightTitle = splashContent.findViewById(R.id.splashTitleRight);
				rightTitle.setVisibility(View.VISIBLE);

				rightTitle.startAnimation(AnimationUtils.loadAnimation(MainActivity.this, R.anim.splash_step_2_right_title));
			}
		});

		// Hide the app content
		findViewById(R.id.mainContent).setVisibility(View.GONE);

		findViewById(R.id.primaryBar).setVisibility(View.GONE);
		splashContent.findViewById(R.id.splashContinueButton).setOnClickListener(this);

		// Now animate the splash content
		splashContent.findViewById(R.id.splashLogo).startAnimation(AnimationUtils.loadAnimation(this, R.anim.splash_step_1));
		splashContent.findViewById(R.id.splashTitleLeft).startAnimation(leftTitle);
		splashContent.findViewById(R.id.splashBottomContent).startAnimation(AnimationUtils.loadAnimation(this, R.anim.splash_step_2));
	}

	private InAppBilling.ConnectionListener connectionListener = new InAppBilling.ConnectionListener()
	{
		@Override
		public void onDisconnected()
		{
		}

		@Override
		public void onConnected()
		{
			// Reached each time billing binds in onStart, so every visible start of the free build
			// rechecks status.
			checkStatus(true);
		}
	};

	/**
	 * Compares by reference against the pages array; a fragment not in it gives -1.
	 */
	private int getPageIndex(BaseFragment page)
	{
		for (int i = 0; i < pages.length; i++)
		{
			if (pages[i] == page)
			{
				return i;
			}
		}

		return -1;
	}

	private void showPage(BaseFragment page)
	{
		mPager.setCurrentItem(getPageIndex(page));
	}

	private Subscription.StatusListener subscriptionStatusListener = new Subscription.StatusListener()
	{
		@Override
		public synchronized void onStatusAvailable(final Subscription.Status subscriptionStatus)
		{
			if (upgradeStatus != Subscription.Status.Subscribed)
			{
				upgradeStatus = subscriptionStatus;
				Debug.log("Status updated with as " + subscriptionStatus);

				// Pass the status onto the views
				try
				{
					scanFragment.onStatusAvailable(subscriptionStatus);
				}
				catch (Exception e)
				{
				}
				try
				{
					settingsFragment.onStatusAvailable(subscriptionStatus);
				}
				catch (Exception e)
				{
				}

				// Update the engine delays
				AntivirusEngine engine = Application.getAntivirusEngine();
				try
				{
					// Subscribed uses the subscribed minimum and maximum scan delays for apps and
					// files; any other status restores the standard pair.
					if (subscriptionStatus == Subscription.Status.Subscribed)
					{
						mainIcon = (ImageView)findViewById(R.id.mainLogo);
						// Not mainIcon.post: a view not yet attached may never run what another
						// thread posts to it.
						runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								mainIcon.setImageResource(R.drawable.logo_pro);
							}
						});

						engine.setDelay(AntivirusEngine.Delay.APP_SCAN_DELAY, Constants.MIN_APP_DELAY_SUBSCRIBED, Constants.MAX_APP_DELAY_SUBSCRIBED);
						engine.setDelay(AntivirusEngine.Delay.FILE_SCAN_DELAY, Constants.MIN_FILE_DELAY_SUBSCRIBED, Constants.MAX_FILE_DELAY_SUBSCRIBED);
					}
					else
					{
						engine.setDelay(AntivirusEngine.Delay.APP_SCAN_DELAY, Constants.MIN_APP_DELAY, Constants.MAX_APP_DELAY);
						engine.setDelay(AntivirusEngine.Delay.FILE_SCAN_DELAY, Constants.MIN_FILE_DELAY, Constants.MAX_FILE_DELAY);
					}
				}
				catch (Exception ex)
				{
					Debug.log("Problem setting engine delay", ex);
				}

				// Check if the ad should be shown.
				if (!Application.hideAds)
				{
					runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							// Subscribed removes the ad and upgrade button and appends the pro
							// suffix to the app name; otherwise the upgrade button shows and an ad
							// request is made.
							if (subscriptionStatus == Subscription.Status.Subscribed)
							{
								adView.destroy();
								findViewById(R.id.upgradeButton).setVisibility(View.GONE);
								adContainer.setVisibility(View.GONE);
								((TextView)findViewById(R.id.appName)).append(" " + getString(R.string.app_name_pro_xtn));
							}
							else
							{
								findViewById(R.id.upgradeButton).setVisibility(View.VISIBLE);
								adView.loadAd(new AdRequest.Builder().build());
							}
						}
					});
				}
			}
		}
	};

	/**
	 * Returns the existing fragment instances instead of creating new ones, so the listener fields
	 * and pages array refer to the fragments actually shown.
	 */
	private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter
	{
		public ScreenSlidePagerAdapter(FragmentManager fm)
		{
			super(fm);
		}

		@Override
		public Fragment getItem(int position)
		{
			return (Fragment)pages[position];
		}

		@Override
		public int getCount()
		{
			return pages.length;
		}
	}

	private void loadAds()
	{
		// The ad container becomes visible only once an ad loads; a failed load is only logged and
		// leaves the container as it was.
		adContainer = (ViewGroup)findViewById(R.id.adViewContainer);

		adView = (AdView)findViewById(R.id.adView);
		adView.setAdListener(new AdListener()
		{
			@Override
			public void onAdLoaded()
			{
				if (adContainer.getVisibility() != View.VISIBLE)
				{
					adContainer.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onAdFailedToLoad(int error)
			{
				Debug.log("Ad failed: " + error);
			}
		});

		adView.loadAd(new AdRequest.Builder().build());
	}

	private void postToWall()
	{
		// Posting works only through the Facebook adapter; for any other adapter type the button
		// does nothing.
		if (socialAdapter instanceof FacebookAdapter)
		{
			final ProgressDialog dialog = ProgressDialog.show(this, null, getString(R.string.waitPosting), true);

			try
			{
				socialAdapter.login(Constants.SOCIAL_PERMISSIONS, new SocialAdapterListener()
				{
					@Override
					public void onError(int id, Throwable throwable)
					{
						if (dialog.isShowing())
							dialog.dismiss();

						showFacebookError(throwable.getMessage());
					}

					@Override
					public void onDataUploaded(long uploaded, long of)
					{
					}

					@Override
					public void onComplete(int id, String message)
					{
						// Default count used when no stored global stats exist or when
						// stats.threats.total cannot be read as a long.
						String threats = format.format(2300000L);
						JSONObject globalStats = null;
						try
						{
							globalStats = (JSONObject)Settings.getInstance().get("globalThreats", null);
						}
						catch (Exception e1)
						{
						}

						if (globalStats != null)
						{
							try
							{
								threats = format.format(Long.valueOf(globalStats.getJSONObject("stats").getJSONObject("threats")
										.getString("total")));
							}
							catch (Exception e)
							{
							}
						}

						Bundle params = new Bundle();
						// replaceAll reads the token as a regex and the replacement with $ and
						// backslash as special; the token contains only colons and letters, and
						// the formatted count has neither special character.
						params.putString("message", getString(R.string.facebookShareBody).replaceAll(THREATS_REP, threats));
						params.putString("picture", "http://www.vendor.example/BelteTro/images/logo.png");
						params.putString("link", Constants.WEBSITE_URL);
						params.putString("name", getString(R.string.facebookAppTitle));
						params.putString("caption", getString(R.string.facebookAppCaption).replaceAll(THREATS_REP, threats));
						params.putString("description", getString(R.string.facebookAppDescription).replaceAll(THREATS_REP, threats));

						((FacebookAdapter)socialAdapter).request("me/feed", params, "POST", -682534,
								new SocialAdapterListener()
								{
									@Override
									public void onError(int id, Throwable throwable)
									{
										if (dialog.isShowing())
											dialog.dismiss();

										showFacebookError(throwable.getMessage());
									}

									@Override
									public void onDataUploaded(long uploaded, long of)
									{
									}

									@Override
									public void onComplete(int id, String message)
									{
										if (dialog.isShowing())
											dialog.dismiss();

										runOnUiThread(new Runnable()
										{
											@Override
											public void run()
											{
												Toast.makeText(MainActivity.this, getString(R.string.shareSuccess), Toast.LENGTH_LONG).show();
											}
										});
									}

									@Override
									public void onCanceled(int id)
									{
									}

									@Override
									public void onError(int id, int code, int subCode, String message)
									{
										if (dialog.isShowing())
											dialog.dismiss();

										showFacebookError(message);
									}
								});
					}

					@Override
					public void onError(int id, int code, int subCode, String message)
					{
						if (dialog.isShowing())
							dialog.dismiss();

						showFacebookError(message);
					}

					@Override
					public void onCanceled(int id)
					{
						if (dialog.isShowing())
							dialog.dismiss();
					}
				});
			}
			catch (Exception e)
			{
				// A login call that throws synchronously only dismisses the dialog and logs, with
				// no toast.
				if (dialog.isShowing())
					dialog.dismiss();

				Debug.log("Problem logging in", e);
			}
		}
	}

	private void showFacebookError(final String message)
	{
		// Social callbacks may arrive off the UI thread, so the toast is posted to it.
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				Toast.makeText(MainActivity.this, getString(R.string.shareError) + message, Toast.LENGTH_LONG).show();
			}
		});
	}

	private BillingListeners.PurchaseListener purchaseListener = new BillingListeners.PurchaseListener()
	{

		@Override
		public void onPurchase(int requestCode, PurchaseData purchaseData)
		{
			// A completed purchase reruns the full status check instead of trusting the purchase
			// data directly.
			checkStatus(true);
		}

		@Override
		public void onError(int requestCode, int errorCode, Throwable throwable)
		{
			Debug.log("ERROR checking purchases", throwable);
		}
	};

	private BillingListeners.GetPurchasesListener getPurchasesListener = new BillingListeners.GetPurchasesListener()
	{
		@Override
		public void onAvailable(int requestCode, List<PurchaseData> purchases, String continuationToken)
		{
			// A null list leaves Application.hideAds unchanged; a non-null list without a no-ads
			// product resets it to false.
			if (purchases != null)
			{
				boolean hideAds = false;
				for (PurchaseData purchase : purchases)
				{
					// Either lifetime product counts as a subscription, which the sticky
					// upgradeStatus then keeps for the rest of this instance.
					if (purchase.getProductId().equals("discount.managed.lifetime")
							|| purchase.getProductId().equals("campaign.3.99.lifetime"))
					{
						subscriptionStatusListener.onStatusAvailable(Subscription.Status.Subscribed);
					}
					else if (purchase.getProductId().equals("discount.managed.noads"))
					{
						hideAds = true;
						runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								adView.destroy();
								adContainer.setVisibility(View.GONE);
							}
						});
					}
				}

				Application.hideAds = hideAds;
			}
		}

		@Override
		public void onError(int requestCode, int errorCode, Throwable throwable)
		{
		}
	};

	/**
	 * Check for new pro user configs
	 */
	private void proStartup()
	{
		// Run this on a thread since it can take a long time to finish.
		new Thread()
		{
			@Override
			public void run()
			{
				// Check if it is time to check
				Date lastCheck = (Date)Settings.getInstance().get("lastProCheck", null);

				DateUtils.DateDifference diff = null;
				// With no stored date the directives are downloaded at once.
				if (lastCheck != null)
				{
					diff = DateUtils.getDateDifference(lastCheck, new Date());
				}

				// Check times
				if (lastCheck == null || diff.days >= 1)
				{
					try
					{
						// The date is stored before the download, so a failed download is not
						// retried until a day has passed; for example, after a check 23 hours ago
						// diff.days is 0, so only the stored directives are read.
						Settings.getInstance().put("lastProCheck", new Date());
					}
					catch (Exception ex)
					{
					}

					// Download the file
					JSONObject json = null;
					Debug.log("Pro checking for new directives");
					try
					{
						ByteArrayOutputStream out = new ByteArrayOutputStream();
						NetworkManager manager = new NetworkManager();
						manager.downloadToBuffer(new URL("http://www.vendor.example/BelteTro/directives/pro"), out, null);
						json = new JSONObject(out.toString());
					}
					catch (Exception e)
					{
						Debug.log("No pro directives: ", e);
					}

					// Only a successfully parsed response replaces the stored directives; a
					// failure keeps the previous copy.
					if (json != null)
					{
						try
						{
							Settings.getInstance().putString("proDirectives", json.toString());
						}
						catch (Exception ex)
						{
						}
					}
				}

				// Load the settings
				try
				{
					// The stored directives are read on every start, whether or not a download
					// happened this time.
					JSONObject json = new JSONObject(Settings.getInstance().getString("proDirectives", ""));

					if (json.optBoolean("forceAds", false))
					{
						// forceAds loads an ad and shows the container on the UI thread, whatever
						// the subscription status.
						runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								adView.loadAd(new AdRequest.Builder().build());
								adContainer.setVisibility(View.VISIBLE);
							}
						});
					}
				}
				catch (Exception ex)
				{
					Debug.log("Problem processing directives", ex);
				}
			}
		}.start();
	}
}
