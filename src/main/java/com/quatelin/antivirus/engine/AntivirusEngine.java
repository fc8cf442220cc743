package com.quatelin.antivirus.engine;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.quatelin.antivirus.engine.exceptions.ScanInProgressException;
import com.quatelin.antivirus.engine.listeners.EventListener;
import com.quatelin.antivirus.engine.listeners.EventListener.Event;
import com.quatelin.antivirus.engine.listeners.RemoteEventListener;
import com.quatelin.antivirus.engine.services.MonitorService;
import com.quatelin.date.Reoccurrence;
import com.quatelin.mobile.config.Settings;
import com.quatelin.mobile.debug.Debug;
import com.google.android.gms.analytics.Tracker;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * The engine's client side: its configuration, the last scan status and the device counters, and
 * the connection to ScanService, whose events it hands to the attached listeners.
 */
public final class AntivirusEngine {
	
	private static final String TAG = AntivirusEngine.class.getSimpleName();
	
	private static final String KEY_SCAN_STATUS = "cfgLastScanObject";
	private static final String KEY_DEVICE_ANALYTICS = "deviceAnalytics";
	private static final String KEY_SCHEDULED_SCAN_TIME = "scheduledScanTime";
	private static final String KEY_SCHEDULED_SCAN_INTERVAL = "scheduledScanInterval";
	private static final String KEY_SCHEDULED_SCAN_CONFIG = "scheduledScanConfig";
	
	/**
	 * Request code of the scheduled scan alarm. BootReceiver sets the same alarm again after a
	 * reboot (through the app's Utils.scheduleNextScan), so both must use this code.
	 */
	private static final int SCHEDULED_SCAN_ID = 0;
	
	/**
	 * Each setting is kept in Settings under its key. The receivers read "scanNewInstalls" and
	 * "scanNewFiles" directly, so those two keys must not change.
	 */
	public enum Configuration {
		AUTO_UPDATE_DB("autoUpdateDb", false),
		DEEP_SCAN_APPS("deepScanApk", false),
		SCAN_FILES("scanFiles", true),
		SCAN_ZIP_FILES("scanZipFiles", true),
		SCAN_NEW_APPS("scanNewInstalls", true),
		SCAN_NEW_FILES("scanNewFiles", true),
		SAFE_BROWSING("safeBrowsing", false),
		MINIMUN_SCAN_TIME("minimumScanTime", 0),
		APP_SCAN_LOWER_DELAY("appScanLowerDelay", 0),
		APP_SCAN_UPPER_DELAY("appScanUpperDelay", 0),
		FILE_SCAN_LOWER_DELAY("fileScanLowerDelay", 0),
		FILE_SCAN_UPPER_DELAY("fileScanUpperDelay", 0);
		
		private final String settingsKey;
		private final Serializable defaultValue;
		
		private Configuration(String settingsKey, Serializable defaultValue) {
			this.settingsKey = settingsKey;
			this.defaultValue = defaultValue;
		}
	}
	
	/**
	 * Each delay is a pair of settings: the lower bound and the random range above it, in ms.
	 */
	public enum Delay {
		APP_SCAN_DELAY(Configuration.APP_SCAN_LOWER_DELAY, Configuration.APP_SCAN_UPPER_DELAY),
		FILE_SCAN_DELAY(Configuration.FILE_SCAN_LOWER_DELAY, Configuration.FILE_SCAN_UPPER_DELAY);
		
		private final Configuration lower;
		private final Configuration upper;
		
		private Delay(Configuration lower, Configuration upper) {
			this.lower = lower;
			this.upper = upper;
		}
	}
	
	public static class ConfigurationSetting implements Serializable {
		private static final long serialVersionUID = -3407521963390364417L;
		
		public Configuration key;
		public Serializable value;
		
		public ConfigurationSetting(Configuration key, Serializable value) {
			this.key = key;
			this.value = value;
		}
	}
	
	/**
	 * Settings that override the engine's own for one scan.
	 */
	public static class ConfigurationSet implements Serializable {
		private static final long serialVersionUID = 5296471068524087935L;
		
		public List<ConfigurationSetting> settings = new ArrayList<>();
		
		public void add(ConfigurationSetting setting) {
			settings.add(setting);
		}
	}
	
	private static AntivirusEngine instance = null;
	
	/**
	 * Always the application context.
	 */
	private final Context context;
	
	public volatile ScanStatus scanStatus = null;
	public DeviceAnalytics deviceAnalytics = null;
	public Settings settings = null;
	public Tracker tracker = null;
	
	private RemoteEventListener remoteListener = null;
	private boolean remoteListenerCreated = false;
	
	private final Vector<EventListener> listeners = new Vector<>();
	private final Vector<ConfigurationListener> configurationListeners = new Vector<>();
	
	/**
	 * Package name to the receiver waiting for that package's removal.
	 */
	private final Map<String, BroadcastReceiver> removalReceivers = new HashMap<>();
	
	/**
	 * Number of connect calls not yet matched by a disconnect. The service is bound while it is
	 * above 0.
	 */
	private int connections = 0;
	private Messenger service = null;
	
	/**
	 * Receives the service's events on the main thread: msg.what is the Event ordinal and the
	 * "data" entry of the bundle the payload.
	 */
	private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			Event[] events = Event.values();
			if (msg.what >= 0 && msg.what < events.length) {
				notifyListeners(events[msg.what], msg.getData().getSerializable("data"));
			}
			else {
				super.handleMessage(msg);
			}
		}
	});
	
	private final ServiceConnection connection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			Debug.log(TAG, "onServiceConnected");
			service = new Messenger(binder);
			sendToService(ScanService.MSG_REGISTER_LISTENER);
		}
		
		@Override
		public void onServiceDisconnected(ComponentName name) {
			Debug.log(TAG, "onServiceDisconnected");
			service = null;
			notifyListeners(Event.Disconnected, null);
		}
	};
	
	private AntivirusEngine(Context context) {
		this.context = context;
		this.settings = Settings.getInstance();
		
		try {
			scanStatus = (ScanStatus)settings.get(KEY_SCAN_STATUS, null);
		}
		catch(Exception e) {
			Debug.log("Could not read the last scan status", e);
		}
		if (scanStatus == null) {
			scanStatus = new ScanStatus();
		}
		
		try {
			deviceAnalytics = (DeviceAnalytics)settings.get(KEY_DEVICE_ANALYTICS, null);
		}
		catch(Exception e) {
			Debug.log("Could not read the device analytics", e);
		}
		if (deviceAnalytics == null) {
			deviceAnalytics = new DeviceAnalytics();
		}
	}
	
	/**
	 * One engine per application. A call with another application (a new one in the same
	 * process) gets a new engine.
	 */
	public static synchronized AntivirusEngine getInstance(Context context) {
		Context applicationContext = context.getApplicationContext();
		if (applicationContext == null) {
			applicationContext = context;
		}
		if (instance == null || instance.context != applicationContext) {
			instance = new AntivirusEngine(applicationContext);
		}
		return instance;
	}
	
	/* Configuration */
	
	public boolean isEnabled(Configuration configuration) {
		boolean defaultValue = (configuration.defaultValue instanceof Boolean) ? (Boolean)configuration.defaultValue : false;
		return settings.getBoolean(configuration.settingsKey, defaultValue);
	}
	
	public void enable(Configuration configuration) {
		setEnabled(configuration, true);
	}
	
	public void disable(Configuration configuration) {
		setEnabled(configuration, false);
	}
	
	private void setEnabled(Configuration configuration, boolean enabled) {
		try {
			settings.putBoolean(configuration.settingsKey, enabled);
		}
		catch(Exception e) {
			Debug.log("Could not save configuration " + configuration, e);
		}
		
		// The file monitor runs only while new files are to be scanned.
		if (configuration == Configuration.SCAN_NEW_FILES) {
			Intent monitor = new Intent(context, MonitorService.class);
			if (!enabled) {
				monitor.putExtra(MonitorService.INTENT_REQUEST_STOP, true);
			}
			context.startService(monitor);
		}
		
		ConfigurationSetting setting = new ConfigurationSetting(configuration, enabled);
		for (ConfigurationListener listener : new ArrayList<>(configurationListeners)) {
			listener.onConfigurationChanged(setting);
		}
	}
	
	/**
	 * An Integer for the numeric settings, a Boolean for the others.
	 */
	public Serializable getConfiguration(Configuration configuration) {
		if (configuration.defaultValue instanceof Integer) {
			return settings.getInt(configuration.settingsKey, (Integer)configuration.defaultValue);
		}
		return isEnabled(configuration);
	}
	
	public void setDelay(Delay delay, int lower, int upper) {
		try {
			settings.putInt(delay.lower.settingsKey, lower);
			settings.putInt(delay.upper.settingsKey, upper);
		}
		catch(Exception e) {
			Debug.log("Could not save delay " + delay, e);
		}
	}
	
	public int getLowerDelay(Delay delay) {
		return (Integer)getConfiguration(delay.lower);
	}
	
	public int getUpperDelay(Delay delay) {
		return (Integer)getConfiguration(delay.upper);
	}
	
	public void attachConfigurationListener(ConfigurationListener listener) {
		if (!configurationListeners.contains(listener)) {
			configurationListeners.add(listener);
		}
	}
	
	public void removeConfigurationListener(ConfigurationListener listener) {
		configurationListeners.remove(listener);
	}
	
	/* Connection to the scan service */
	
	public synchronized void connect() {
		connections += 1;
		if (connections == 1) {
			Debug.log(TAG, "Binding to the scan service");
			context.bindService(new Intent(context, ScanService.class), connection, Context.BIND_AUTO_CREATE);
		}
	}
	
	public synchronized void disconnect() {
		if (connections > 0) {
			connections -= 1;
			if (connections == 0) {
				Debug.log(TAG, "Unbinding from the scan service");
				sendToService(ScanService.MSG_DEREGISTER_LISTENER);
				service = null;
				try {
					context.unbindService(connection);
				}
				catch(Exception e) {
					Debug.log("Could not unbind from the scan service", e);
				}
			}
		}
	}
	
	private boolean sendToService(int what) {
		Messenger target = service;
		if (target != null) {
			Message msg = Message.obtain(null, what);
			msg.replyTo = messenger;
			try {
				target.send(msg);
				return true;
			}
			catch(Exception e) {
				Debug.log("Could not message the scan service", e);
			}
		}
		return false;
	}
	
	public void attachListener(EventListener listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}
	
	public void removeListener(EventListener listener) {
		listeners.remove(listener);
	}
	
	private void notifyListeners(Event event, Serializable data) {
		for (EventListener listener : new ArrayList<>(listeners)) {
			listener.onEvent(event, data);
		}
	}
	
	/* Scans */
	
	public void startScan() {
		Intent intent = new Intent(context, ScanService.class);
		intent.putExtra(ScanService.INTENT_SCAN_ALL, true);
		context.startService(intent);
	}
	
	public void stopScan() {
		if (!sendToService(ScanService.MSG_CANCEL_SCAN)) {
			Debug.log(TAG, "Could not cancel the scan, not connected to the scan service");
		}
	}
	
	public boolean scanInProgress() {
		return scanStatus.scanInProgress();
	}
	
	public boolean scanPaused() {
		return scanStatus.paused;
	}
	
	public void saveScanStatus() {
		try {
			settings.put(KEY_SCAN_STATUS, scanStatus);
		}
		catch(Exception e) {
			Debug.log("Could not save the scan status", e);
		}
	}
	
	public void saveDeviceAnalytics() {
		try {
			settings.put(KEY_DEVICE_ANALYTICS, deviceAnalytics);
		}
		catch(Exception e) {
			Debug.log("Could not save the device analytics", e);
		}
	}
	
	/**
	 * Repeats the scan from schedule.first every schedule.interval ms, with the given settings
	 * overriding the engine's own.
	 */
	public void scheduleScan(Reoccurrence schedule, ConfigurationSet configuration) {
		try {
			settings.put(KEY_SCHEDULED_SCAN_TIME, schedule.first);
			settings.putLong(KEY_SCHEDULED_SCAN_INTERVAL, schedule.interval);
			settings.put(KEY_SCHEDULED_SCAN_CONFIG, configuration);
		}
		catch(Exception e) {
			Debug.log("Could not save the scheduled scan", e);
		}
		
		AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, schedule.first.getTimeInMillis(), schedule.interval, getScheduledScanIntent());
	}
	
	public Reoccurrence getScheduledScanReoccurrence() {
		Reoccurrence schedule = null;
		try {
			Calendar first = (Calendar)settings.get(KEY_SCHEDULED_SCAN_TIME, null);
			if (first != null) {
				schedule = new Reoccurrence();
				schedule.interval = settings.getLong(KEY_SCHEDULED_SCAN_INTERVAL, AlarmManager.INTERVAL_DAY);
				schedule.first = Reoccurrence.next(first, schedule.interval);
			}
		}
		catch(Exception e) {
			Debug.log("Could not read the scheduled scan", e);
		}
		return schedule;
	}
	
	public void cancelScheduledScans() {
		AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		PendingIntent pendingIntent = getScheduledScanIntent();
		alarmManager.cancel(pendingIntent);
		pendingIntent.cancel();
		
		try {
			settings.remove(KEY_SCHEDULED_SCAN_TIME);
			settings.remove(KEY_SCHEDULED_SCAN_INTERVAL);
			settings.remove(KEY_SCHEDULED_SCAN_CONFIG);
		}
		catch(Exception e) {
			Debug.log("Could not remove the scheduled scan", e);
		}
	}
	
	private PendingIntent getScheduledScanIntent() {
		Intent intent = new Intent(context, ScanService.class);
		intent.putExtra(ScanService.INTENT_RUN_SCHEDULED_SCAN, true);
		return PendingIntent.getService(context, SCHEDULED_SCAN_ID, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}
	
	/* Threat database */
	
	public void checkForDatabaseUpdate() {
		Intent intent = new Intent(context, ScanService.class);
		intent.putExtra(ScanService.INTENT_CHECK_DB_UPDATE, true);
		context.startService(intent);
	}
	
	/**
	 * Null when the current database can't be read.
	 */
	public ThreatDatabaseDetails getDatabaseDetails() {
		try {
			return ThreatDatabase.getCurrent(context).getDetails();
		}
		catch(Exception e) {
			Debug.log("Could not read the threat database", e);
			return null;
		}
	}
	
	/**
	 * Null when no update is waiting.
	 */
	public ThreatDatabaseDetails getDatabaseUpdateDetails() {
		return ThreatDatabase.getPendingDetails(context);
	}
	
	public void installUpdate() throws Exception {
		ThreatDatabase.installUpdate(context);
	}
	
	/* Threats */
	
	/**
	 * A file threat is deleted at once. An application threat goes to the system uninstaller,
	 * and is dropped once its package is removed. The outcome reaches the attached listeners as
	 * ThreatRemoved or ThreatNotRemoved.
	 */
	public void removeThreat(Activity activity, final Threat threat) throws ScanInProgressException {
		if (scanInProgress()) {
			throw new ScanInProgressException();
		}
		
		switch(threat.type) {
		case File: {
			File file = threat.getFile();
			// A file that is already gone counts as removed.
			if (file != null && (file.delete() || !file.exists())) {
				threatRemoved(threat);
			}
			else {
				Debug.log("Could not delete " + file);
				notifyListeners(Event.ThreatNotRemoved, threat);
			}
			break;
		}
		case Application: {
			ApplicationInfo info = threat.getApplicationInfo(context);
			if (info == null) {
				// Not installed any more.
				threatRemoved(threat);
				break;
			}
			final String packageName = info.packageName;
			waitForRemoval(packageName, threat);
			try {
				activity.startActivity(new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + packageName)));
			}
			catch(Exception e) {
				Debug.log("Could not start the uninstaller for " + packageName, e);
				stopWaitingForRemoval(packageName);
				notifyListeners(Event.ThreatNotRemoved, threat);
			}
			break;
		}
		default:
			Debug.log("Threats of type " + threat.type + " can't be removed");
			break;
		}
	}
	
	public void removeAllThreats(Activity activity) throws ScanInProgressException {
		for (Threat threat : new ArrayList<>(scanStatus.threatsFound)) {
			removeThreat(activity, threat);
		}
	}
	
	private void threatRemoved(Threat threat) {
		scanStatus.threatsFound.remove(threat);
		saveScanStatus();
		notifyListeners(Event.ThreatRemoved, threat);
	}
	
	private synchronized void waitForRemoval(final String packageName, final Threat threat) {
		stopWaitingForRemoval(packageName);
		BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Uri data = intent.getData();
				// An update removes the package too, but puts it back at once.
				if (data != null && packageName.equals(data.getSchemeSpecificPart())
						&& !intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
					stopWaitingForRemoval(packageName);
					threatRemoved(threat);
				}
			}
		};
		IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_REMOVED);
		filter.addDataScheme("package");
		context.registerReceiver(receiver, filter);
		removalReceivers.put(packageName, receiver);
	}
	
	private synchronized void stopWaitingForRemoval(String packageName) {
		BroadcastReceiver receiver = removalReceivers.remove(packageName);
		if (receiver != null) {
			try {
				context.unregisterReceiver(receiver);
			}
			catch(Exception e) {
				Debug.log("Could not unregister the removal receiver", e);
			}
		}
	}
	
	/* Remote listener */
	
	public synchronized void setRemoteListener(RemoteEventListener listener) {
		if (listener != remoteListener) {
			onDestroy();
			remoteListener = listener;
		}
	}
	
	/**
	 * Creates the listener on first use after each onDestroy.
	 */
	public synchronized RemoteEventListener getRemoteListener() {
		if (remoteListener != null && !remoteListenerCreated) {
			remoteListener.onCreateListener(context);
			remoteListenerCreated = true;
		}
		return remoteListener;
	}
	
	/**
	 * Called by ScanService when it stops.
	 */
	public synchronized void onDestroy() {
		if (remoteListener != null && remoteListenerCreated) {
			remoteListener.onDestroyListener();
		}
		remoteListenerCreated = false;
	}
}
