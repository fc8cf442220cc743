/*
 * Builds the settings screen: it loads scan options from the antivirus engine and persisted
 * Settings into check boxes and a frequency combo box, and writes each user change back to the
 * same place. Database and subscription news arrives through onStatusAvailable and onEvent, and
 * the two volatile flags let those callbacks run refreshStatus only once both a subscription
 * status and an update check have been seen. refreshStatus recomputes daysToUpgrade and posts
 * every label change through runOnUiThread. Confirmation dialogs send their positive button back
 * to onClick, where CustomDialog's id picks the action.
 */
package com.beltetro.fragments;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.beltetro.Application;
import com.beltetro.Constants;
import com.beltetro.R;
import com.beltetro.Utils;
import com.beltetro.activities.MainActivity;
import com.beltetro.activities.UpgradeActivity;
import com.quatelin.antivirus.engine.AntivirusEngine;
import com.quatelin.antivirus.engine.AntivirusEngine.Configuration;
import com.quatelin.antivirus.engine.AntivirusEngine.ConfigurationSet;
import com.quatelin.antivirus.engine.AntivirusEngine.ConfigurationSetting;
import com.quatelin.antivirus.engine.ThreatDatabaseDetails;
import com.quatelin.antivirus.engine.listeners.EventListener;
import com.quatelin.date.Reoccurrence;
import com.quatelin.mobile.application.AndroidApplicationInspector;
import com.quatelin.mobile.billing.Subscription;
import com.quatelin.mobile.config.Settings;
import com.quatelin.mobile.debug.Debug;
import com.quatelin.mobile.gui.dialogs.CustomDialog;
import com.quatelin.mobile.gui.views.ComboBox;
import com.quatelin.mobile.support.permissions.Permissions;
import com.quatelin.utils.DateUtils;
import com.google.android.gms.analytics.HitBuilders;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class SettingsFragment extends Fragment implements CompoundButton.OnCheckedChangeListener, View.OnClickListener, BaseFragment{
	
	/**
	 * Root view from onCreateView; onStart and the runnable in refreshStatus find child views
	 * through it, so both need onCreateView to have run first.
	 */
	private View parent = null;
	private ComboBox autoScan = null;
	/**
	 * Set only by onStatusAvailable; when true, refreshStatus forces daysToUpgrade to 0 and hides
	 * the upgrade text.
	 */
	private boolean isSubscribed = false;
	
	/**
	 * Each flag is set to true once and never cleared here; volatile makes a write made in one
	 * callback visible to a callback running on another thread.
	 */
	private volatile boolean updateChecked = false;
	private volatile boolean statusChecked = false;
	/**
	 * -1 until the first refreshStatus. Zero or below means the update can be installed now,
	 * Integer.MAX_VALUE means there is no update, and a positive value is the number of days still
	 * to wait. onClick treats -1 as available.
	 */
	private int daysToUpgrade = -1;
	/**
	 * 12-hour clock with AM/PM, used only when the next scan falls later today.
	 */
	private SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm a");
	private AntivirusEngine engine = null;
	/**
	 * onEvent stores these, but refreshStatus overwrites both from the engine's own getters.
	 */
	private ThreatDatabaseDetails currentDB = null;
	private ThreatDatabaseDetails updateDB = null;
	
	/**
	 * Kept as fields so onRequestPermissionsResult can set all three file options together.
	 */
	private CheckBox chkScanFiles = null;
	private CheckBox chkScanZips = null;
	private CheckBox chkScanNewFiles = null;
	private CheckBox chkWebsiteMonitor = null;
	
	/**
	 * Request code that onActivityResult matches for the upgrade activity.
	 */
	private static final int PURCHASE_REQUEST = 36;
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		parent = inflater.inflate(R.layout.fragment_settings, container, false);		
		
		engine = Application.getAntivirusEngine();
		
		autoScan = (ComboBox)parent.findViewById(R.id.frequency);
		autoScan.setSelected(Settings.getInstance().getInt("frequencyIndex", 0));  // select current index
		autoScan.setOnItemSelectedListener(frequencyListener);
		
		// Each box is checked before its listener is attached, because setChecked on a box that
		// already has a listener fires onCheckedChanged, which would log an event and write the
		// value straight back to the engine.
		CheckBox chkDeepScan = (CheckBox)parent.findViewById(R.id.deepScan);
		chkDeepScan.setChecked(engine.isEnabled(Configuration.DEEP_SCAN_APPS));
		chkDeepScan.setOnCheckedChangeListener(this);
		
		chkScanFiles = (CheckBox)parent.findViewById(R.id.scanFiles);
		// Above LOLLIPOP_MR1, storage access is a runtime permission, so the box shows checked
		// only when the engine flag is on and read-storage permission is held. A flag that is on
		// without the permission shows as unchecked.
		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
			chkScanFiles.setChecked(engine.isEnabled(Configuration.SCAN_FILES) && Permissions.hasPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE));
		}else {
			chkScanFiles.setChecked(engine.isEnabled(Configuration.SCAN_FILES));
		}
		chkScanFiles.setOnCheckedChangeListener(this);
		
		chkScanZips = (CheckBox)parent.findViewById(R.id.scanZipFiles);	
		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
			chkScanZips.setChecked(engine.isEnabled(Configuration.SCAN_ZIP_FILES) && Permissions.hasPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE));
		}else {
			chkScanZips.setChecked(engine.isEnabled(Configuration.SCAN_ZIP_FILES));
		}
		chkScanZips.setOnCheckedChangeListener(this);
		
		CheckBox chkScanNewInstalls = (CheckBox)parent.findViewById(R.id.scanNewInstalls);
		chkScanNewInstalls.setChecked(engine.isEnabled(Configuration.SCAN_NEW_APPS));
		chkScanNewInstalls.setOnCheckedChangeListener(this);
		
		chkScanNewFiles = (CheckBox)parent.findViewById(R.id.scanNewFiles);
		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
			chkScanNewFiles.setChecked(engine.isEnabled(Configuration.SCAN_NEW_FILES) && Permissions.hasPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE));
		}else {
			chkScanNewFiles.setChecked(engine.isEnabled(Configuration.SCAN_NEW_FILES));
		}
		chkScanNewFiles.setOnCheckedChangeListener(this);
		
		chkWebsiteMonitor = (CheckBox)parent.findViewById(R.id.monitorWebsites);
		// On those levels the website monitor always shows unchecked, whatever the engine flag
		// says.
		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) { 
			chkWebsiteMonitor.setChecked(false);
		}else {
			chkWebsiteMonitor.setChecked(engine.isEnabled(Configuration.SAFE_BROWSING));
		}
		chkWebsiteMonitor.setOnCheckedChangeListener(this);
		
		CheckBox chkVoiceNotifications = (CheckBox)parent.findViewById(R.id.voiceNotifications);
		// Voice notifications and the threat popup default to on when no value has been stored.
		chkVoiceNotifications.setChecked(Settings.getInstance().getBoolean("ttsEnabled", true));	
		chkVoiceNotifications.setOnCheckedChangeListener(this);
		
		CheckBox chkThreatPopup = (CheckBox)parent.findViewById(R.id.threatDetectedPopup);
		chkThreatPopup.setChecked(Settings.getInstance().getBoolean("threatPopup", true));	
		chkThreatPopup.setOnCheckedChangeListener(this);
		
		((Button)parent.findViewById(R.id.testVirus)).setOnClickListener(this);
		((Button)parent.findViewById(R.id.databaseUpdate)).setOnClickListener(this);
		
		return parent;
	}
	
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);		
	}
	
	public void onStart(){
		super.onStart();
		
		// Unlike the callbacks, onStart refreshes unconditionally, so the labels are filled each
		// time the fragment starts.
		refreshStatus();

		// The card's texts follow the same installed check that onClick uses for the testVirus
		// button.
		if(AndroidApplicationInspector.isPackageInstalled("com.beltetro.testvirus", getActivity())){
			((TextView)parent.findViewById(R.id.testVirusBody)).setText(R.string.runTest);
			((Button)parent.findViewById(R.id.testVirus)).setText(R.string.run);
		}else{
			((TextView)parent.findViewById(R.id.testVirusBody)).setText(R.string.installTest);
			((Button)parent.findViewById(R.id.testVirus)).setText(R.string.install);
		}
	}

	public String getTitle(){
		// Reads through the application context rather than getActivity(), so the title does not
		// depend on the fragment being attached.
		return Application.getContext().getResources().getString(R.string.settings);
	}
	
	public void onShown(){}
	
	public void onHidden(){}

	@Override
	public void onScrolled() {
		// The null check covers calls made before onCreateView has created the combo box.
		if(autoScan != null){
			autoScan.hideDropdown();
		}		
	}

	/**
	 * Each branch logs an analytics event labelled "true" or "false", then updates the engine or
	 * Settings. The method also runs for programmatic setChecked calls on these boxes whenever the
	 * state actually changes.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		switch(buttonView.getId()){
			case R.id.deepScan:
				Application.getTracker().send(new HitBuilders.EventBuilder("check", "deepScan").setLabel(Boolean.toString(isChecked)).build());
				if(isChecked){
					engine.enable(Configuration.DEEP_SCAN_APPS);
				}else{
					engine.disable(Configuration.DEEP_SCAN_APPS);
				}
				break;
			case R.id.scanFiles:
				Application.getTracker().send(new HitBuilders.EventBuilder("check", "scanFiles").setLabel(Boolean.toString(isChecked)).build());
				if(isChecked){
					engine.enable(Configuration.SCAN_FILES);
					// The engine flag is turned on before the permission outcome is known. A
					// denial reported to onRequestPermissionsResult turns all three file options
					// off again.
					Permissions.checkAndRequestPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE, 1);
				}else{
					engine.disable(Configuration.SCAN_FILES);
				}
				break;
			case R.id.scanZipFiles:
				Application.getTracker().send(new HitBuilders.EventBuilder("check", "scanZipFiles").setLabel(Boolean.toString(isChecked)).build());
				if(isChecked){
					engine.enable(Configuration.SCAN_ZIP_FILES);
					Permissions.checkAndRequestPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE, 1);
				}else{
					engine.disable(Configuration.SCAN_ZIP_FILES);
				}
				break;
			case R.id.scanNewInstalls:
				Application.getTracker().send(new HitBuilders.EventBuilder("check", "scanNewInstalls").setLabel(Boolean.toString(isChecked)).build());
				if(isChecked){
					engine.enable(Configuration.SCAN_NEW_APPS);
				}else{
					engine.disable(Configuration.SCAN_NEW_APPS);
				}
				break;
			case R.id.scanNewFiles:
				Application.getTracker().send(new HitBuilders.EventBuilder("check", "scanNewFiles").setLabel(Boolean.toString(isChecked)).build());
				if(isChecked){
					engine.enable(Configuration.SCAN_NEW_FILES);
					Permissions.checkAndRequestPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE, 1);
				}else{
					engine.disable(Configuration.SCAN_NEW_FILES);
				}
				break;
			case R.id.monitorWebsites:
				Application.getTracker().send(new HitBuilders.EventBuilder("check", "monitorWebsites").setLabel(Boolean.toString(isChecked)).build());
				if(isChecked) {
					if(Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
						// safe browsing is not supported on newer releases
						engine.disable(Configuration.SAFE_BROWSING);
						// This re-enters onCheckedChanged with isChecked false, which takes the
						// else path below, disables the flag again and logs a second event.
						chkWebsiteMonitor.setChecked(false);
						Utils.showNotification(getActivity(), getString(R.string.msgNotSupportedTitle), getString(R.string.msgNotSupportedBody), null, false);
					}else {
						engine.enable(Configuration.SAFE_BROWSING);
					}
				}else {
					engine.disable(Configuration.SAFE_BROWSING);
				}
				break;
			case R.id.voiceNotifications:
				Application.getTracker().send(new HitBuilders.EventBuilder("check", "voiceNotifications").setLabel(Boolean.toString(isChecked)).build());
				// Storage errors are swallowed, so the box can show a value that was never saved.
				try{
					Settings.getInstance().putBoolean("ttsEnabled", isChecked);
				}catch(Exception e){}
				break;
			case R.id.threatDetectedPopup:
				Application.getTracker().send(new HitBuilders.EventBuilder("check", "threatDetectedPopup").setLabel(Boolean.toString(isChecked)).build());
				try{
					Settings.getInstance().putBoolean("threatPopup", isChecked);
				}catch(Exception e){}
				break;
		}
	}

	@Override
	public void onClick(View v){
		switch(v.getId()){
			case R.id.positiveButton:
				// The dialog id tells which prompt was confirmed: 2555 is the upgrade prompt from
				// databaseUpdate and 3426 is the install-test prompt from testVirus. The dialog is
				// closed before the new activity starts.
				switch(CustomDialog.getId()){
					case 2555:
						CustomDialog.instance.finish();
						startActivityForResult(new Intent(getActivity(), UpgradeActivity.class), PURCHASE_REQUEST);
						break;
					case 3426:
						CustomDialog.instance.finish();
						startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("market://details?id=com.beltetro.testvirus")));						
						break;
				}
				break;
			case R.id.databaseUpdate:
				// Example: a subscriber has 0, and before any refresh the value is -1; both count
				// as available.
				boolean available = daysToUpgrade <= 0;
				if(available){
					try{
						// Clearing the flag stops refreshStatus from injecting the test update
						// after a real install.
						Constants.DEBUG_SHOW_UPDATE = false;
						Application.getTracker().send(new HitBuilders.EventBuilder("button", "updateDatabase").setLabel("clicked").build());
						engine.installUpdate();
						engine.checkForDatabaseUpdate();	
					}catch(Exception e){
						Utils.showNotification(getActivity(), getString(R.string.errorUpdatingTitle), getString(R.string.errorUpdatingBody), null, false);
						Debug.log("Problem updating", e);
					}
				}else{
					// Replaces the ::NUM:: placeholder with the remaining days, so 9 days left
					// gives "9". The placeholder contains no regex metacharacters, so it matches
					// literally.
					Utils.showConfirmNotification(getActivity(), 
							2555, 
							getString(R.string.upgradeTitle), 
							getString(R.string.dbUpdateUpgradeMsg).replaceAll("::NUM::", Integer.toString(daysToUpgrade)), 
							getString(R.string.txtCancel), 
							getString(R.string.upgrade), 
							null, 
							this, 
							false
					);
				}
				break;
			case R.id.testVirus:
				if(AndroidApplicationInspector.isPackageInstalled("com.beltetro.testvirus", getActivity())){
					try{
						Application.getTracker().send(new HitBuilders.EventBuilder("button", "testVirus").setLabel("run").build());
			            // Any failure while launching the installed package is ignored without
			            // feedback.
			            getActivity().startActivity(getActivity().getPackageManager().getLaunchIntentForPackage( "com.beltetro.testvirus" ));
					}catch(Exception e){}
				}else{
					Application.getTracker().send(new HitBuilders.EventBuilder("button", "testVirus").setLabel("install").build());
					Utils.showConfirmNotification(getActivity(), 
							3426, 
							getString(R.string.installTestTitle), 
							getString(R.string.installTestBody), 
							getString(R.string.txtCancel), 
							getString(R.string.install), 
							null, 
							this, 
							false
					);
				}
				break;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
		// Any READ_EXTERNAL_STORAGE entry in the result sets all three file boxes and engine flags
		// to one value. Each setChecked that changes a box re-enters onCheckedChanged, which logs
		// an event and, on grant, calls checkAndRequestPermission again.
		for(int i = 0; i < permissions.length; i++){
			if(permissions[i].equals(Manifest.permission.READ_EXTERNAL_STORAGE)){
				if(grantResults[i] == PackageManager.PERMISSION_GRANTED){
					chkScanFiles.setChecked(true);
					chkScanZips.setChecked(true);
					chkScanNewFiles.setChecked(true);
					
					engine.enable(Configuration.SCAN_FILES);
					engine.enable(Configuration.SCAN_ZIP_FILES);
					engine.enable(Configuration.SCAN_NEW_FILES);
				}else{
					chkScanFiles.setChecked(false);
					chkScanZips.setChecked(false);
					chkScanNewFiles.setChecked(false);
					
					engine.disable(Configuration.SCAN_FILES);
					engine.disable(Configuration.SCAN_ZIP_FILES);
					engine.disable(Configuration.SCAN_NEW_FILES);
				}
			}
		}
	}

	@Override
	public void onStatusAvailable(Subscription.Status status) {
		Debug.log("Settings notified status of " + status);
		// Only Subscribed counts as subscribed; every other status clears the flag.
		isSubscribed = status == Subscription.Status.Subscribed;
		statusChecked = true;		
		
		// Until an update result has arrived, refreshing waits for onEvent to do it.
		if(updateChecked){
			refreshStatus();
		}
	}
	
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		switch(requestCode){
			case PURCHASE_REQUEST:
				switch(resultCode){
					// Only result code 100 from the purchase flow re-checks the status; the cast
					// requires the host activity to be MainActivity.
					case 100:
						((MainActivity)getActivity()).checkStatus(true);
						break;
				}
				break;
		}
	}

	@Override
	public void onEvent(EventListener.Event event, Serializable data) {
		// Only the two update-result events set updateChecked; DatabaseDetails refreshes without
		// it.
		switch(event){
			case DatabaseUpdateAvailable:
				Debug.log("Settings notified update available");
				updateChecked = true;
				
				// Data of any other type leaves the previous updateDB in place.
				if(data instanceof ThreatDatabaseDetails){
					updateDB = (ThreatDatabaseDetails)data;
				}
				
				if(statusChecked){
					refreshStatus();
				}
				break;
			case NoDatabaseUpdateAvailable:
				Debug.log("Settings notified no update available");
				updateChecked = true;
				updateDB = null;
				
				if(statusChecked){
					refreshStatus();
				}
				break;
			case DatabaseDetails:
				if(data instanceof ThreatDatabaseDetails){
					currentDB = (ThreatDatabaseDetails)data;
				}
				
				if(statusChecked){
					refreshStatus();
				}
				break;
		}
	}
	
	/**
	 * dereferences getActivity(), so the fragment must be attached when this runs. Example:
	 * unsubscribed with an update released 5 days ago gives 14 - 5 = 9, and the button shows "9
	 * days"; released 20 days ago gives -6, which shows "update now". Subscribed gives 0, and no
	 * update gives Integer.MAX_VALUE, which hides the update container.
	 */
	private void refreshStatus(){
		Debug.log("Settings refreshing database info");
		currentDB = engine.getDatabaseDetails();
		updateDB = engine.getDatabaseUpdateDetails();
		
		// debug flag: show a test update when none is available
		if(Constants.DEBUG_SHOW_UPDATE && updateDB == null){
			updateDB = new ThreatDatabaseDetails(9999, "1.2.Test", new Date());
		}
		
		if(updateDB != null && isSubscribed){
			daysToUpgrade = 0;
		}else if(updateDB != null){
			daysToUpgrade = 14 - DateUtils.getDateDifference(updateDB.releaseDate, new Date()).days;
		}else{
			daysToUpgrade = Integer.MAX_VALUE;
		}
		
		// Read on the calling thread and captured as final so the runnable can use it.
		final Reoccurrence schedule = engine.getScheduledScanReoccurrence();
		getActivity().runOnUiThread(new Runnable(){
			@Override
			public void run(){
				if(isSubscribed){
					parent.findViewById(R.id.upgradeText).setVisibility(View.GONE);
				}else{
					parent.findViewById(R.id.upgradeText).setVisibility(View.VISIBLE);
				}
				
				if(currentDB == null){
					((TextView)parent.findViewById(R.id.databaseVersion)).setText("-");
				}else{
					((TextView)parent.findViewById(R.id.databaseVersion)).setText(currentDB.version);
				}
				
				if(updateDB == null){
					((TextView)parent.findViewById(R.id.updateVersion)).setText("None");
				}else{
					((TextView)parent.findViewById(R.id.updateVersion)).setText(updateDB.version);
				}
				
				View availability = parent.findViewById(R.id.databaseUpdateContainer);
				Button button = (Button)parent.findViewById(R.id.databaseUpdate);
				if(daysToUpgrade == Integer.MAX_VALUE){
					availability.setVisibility(View.GONE);
				}else if(daysToUpgrade <= 0){
					availability.setVisibility(View.VISIBLE);
					button.setText(R.string.updateNow);
				}else{
					availability.setVisibility(View.VISIBLE);
					button.setText(daysToUpgrade + " " + getString(R.string.days));
				}				
				
				if(schedule == null) {
					((TextView)parent.findViewById(R.id.nextScan)).setText(R.string.never);
				}else {
					// The difference runs from now to the first run. A past start shows "soon".
					// More than one day rounds up when over 12 hours remain, so 2 days 14 hours
					// shows "3 days". One day, or 0 days with more than 18 hours, shows
					// "tomorrow". Otherwise it shows the clock time, such as "09:30 PM".
					DateUtils.DateDifference dateDiff = DateUtils.getDateDifference(new Date(), schedule.first.getTime());
					if(new Date().after(schedule.first.getTime())){
						((TextView)parent.findViewById(R.id.nextScan)).setText(R.string.soon);
					}else if(dateDiff.days > 1){
						if(dateDiff.hours > 12){
							 dateDiff.days++;
						}						
						((TextView)parent.findViewById(R.id.nextScan)).setText(dateDiff.days + " " + getString(R.string.days));
					}else if(dateDiff.days == 1 || dateDiff.hours > 18){
						((TextView)parent.findViewById(R.id.nextScan)).setText(R.string.tomorrow);
					}else if(dateDiff.days == 0){
						((TextView)parent.findViewById(R.id.nextScan)).setText(timeFormat.format(schedule.first.getTime()));
					}
				}
				
				
			}
		});
	}
	
	/**
	 * Takes the combo box index: 0 cancels, 1 is daily, 2 is weekly and 3 is monthly. The first
	 * run is one period from now, added with Calendar, and the interval is in milliseconds. Any
	 * other index keeps the one-day first run and leaves the interval at whatever the new
	 * Reoccurrence holds.
	 */
	private void scheduleScan(int selection) {
		Reoccurrence schedule = new Reoccurrence();
		
		int field = Calendar.DATE;
		int fieldValue = 1;
		
		switch(selection) {
			case 0:
				engine.cancelScheduledScans();
				refreshStatus();				
				return;
			case 1:
				field = Calendar.DATE;
				fieldValue = 1;
				// 24*60*60*1000 = 86,400,000 ms, and the weekly value of 604,800,000 also fits in
				// an int.
				schedule.interval = 24 * 60 * 60 * 1000;
				break;
			case 2:
				field = Calendar.DATE;
				fieldValue = 7;
				schedule.interval = 7 * 24 * 60 * 60 * 1000;
				break;
			case 3:
				field = Calendar.MONTH;
				fieldValue = 1;
				// The long literal is needed: 2,592,000,000 ms is larger than the int maximum of
				// 2,147,483,647. The interval is a fixed 30 days, while the first run uses a
				// calendar month.
				schedule.interval = 30L * 24 * 60 * 60 * 1000;
				break;
		}
		
		Calendar newTime = Calendar.getInstance();
		newTime.add(field, fieldValue);
		schedule.first = newTime;
		
		// Every scheduled scan turns on deep app scan, file scan and zip scan, whatever the check
		// boxes show.
		ConfigurationSet config = new ConfigurationSet();
		config.add(new ConfigurationSetting(Configuration.DEEP_SCAN_APPS, true));
		config.add(new ConfigurationSetting(Configuration.SCAN_FILES, true));
		config.add(new ConfigurationSetting(Configuration.SCAN_ZIP_FILES, true));
		
		engine.scheduleScan(schedule, config);
		// Refreshes so the next-scan label shows the new first run.
		refreshStatus();
	}
	
	/**
	 * Saves the index that onCreateView restores before it schedules the scan. A failed save is
	 * ignored, and the scan is still scheduled.
	 */
	private ComboBox.OnItemSelectedListener frequencyListener = new ComboBox.OnItemSelectedListener() {
		@Override
		public void onItemSelected(View parent, int position) {
			
			if(!isSubscribed) {
			}
				
			try {
				Settings.getInstance().putInt("frequencyIndex", position);
			}catch(Exception e) {}
			
			scheduleScan(position);
		}
	}; 
}
