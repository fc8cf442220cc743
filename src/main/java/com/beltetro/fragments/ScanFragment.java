/*
 * Shows the antivirus engine's scan state and lets the user start or cancel a scan and remove
 * threats. onStart takes the engine from Application, registers a configuration listener and draws
 * engine.scanStatus. Engine events reach onEvent, which toggles sections and calls
 * updateScanResults; that method drives updateDeviceStatus and addThreat. Clicks from the progress
 * bar, the remove-all button, the update section, threat rows and confirmation dialogs all go
 * through onClick, where dialogs are told apart by numeric ids. The view fields stay null until
 * onCreateView looks them up.
 */
package com.beltetro.fragments;

import android.Manifest;
import android.animation.Animator;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.beltetro.Application;
import com.beltetro.R;
import com.beltetro.Utils;
import com.beltetro.activities.MainActivity;
import com.quatelin.antivirus.engine.AntivirusEngine;
import com.quatelin.antivirus.engine.ConfigurationListener;
import com.quatelin.antivirus.engine.ScanStatus;
import com.quatelin.antivirus.engine.Threat;
import com.quatelin.antivirus.engine.listeners.EventListener;
import com.quatelin.io.inspector.FileInspector;
import com.quatelin.mobile.billing.Subscription;
import com.quatelin.mobile.debug.Debug;
import com.quatelin.mobile.gui.dialogs.CustomDialog;
import com.quatelin.mobile.gui.views.CircularProgressBar;
import com.quatelin.mobile.support.permissions.Permissions;
import com.quatelin.utils.DateUtils;
import com.google.android.gms.analytics.HitBuilders;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ScanFragment extends Fragment implements View.OnClickListener, BaseFragment
{
	private View parent = null;
	private Subscription.Status status = Subscription.Status.Unsubscribed;
	private Button scanButton = null;
	private TextView lastScan = null, appsScanned = null, filesScanned = null, threatsDetected = null;
	private CircularProgressBar scanProgress = null;
	private ScrollView threatSection = null;
	private LinearLayout threatList = null;
	private View scanContainer = null, topStrut = null, bottomStrut = null, updateSection = null;
	private ScanStatus.Status currentStatus = ScanStatus.Status.WARNING;
	/**
	 * Set when a threat row is clicked and read when the positive button of dialog 2452 or 4222 is
	 * pressed, so it bridges the click and the confirmation.
	 */
	private Threat currentThreatToDelete = null;
	/**
	 * Kept apart from the view so that onCreateView can restore the update section after an update
	 * event arrived while no view existed.
	 */
	private boolean updateAvailable = false;
	private AntivirusEngine engine = null;
	private int bannerWidth = -1;

	@Override
	public void onStart()
	{
		super.onStart();

		// The engine is fetched again on every start; onStop and all other handlers use this
		// field.
		engine = Application.getAntivirusEngine();
		engine.attachConfigurationListener(configListener);
		// Draws the engine's current status at once, before any event arrives.
		updateScanResults(engine.scanStatus);
		updateDeepScanStatus();
		
		animateOn();
		// When a scan is already running, startScan clears the rows and calls engine.startScan
		// again; the rows are then refilled by later updates.
		if (engine.scanInProgress())
		{
			Debug.log("Starting with scan in progress");
			startScan();
		}
		else
		{
			Debug.log("Starting with no scan in progress");
			// scanComplete only resets the progress ring to 0.
			scanComplete();
		}
	}

	@Override
	public void onStop()
	{
		super.onStop();

		// Pairs with the attach in onStart, so configuration changes are only handled while the
		// fragment is started.
		engine.removeConfigurationListener(configListener);
	}

	private ConfigurationListener configListener = new ConfigurationListener() 
	{	
		@Override
		public void onConfigurationChanged(AntivirusEngine.ConfigurationSetting setting) 
		{
			// Only the deep-scan setting is acted on; every other setting change is ignored.
			if (setting.key == AntivirusEngine.Configuration.DEEP_SCAN_APPS)
			{
				updateDeepScanStatus();
			}		
		}
	};
	
	@Override
	public String getTitle() 
	{
		return Application.getContext().getResources().getString(R.string.main);
	}

	@Override
	public void onShown() { }

	@Override
	public void onHidden() { }

	@Override
	public void onScrolled() { }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		parent = inflater.inflate(R.layout.fragment_scan, container, false);

		lastScan = (TextView) parent.findViewById(R.id.lastScan);
		appsScanned = (TextView) parent.findViewById(R.id.appsScanned);
		filesScanned = (TextView) parent.findViewById(R.id.filesScanned);
		threatsDetected = (TextView) parent.findViewById(R.id.threatsDetected);

		scanProgress = (CircularProgressBar) parent.findViewById(R.id.progressBar);

		threatSection = (ScrollView) parent.findViewById(R.id.threatSection);
		threatList = (LinearLayout) parent.findViewById(R.id.threatList);

		scanContainer = parent.findViewById(R.id.scanContainer);
		topStrut = parent.findViewById(R.id.topStrut);
		bottomStrut = parent.findViewById(R.id.bottomStrut);
		updateSection = parent.findViewById(R.id.updateAvailableSection);

		// The progress ring also serves as the start and cancel button.
		parent.findViewById(R.id.progressBar).setOnClickListener(this);
		parent.findViewById(R.id.removeAll).setOnClickListener(this);
		updateSection.setOnClickListener(this);

		// Uses the saved flag because the update event may have come before this view existed.
		updateSection.setVisibility(updateAvailable ? View.VISIBLE : View.GONE);
 
		return parent;
	}

	@Override
	public void onClick(View v) 
	{
		// Confirmation dialogs pass this fragment as their listener, so their positive button also
		// arrives here as R.id.positiveButton.
		switch (v.getId())
		{
			case R.id.removeAll:
				// Removal is refused while a scan runs; the user only sees a wait notice.
				if (engine.scanInProgress())
				{
					Utils.showNotification(getActivity(), getString(R.string.waitTitle), getString(R.string.waitBody), null, false);
				}
				else
				{
					// Log to GA
					Application.getTracker().send(new HitBuilders.EventBuilder("button", "click").setLabel("removeAllThreats").build());

					// 84517 marks the remove-all dialog; the positive-button branch below reads it
					// back through CustomDialog.getId().
					Utils.showConfirmNotification(getActivity(), 84517, getString(R.string.removeAllThreatsTitle), getString(R.string.removeAllThreatsBody), getString(R.string.no), getString(R.string.yes), null, this, false);
				}
				break;

			case R.id.positiveButton:

				// The id of the open dialog picks the action; an id not listed here does nothing.
				switch (CustomDialog.getId()) {
					case 84517:
						CustomDialog.instance.finish();

						// Any exception from the engine becomes an error notice; the threat rows
						// are not changed here.
						try {
							engine.removeAllThreats(getActivity());
						} catch (Exception e) {
							Utils.showNotification(getActivity(), getString(R.string.errorTitle), getString(R.string.errorDeletingBody), null, false);
						}

						break;

					// Both single-threat dialogs, uninstall (2452) and delete file (4222), remove
					// the threat saved in currentThreatToDelete.
					case 2452:
					case 4222:
						CustomDialog.instance.finish();

						try {
							currentThreatToDelete.remove(getActivity());
						} catch (Exception e) {
							Utils.showNotification(getActivity(), getString(R.string.errorTitle), getString(R.string.errorDeletingBody), null, false);
						}

						break;

					// 25966 is the cancel-scan dialog opened from the progress ring.
					case 25966:
						CustomDialog.instance.finish();
						stopScan();

						break;
				}

				break;

			case R.id.updateAvailableSection:
				((MainActivity) getActivity()).showSettings();
				break;

			case R.id.progressBar:
				if (engine.scanInProgress())
				{
					Utils.showConfirmNotification(getActivity(), 25966, getString(R.string.cancelScanTitle), getString(R.string.cancelScanBody), getString(R.string.no), getString(R.string.yes), null, this, false);
				}
				else
				{

					// Above API 22, storage read permission is needed only when a file scan
					// setting is on. If checkAndRequestPermission returns false, the scan waits
					// for onRequestPermissionsResult with request code 2.
					if(Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1){
						if(engine.isEnabled(AntivirusEngine.Configuration.SCAN_FILES)
								|| engine.isEnabled(AntivirusEngine.Configuration.SCAN_ZIP_FILES)
								|| engine.isEnabled(AntivirusEngine.Configuration.SCAN_NEW_FILES)){

							if(Permissions.checkAndRequestPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE, 2))
								startScan();
						} else{
							startScan();
						}
					}else {
						startScan();
					}


				}

				break;

			// 194825 is the id that addThreat gives every threat row; the row's tag holds its
			// Threat.
			case 194825:
				if (v.getTag() != null)
				{
					if (engine.scanInProgress())
					{
						Utils.showNotification(getActivity(), getString(R.string.waitTitle), getString(R.string.waitBody), null, false);
					}
					else
					{
						Threat t = (Threat) v.getTag();
						// Saved for the positive button.
						currentThreatToDelete = t;

						switch (t.type)
						{
							case Application:
								// Log to GA
								Application.getTracker().send(new HitBuilders.EventBuilder("button", "click").setLabel("removeAppThreat").build());
								// The app's label from the package manager is appended to the
								// dialog body.
								Utils.showConfirmNotification(getActivity(), 2452, getString(R.string.uninstallTitle), getString(R.string.uninstallBody) + t.getApplicationInfo(getActivity()).loadLabel(getActivity().getPackageManager()), getString(R.string.txtCancel), getString(R.string.txtUninstall), null, this, false);
								break;

							case File:
								// Log to GA
								Application.getTracker().send(new HitBuilders.EventBuilder("button", "click").setLabel("removeFileThreat").build());
								// Only the file name, not its path, is appended to the body.
								Utils.showConfirmNotification(getActivity(), 4222, getString(R.string.deleteFileTitle), getString(R.string.deleteFileBody) + t.getFile().getName(), getString(R.string.txtCancel), getString(R.string.delete),null, this, false);
								break;
						}
					}
				}

				break;
		}
	}

	@Override
	public void onStatusAvailable(Subscription.Status status)
	{
		this.status = status;
	}

	@Override
	public void onEvent(EventListener.Event event, Serializable data)
	{
		switch (event)
		{
			// No break: the status box is first reset to WARNING through the null argument, then
			// the ScanPreparing steps also run.
			case ScanStarted:
				updateDeviceStatus(null);
			case ScanPreparing:
				parent.findViewById(R.id.deviceStatus).setVisibility(View.GONE);
				parent.findViewById(R.id.filesScannedContainer).setVisibility(View.GONE);
				parent.findViewById(R.id.appsScannedContainer).setVisibility(View.VISIBLE);
				updateScanResults(engine.scanStatus);
				break;

			// Cancel and completion are handled the same way.
			case ScanCanceled:
			case ScanComplete:
				parent.findViewById(R.id.deviceStatus).setVisibility(View.VISIBLE);
				parent.findViewById(R.id.appsScannedContainer).setVisibility(View.GONE);
				parent.findViewById(R.id.filesScannedContainer).setVisibility(View.GONE);
				// stopScan logs a cancel event and calls engine.stopScan even after a normal
				// completion; any exception it raises is swallowed.
				stopScan();
				updateScanResults(engine.scanStatus);
				scanComplete();
				// Runs after the scan ends because updateDeepScanStatus does nothing while a scan
				// is in progress.
				updateDeepScanStatus();
				break;

			case ScanningFiles:
				parent.findViewById(R.id.deviceStatus).setVisibility(View.GONE);
				parent.findViewById(R.id.appsScannedContainer).setVisibility(View.GONE);
				parent.findViewById(R.id.filesScannedContainer).setVisibility(View.VISIBLE);
				break;

			case ScanUpdate:
				updateScanResults(engine.scanStatus);
				break;

			case ThreatRemoved:
				// Other payloads are ignored, and a threat with no matching row still refreshes
				// the counts through threatRemoved.
				if (data instanceof Threat)
				{
					// The engine only passes the threat, so the row removed is the one whose tag
					// is that threat.
					threatRemoved(threatList.findViewWithTag(data), (Threat) data);
				}

				break;

			case ThreatNotRemoved:
				Utils.showNotification(getActivity(), getString(R.string.errorTitle), getString(R.string.errorDeletingBody), null, false);
				break;

			// The flag is set at once, while the visibility change is posted so it runs on the UI
			// thread.
			case DatabaseUpdateAvailable:
				updateAvailable = true;
				updateSection.post(new Runnable()
				{
					@Override
					public void run()
					{
						updateSection.setVisibility(View.VISIBLE);
					}
				});

				break;
			case NoDatabaseUpdateAvailable:
				updateAvailable = false;
				updateSection.post(new Runnable()
				{
					@Override
					public void run()
					{
						updateSection.setVisibility(View.GONE);
					}
				});
				break;

		}
	}

	private void animateOn()
	{
	}

	private Animation getSectionAnimationOn(long delay)
	{
		Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.section_on);
		anim.setStartOffset(delay);

		return anim;
	}

	private void updateDeepScanStatus()
	{
		if (!engine.scanInProgress() && getActivity() != null)
		{
			final boolean deepScanEnabled = engine.isEnabled(AntivirusEngine.Configuration.DEEP_SCAN_APPS);

			// The change is posted to the UI thread because this also runs from the configuration
			// listener; while a scan runs, or while the fragment is not attached, the label is left
			// as is.
			getActivity().runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					((TextView) parent.findViewById(R.id.deepScanLabel)).setVisibility(deepScanEnabled ? View.VISIBLE : View.GONE);
				}
			});
		}
	}


	/**
	 * Exceptions from the engine are dropped, so a cancel that fails leaves no trace in the UI.
	 */
	private void stopScan()
	{
		// Log to GA
		Application.getTracker().send(new HitBuilders.EventBuilder("button", "click").setLabel("cancelScan").build());

		try
		{
			engine.stopScan();
		}
		catch (Exception e)
		{
		}
	}

	private void startScan()
	{
		// Log to GA
		Application.getTracker().send(new HitBuilders.EventBuilder("button", "click").setLabel("startScan").build());

		// Rows are cleared first so that updateScanResults rebuilds the list from index 0.
		clearThreats();
		engine.startScan();
	}

	private void updateScanResults(ScanStatus scanStatus)
	{
		if (getActivity() != null)
		{
			// With nothing available the label shows "-" rather than "0 / 0"; otherwise it reads,
			// for example, "12 / 40".
			if (scanStatus.applicationsAvailable == 0)
			{
				appsScanned.setText("-");
			}
			else
			{
				appsScanned.setText(scanStatus.applicationsScanned + " / " + scanStatus.applicationsAvailable);
			}

			if (scanStatus.filesAvailable == 0)
			{
				filesScanned.setText("-");
			}
			else
			{
				filesScanned.setText(scanStatus.filesScanned + " / " + scanStatus.filesAvailable);
			}

			// One threat gives "1 " plus threatFound, three give "3 " plus threatsFound, and zero
			// leaves the old text as it is.
			if (scanStatus.threatsFound.size() == 1)
			{
				threatsDetected.setText(scanStatus.threatsFound.size() + " " + getString(R.string.threatFound));
			}
			else if (scanStatus.threatsFound.size() > 1)
			{
				threatsDetected.setText(scanStatus.threatsFound.size() + " " + getString(R.string.threatsFound));
			}

			// During a scan the status box is only redrawn when the threat count differs from the
			// row count. With 3 threats and 3 rows it is skipped; once the scan ends it is always
			// redrawn.
			if ((scanStatus.scanInProgress() && scanStatus.threatsFound.size() != threatList.getChildCount()) || !scanStatus.scanInProgress())
			{
				updateDeviceStatus(scanStatus);
			}

			// Rows are added by index into threatsFound, so a list with more rows than threats is
			// rebuilt from empty. With 2 rows and 5 threats, threats 2, 3 and 4 are appended. A
			// threat that is gone fills the rows through threatRemoved, so the loop stops once the
			// rows no longer follow i.
			if (threatList.getChildCount() > scanStatus.threatsFound.size())
			{
				clearThreats();
			}

			if (threatList.getChildCount() != scanStatus.threatsFound.size())
			{
				for (int i = threatList.getChildCount(); i < scanStatus.threatsFound.size() && threatList.getChildCount() == i; i++)
				{
					addThreat(scanStatus.threatsFound.get(i));
				}
			}

			scanProgress.setMax(1);
			scanProgress.setProgress(scanStatus.getTotalScanPercent());
		}
	}

	private void updateDeviceStatus(ScanStatus scanStatus)
	{
		// Events can arrive while the fragment is not attached, and the views need the activity.
		if (getActivity() == null)
			return;

		// The status text is looked up through the activity, not through parent.
		final TextView statusText = (TextView) getActivity().findViewById(R.id.deviceStatus);
		// A null status counts as WARNING; the ScanStarted event passes null to show "scan
		// required".
		ScanStatus.Status status = scanStatus == null ? ScanStatus.Status.WARNING : scanStatus.getStatus();

		switch (status)
		{
			case GOOD:
				topStrut.setVisibility(View.VISIBLE);
				bottomStrut.setVisibility(View.VISIBLE);
				threatSection.setVisibility(View.GONE);

				// Setting the repeat count to 0 keeps an earlier threat pulse from repeating once
				// the box is no longer red.
				if(scanContainer.getAnimation() != null)
					scanContainer.getAnimation().setRepeatCount(0);
				fadeStatusBoxColor(getResources().getColor(R.color.statusGreen), null);

				statusText.setText(R.string.deviceProtected);
				break;

			case BAD:
				topStrut.setVisibility(View.GONE);
				bottomStrut.setVisibility(View.GONE);
				threatSection.setVisibility(View.VISIBLE);
				statusText.setText(R.string.deviceThreatsFound);
				
				// Before Honeycomb the color changes at once, so the pulse starts right away.
				// Later versions start it from the fade listener, after the 2000 ms fade ends.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
				{
					fadeStatusBoxColor(getResources().getColor(R.color.statusRed), null);
					scanContainer.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.threat_pulsate));
				}
				else
				{
					fadeStatusBoxColor(getResources().getColor(R.color.statusRed), new Animator.AnimatorListener()

					{
						@Override
						public void onAnimationCancel(Animator animation)
						{
						}

						@Override
						public void onAnimationEnd(Animator animation)
						{
							// The fragment may have lost its activity by the time the fade ends,
							// so any failure to load the pulse is ignored.
							try
							{
								scanContainer.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.threat_pulsate));
							}
							catch (Exception e)
							{
							}
						}

						@Override
						public void onAnimationRepeat(Animator animation)
						{
						}

						@Override
						public void onAnimationStart(Animator animation)
						{
						}
					});
				}
				break;

			case WARNING:
				topStrut.setVisibility(View.VISIBLE);
				bottomStrut.setVisibility(View.VISIBLE);
				threatSection.setVisibility(View.GONE);

				if(scanContainer.getAnimation() != null)
					scanContainer.getAnimation().setRepeatCount(0);
				fadeStatusBoxColor(getResources().getColor(R.color.statusBlue), null);

				statusText.setText(R.string.deviceScanRequired);
				break;
		}

		// Last-scan label: "in progress" while scanning; a time such as "3:07 PM" for a scan that
		// ended today; "yesterday" for a one-day gap; "N days ago" otherwise; and "never" when
		// there is no end time.
		if (scanStatus != null && scanStatus.scanInProgress())
		{
			lastScan.setText(R.string.inProgress);
		}
		else if (scanStatus != null && scanStatus.endTime != null)
		{
			DateUtils.DateDifference diff = DateUtils.getDateDifference(scanStatus.endTime, new Date());
			if (diff.days == 0)
			{
				// The format uses the device's default locale for the AM/PM marker.
				SimpleDateFormat format = new SimpleDateFormat("h:mm a");
				lastScan.setText(format.format(scanStatus.endTime));
			}
			else if (diff.days == 1)
			{
				lastScan.setText(R.string.yesterday);
			}
			else
			{
				lastScan.setText(diff.days + " " + getString(R.string.daysAgo));
			}
		}
		else
		{
			lastScan.setText(R.string.never);
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void fadeStatusBoxColor(int color, Animator.AnimatorListener listener)
	{
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
		{
			scanContainer.setBackgroundColor(color);
		}
		else
		{
			// The container's background must be a ColorDrawable, or this cast throws.
			int currentColor = ((ColorDrawable) scanContainer.getBackground()).getColor();

			// If the box already has the target color, nothing animates and the listener is never
			// called. A BAD status that is already red does not restart the pulse this way.
			if (currentColor != color)
			{
				// ArgbEvaluator blends each color channel separately across the fade.
				ObjectAnimator colorFade = ObjectAnimator.ofObject(scanContainer, "backgroundColor", new ArgbEvaluator(), currentColor, color);

				if (listener != null)
				{
					colorFade.addListener(listener);
				}

				colorFade.setDuration(2000);
				colorFade.start();
			}
		}
	}

	/**
	 * view is null when addThreat finds that a threat is gone and no row was ever added for it.
	 */
	protected synchronized void threatRemoved(View view, Threat threat)
	{
		if (view != null)
			threatList.removeView(view);

		ScanStatus status = engine.scanStatus;

		// Redraws counts and rows from the engine's list, which already lacks the removed threat.
		updateScanResults(status);

		// No threats hides the whole list, and a single threat hides remove-all. With 2 or more,
		// the button is left as it is.
		if (status.threatsFound.size() == 0)
		{
			getActivity().findViewById(R.id.threatListContainer).setVisibility(View.GONE);
		}
		else if (status.threatsFound.size() < 2)
		{
			parent.findViewById(R.id.removeAll).setVisibility(View.GONE);
		}
	}

	private void addThreat(Threat threat)
	{
		// Inflating with a null root drops the layout params from the XML. The first row gets
		// addView's defaults, and later rows get the explicit params set below.
		View v = getActivity().getLayoutInflater().inflate(R.layout.threat, null);
		// Id that onClick uses to recognise threat rows
		v.setId(194825);
		v.setOnClickListener(this);
		v.setTag(threat);

		if (threat.type == Threat.Type.Application)
		{
			if (threat.stillExists(getActivity()))
			{
				try
				{
					((ImageView) v.findViewById(R.id.appIcon)).setImageDrawable(threat.getApplicationInfo(getActivity()).loadIcon(getActivity().getPackageManager()));
				}
				catch (Exception e)
				{
				}

				try
				{
					((TextView) v.findViewById(R.id.appName)).setText(threat.getApplicationInfo(getActivity()).loadLabel(getActivity().getPackageManager()));
				}
				catch (Exception e)
				{
				}
			}
			else
			{
				// A threat that no longer exists is dropped from the engine's list and never
				// shown. threatRemoved then redraws from the shorter list, which is why the
				// caller's loop checks that the row count still equals i.
				engine.scanStatus.threatsFound.remove(threat);
				threatRemoved(null, threat);
				return;
			}
		}
		else
		{
			if (!threat.stillExists(getActivity()))
			{
				engine.scanStatus.threatsFound.remove(threat);
				threatRemoved(null, threat);
				return;
			}

			// Zip and jar files get their own icon; other files get the plain file icon.
			if (FileInspector.isZipFile(threat.getFile()) || FileInspector.isJarFile(threat.getFile()))
			{
				((ImageView) v.findViewById(R.id.appIcon)).setImageResource(R.drawable.zip_file_threat);
			}
			else
			{
				((ImageView) v.findViewById(R.id.appIcon)).setImageResource(R.drawable.file_threat);
			}

			((TextView) v.findViewById(R.id.appName)).setText(threat.getFile().getName());
		}

		View viewContainer = getActivity().findViewById(R.id.threatListContainer); 

		// The container is hidden by clearThreats and by threatRemoved, and shown again here once
		// a row exists.
		if (viewContainer.getVisibility() != View.VISIBLE)
		{
			viewContainer.setVisibility(View.VISIBLE);
		}

		// Remove-all appears only once a second row is added, and each row after the first gets a
		// half-margin gap above it.
		if (threatList.getChildCount() > 0)
		{
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			params.topMargin = (int) getResources().getDimension(R.dimen.halfMargin);

			v.setLayoutParams(params);
			parent.findViewById(R.id.removeAll).setVisibility(View.VISIBLE);
		}
		else
		{
			parent.findViewById(R.id.removeAll).setVisibility(View.GONE);
		}

		threatList.addView(v);
	}

	private void clearThreats()
	{
		threatList.removeAllViews();
		// The container stays hidden until addThreat adds a row.
		getActivity().findViewById(R.id.threatListContainer).setVisibility(View.GONE);
	}

	private void scanComplete()
	{
		// Clears the ring between scans; updateScanResults sets it again from the engine's
		// progress.
		scanProgress.setProgress(0);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			// Request code 2 is the storage request made from onClick. The scan that was waiting
			// on it starts here unless one is already running.
			case 2: {
				if (!engine.scanInProgress())
					startScan();
			}
		}
	}

}
