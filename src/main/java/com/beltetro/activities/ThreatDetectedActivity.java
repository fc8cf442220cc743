/*
 * Shows an alert screen for one threat passed in the launching intent and lets the user remove it
 * or dismiss it. onCreate builds the layout, keeps the screen on, gets the engine and starts the
 * background pulse. onStart connects the engine, registers the listener, reads the threat and
 * fills the views by threat type through updateUI; onStop undoes the connection and registration.
 * The threat field set in onStart is what onClick later acts on, and removal failures reach the
 * user either from a caught exception in onClick or from the listener.
 */
package com.beltetro.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.beltetro.Application;
import com.beltetro.R;
import com.beltetro.Utils;
import com.quatelin.antivirus.engine.AntivirusEngine;
import com.quatelin.antivirus.engine.Threat;
import com.quatelin.antivirus.engine.listeners.EventListener;
import com.quatelin.io.inspector.FileInspector;
import com.quatelin.mobile.Device;
import com.quatelin.mobile.debug.Debug;
import com.google.android.gms.analytics.HitBuilders;

import java.io.Serializable;

public class ThreatDetectedActivity extends ActionBarActivity implements View.OnClickListener {
	/**
	 * Intent extra key under which callers must put a serializable Threat; without it onStart
	 * closes the screen.
	 */
	public static final String FIELD_THREAT = "threat";
	private Threat threat = null;
	private AntivirusEngine engine = null;
	/**
	 * Millisecond timings in Android's alternating wait/vibrate form: no delay, then three 200 ms
	 * buzzes separated by 100 ms pauses, 800 ms in all.
	 */
	private static final long[] VIBRATE_PATTERN = new long[] { 0, 200, 100, 200, 100, 200 };

	/**
	 * This listener logs removals and reports a threat that could not be removed. It neither
	 * closes nor refreshes this screen.
	 */
	private EventListener listener = new EventListener() {
		public void onEvent(Event event, Serializable object) {
			switch (event) {
			case ThreatRemoved:
				// Cases of Remove Threat
				if (object != null && object instanceof Threat) {
					Debug.log("THREAT REMOVED");
				}
				break;
			// Gives the same error notification that onClick shows when remove throws
			// synchronously.
			case ThreatNotRemoved:
				Utils.showNotification(ThreatDetectedActivity.this, getString(R.string.errorTitle), getString(R.string.errorDeletingBody), null, false);
				break;
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_threat_detected);
		getSupportActionBar().hide();
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// The engine is obtained once per creation, but it is connected and disconnected on every
		// start and stop.
		engine = AntivirusEngine.getInstance(this);

		View background = findViewById(R.id.threatBackground);
		background.startAnimation(AnimationUtils.loadAnimation(this, R.anim.threat_pulsate));

		findViewById(R.id.cancelButton).setOnClickListener(this);
		findViewById(R.id.uninstallButton).setOnClickListener(this);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Connection and listener registration are paired with onStop, so removal events are only
		// received while the screen is visible.
		engine.connect();
		engine.attachListener(listener);
		Application.getTracker().send(new HitBuilders.AppViewBuilder().build());

		Intent intent = getIntent();
		// With no threat there is nothing to show, so the screen finishes and updateUI is never
		// called with a null threat.
		if (intent == null || !intent.hasExtra(FIELD_THREAT)) {
			Debug.log("No attached intent or threat for ThreatDetectedActivity");
			finish();
		} else {
			// A repeat index of -1 plays the pattern once instead of looping.
			Device.makeVibrate(this, VIBRATE_PATTERN, -1);
			// The threat is read again on every start, so returning to the screen vibrates and
			// refreshes the views again.
			threat = (Threat) intent.getSerializableExtra(FIELD_THREAT);
			updateUI();
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		engine.disconnect();
		engine.removeListener(listener);
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.cancelButton:
			finish();
			break;
		case R.id.uninstallButton:
			// The screen is finished first, so it closes whatever removal does; later
			// notifications still use this activity as their context.
			finish();

			switch (threat.type) {
			case Application:
				// Removal is refused while a scan runs and the user is asked to wait instead.
				if (engine.scanInProgress()) {
					Utils.showNotification(this, getString(R.string.waitTitle), getString(R.string.waitBody), null, false);
				} else {
					// Track
					Application.getTracker().send(
							new HitBuilders.EventBuilder("button", "click")
									.setLabel("removeAppThreat").build());

					try {
						threat.remove(this);
					} catch (Exception e) {
						Utils.showNotification(this, getString(R.string.errorTitle), getString(R.string.errorDeletingBody), null, false);
					}
				}
				break;

			case File:
				if (engine.scanInProgress()) {
					Utils.showNotification(this, getString(R.string.waitTitle), getString(R.string.waitBody), null, false);
				} else {
					// Track
					Application.getTracker().send(
							new HitBuilders.EventBuilder("button", "click")
									.setLabel("removeFileThreat").build());
					try {
						threat.remove(this);
					} catch (Exception e) {
						Utils.showNotification(this, getString(R.string.errorTitle), getString(R.string.errorDeletingBody), null, false);
					}
				}
				break;

			// A website threat has nothing to remove: updateUI relabels this button as OK, so a
			// click only records the event and closes.
			case Website:
				// Track
				Application.getTracker().send(
						new HitBuilders.EventBuilder("button", "click")
								.setLabel("removeWebsiteThreat").build());
				break;
			}

			break;
		}
	}

	/**
	 * Picks icon, name and button texts from the threat type; the Application and File lookups are
	 * each guarded, so a failure is logged and leaves the layout's default in that view.
	 */
	private void updateUI() {
		switch (threat.type) {

		// Threat for Android Package
		case Application:

			// Load Threat Icon
			try {
				((ImageView) findViewById(R.id.threatLogo)).setImageDrawable(threat.getApplicationInfo(ThreatDetectedActivity.this).loadIcon(getPackageManager()));
			} catch (Exception e) {
				// Reached when the package's ApplicationInfo can't be resolved, for example if the
				// app is already gone.
				Debug.log("Problem loading icon", e);
			}

			// Set Name of Threat
			try {
				((TextView) findViewById(R.id.threatName)).setText(threat.getApplicationInfo(ThreatDetectedActivity.this).loadLabel(getPackageManager()));
			} catch (Exception e) {
				Debug.log("Problem loading label", e);
			}

			break;

		// Threat for File
		case File:

			// UnInstall Button Replace to Delete
			((Button) findViewById(R.id.uninstallButton)).setText(R.string.delete);

			// Check for Icon based on File Type
			try {
				// Zip and jar archives get the archive icon; anything else, or a failed check,
				// keeps the plain file icon or the default.
				if (FileInspector.isZipFile(threat.getFile()) || FileInspector.isJarFile(threat.getFile())) {
					((ImageView) findViewById(R.id.threatLogo)).setImageResource(R.drawable.zip_file_threat);
				} else {
					((ImageView) findViewById(R.id.threatLogo)).setImageResource(R.drawable.file_threat);
				}
			} catch (Exception e) {
				Debug.log("Problem loading icon", e);
			}

			// Set File Name
			try {
				((TextView) findViewById(R.id.threatName)).setText(getString(R.string.file) + ": " + threat.getFile().getName());
			} catch (Exception e) {
				Debug.log("Problem setting threat name from file", e);
			}

			break;
		// The website case is unguarded and hides cancel, leaving one OK button that closes the
		// screen.
		case Website:
			((Button) findViewById(R.id.uninstallButton)).setText(R.string.ok);
			((Button) findViewById(R.id.cancelButton)).setVisibility(View.GONE);

			((TextView) findViewById(R.id.titleText)).setText(R.string.webThreatPopupTitle);
			((TextView) findViewById(R.id.bodyText)).setText(R.string.webThreatPopupBody);

			((ImageView) findViewById(R.id.threatLogo)).setImageResource(R.drawable.web_threat);
			((TextView) findViewById(R.id.threatName)).setText(threat.getUrl().getHost());
			break;
		}
	}
}
