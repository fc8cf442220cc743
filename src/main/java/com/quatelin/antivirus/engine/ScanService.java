/*
 * Runs antivirus scans on background threads and reports their progress to bound clients and to
 * the engine's remote listener. A full scan, started by a scan-all or scheduled-scan intent,
 * inspects every installed application and then, if enabled, every file in external storage
 * against the current threat database, with optional throttling, pausing and cancelling. Single
 * app, file and website scans and database update checks each run on their own thread. Clients
 * bind, register a Messenger through IncomingHandler and receive each event as a message whose
 * what field is the event's ordinal. All state sits in static fields shared by the service, its
 * worker threads and the handler, and the engine's scanStatus is the record every path reads and
 * saves.
 */
package com.quatelin.antivirus.engine;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.util.Log;

import com.quatelin.antivirus.engine.AntivirusEngine.Configuration;
import com.quatelin.antivirus.engine.AntivirusEngine.ConfigurationSet;
import com.quatelin.antivirus.engine.AntivirusEngine.ConfigurationSetting;
import com.quatelin.antivirus.engine.AntivirusEngine.Delay;
import com.quatelin.antivirus.engine.Threat.Type;
import com.quatelin.antivirus.engine.ThreatDatabase.UpdateListener;
import com.quatelin.antivirus.engine.listeners.EventListener.Event;
import com.quatelin.antivirus.engine.listeners.RemoteEventListener;
import com.quatelin.antivirus.engine.listeners.RemoteEventListener.SystemNotification;
import com.quatelin.antivirus.engine.services.MonitorService;
import com.quatelin.io.inspector.FileInspector;
import com.quatelin.io.inspector.Inspectable;
import com.quatelin.mobile.application.AndroidApplicationInspector;
import com.quatelin.mobile.debug.Debug;
import com.quatelin.mobile.io.IOUtils;
import com.quatelin.net.inspector.InspectableWebsite;
import com.quatelin.net.inspector.WebsiteInspector;
import com.google.android.gms.analytics.HitBuilders;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public final class ScanService extends Service {

	/**
	 * The process id is part of the tag, so log lines show which process wrote them.
	 */
	private static final String TAG = ScanService.class.getSimpleName() + " - " + android.os.Process.myPid();

	private static final String EA_STATS = "stats";
	
	/**
	 * Intent extra keys; onStartCommand tests them in the order of its if-chain, so an intent
	 * carrying several keys runs only the first match.
	 */
	static final String INTENT_SCAN_APP = "scanApp";
	static final String INTENT_SCAN_WEBSITE = "scanWebsite";
	static final String INTENT_SCAN_FILE = "scanFile";
	static final String INTENT_SCAN_ALL = "scanAll";
	static final String INTENT_CONFIG = "scanConfiguration";
	static final String INTENT_CHECK_DB_UPDATE = "checkDbUpdate";
	public final static String INTENT_RUN_SCHEDULED_SCAN = "runScheduledScan";
	
	/**
	 * Codes that clients put in the what field of messages to IncomingHandler; replies to clients
	 * use Event ordinals in the same field instead.
	 */
	static final int MSG_REGISTER_LISTENER = 327;
	static final int MSG_DEREGISTER_LISTENER = 328;
	static final int MSG_CANCEL_SCAN = 329;
	static final int MSG_UPDATE_LISTENER = 330;
	static final int MSG_PAUSE_SCAN = 331;
	static final int MSG_RESUME_SCAN = 332;
	
	private static final int DB_CHECK_ID = 753;
	
	private static final String WAKE_LOCK_MSG = "Antivirus engine scan in progress";
	/**
	 * Messengers of registered clients; the handler thread adds and removes entries while worker
	 * threads send to them.
	 */
	private static Vector<Messenger> listeners = new Vector<>();
	/**
	 * Set in onCreate; every other method uses it without a null check, so nothing here may run
	 * before onCreate.
	 */
	private static AntivirusEngine engine = null;
	private static RemoteEventListener remoteListener = null;
	/**
	 * Only the full-scan thread; it stays set after the thread ends, which is why onTaskRemoved
	 * also checks isAlive.
	 */
	private static Thread scanThread = null;
	private static Messenger messenger = new Messenger(new IncomingHandler());
	/**
	 * Volatile because the handler thread sets it while the scan thread reads it before each item.
	 */
	private static volatile boolean cancelScan = false;
	/**
	 * Set for each full scan in onStartCommand and read by ScanThread for the status type and
	 * analytics labels.
	 */
	private static boolean isScheduledScan = false;
	/**
	 * Keeps unload from scheduling a second stop timer while one is pending.
	 */
	private static boolean stopping = false;
	
	/**
	 * Monitor on which pause waits and resume notifies.
	 */
	private static Object pauseScanLockObject = new Object();
	
	/**
	 * Throttle settings in milliseconds, read by delayIfNecessary; ScanThread reloads them from
	 * the engine at the start of each full scan, and a passed configuration may then override
	 * them.
	 */
	private static int appScanLowerDelay = 0;
	private static int appScanUpperDelay = 0;
	private static int fileScanLowerDelay = 0;
	private static int fileScanUpperDelay = 0;
	private static int minimumScanTime = 0;
	private static Random delay = new Random();
	
	@Override
    public void onCreate() {
		
		super.onCreate();
		
    	Debug.log(TAG, "onCreate");
    	
    	// The engine is fetched first because every later method depends on it.
    	engine = AntivirusEngine.getInstance(this);
    	
    	remoteListener = engine.getRemoteListener();
    	
    	// New-file monitoring runs as its own service and is started only when that setting is on.
    	if (engine.isEnabled(Configuration.SCAN_NEW_FILES)) {
    		startService(new Intent(this, MonitorService.class));
    	}
    }
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		Debug.log(TAG, "onStartCommand");
		
		// The system passes a null intent when it restarts a sticky service; with no extra to act
		// on, nothing is started.
		if (intent == null) {
			Debug.log("Null intent returning START_NOT_STICKY");
			return START_NOT_STICKY;
		}
		
		// The remote listener hears of every start command, whatever work it carries.
		if (remoteListener != null) {
			remoteListener.onStartListener();
		}
		
		if (intent.hasExtra(INTENT_SCAN_ALL) || intent.hasExtra(INTENT_RUN_SCHEDULED_SCAN)) {
			// Holding the service's lock makes the in-progress check and the thread start one step
			// for concurrent callers.
			synchronized(this) {
				// A status that claims a scan is running while this process has never created a
				// scan thread is stale, so it is replaced and the cancel flag cleared; the next
				// check then starts a fresh scan.
				if (engine.scanStatus.scanInProgress() && scanThread == null) {//status says in progress but no scan thread is running
					engine.scanStatus = new ScanStatus();
					cancelScan = false;
				}
				if (!engine.scanStatus.scanInProgress()) {
					// The fresh status is saved before the thread starts, so readers of the saved
					// status see the new scan at once.
					engine.scanStatus = new ScanStatus();
					engine.saveScanStatus();
					isScheduledScan = intent.hasExtra(INTENT_RUN_SCHEDULED_SCAN);
					if (isScheduledScan) {
						Debug.log("Running scheduled scan");
					}
					else {
						Debug.log("Starting scan");
					}
					ConfigurationSet configuration = null;
					try {
						// An explicit configuration in the intent wins; a scheduled scan without
						// one falls back to the saved scheduled configuration, and a manual scan
						// without one gets null, leaving only engine settings. A failed read or
						// cast is logged and the scan runs with null.
						if (intent.hasExtra(INTENT_CONFIG)) {
							configuration = (ConfigurationSet)intent.getSerializableExtra(INTENT_CONFIG);
						}
						else {
							if (isScheduledScan) {
								configuration = (ConfigurationSet)engine.settings.get("scheduledScanConfig", null);
							}
						}
					}
					catch(Exception e) {
						Debug.log("Could not read passed in configuration set", e);
					}
					// Marked as preparing before the thread runs; ScanThread moves it on to APPS
					// once counting is done.
					engine.scanStatus.inProgress = ScanStatus.Scanning.PREPARING;
					scanThread = new ScanThread(configuration);
					scanThread.start();
					return START_STICKY;
				}
				else if (engine.scanPaused()) {
					resume();
				}
			}
		}
		else if (intent.hasExtra(INTENT_SCAN_FILE)) {
			// Each single scan gets a new thread, so several can run at once and alongside a full
			// scan.
			SingleFileScanner thread = new SingleFileScanner(new File(intent.getStringExtra(INTENT_SCAN_FILE)));
			thread.start();
			return START_STICKY;
		}
		else if (intent.hasExtra(INTENT_SCAN_APP)) {
			SingleAppScanner thread = new SingleAppScanner(intent.getStringExtra(INTENT_SCAN_APP));
			thread.start();
			return START_STICKY;
		}
		else if (intent.hasExtra(INTENT_SCAN_WEBSITE)) {
			SingleWebsiteScanner thread = new SingleWebsiteScanner(intent.getStringExtra(INTENT_SCAN_WEBSITE));
			thread.start();
			return START_STICKY;
		}
		else if (intent.hasExtra(INTENT_CHECK_DB_UPDATE)) {
			Debug.log("Checking for database updates");
			// The check runs on its own thread, so this returns at once.
			checkForDatabaseUpdates();
			return START_STICKY;
		}
		else if (intent.hasExtra(INTENT_SCAN_WEBSITE)) {
			String url = intent.getStringExtra(INTENT_SCAN_WEBSITE);
			Debug.log("Scanning url " + url);
			return START_STICKY;
		}
		
		Debug.log("Returning START_NOT_STICKY");
		return START_NOT_STICKY;
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		
		Debug.log(TAG, "onBind");
		
		// Every binding client gets the same messenger, so all client messages reach
		// IncomingHandler.
		return messenger.getBinder();
	}
	
	@Override
	public void onTaskRemoved(Intent rootIntent) {
		Debug.log(TAG, "onTaskRemoved");
		// The task can be removed without onDestroy running, so the scan status is closed here
		// too, unless a scan thread still runs: it keeps the service going and closes the status
		// itself.
		if (scanThread == null || !scanThread.isAlive()) {
			prepareForShutdown();
		}
	}
	
	@Override
	public void onDestroy() {
		
		Debug.log(TAG, "onDestroy");
		
		super.onDestroy();
		
		prepareForShutdown();
	}
	
	private void prepareForShutdown() {
		// The engine is shut down first; then a status still marked in progress is closed with an
		// end time and NONE and saved, so a later start does not find a scan that no thread is
		// running.
		engine.onDestroy();
		if (engine.scanStatus.scanInProgress()) {//weird bug
			Debug.log(TAG, "onDestroy - Scan in progress bug");
			engine.scanStatus.endTime = new Date();
        	engine.scanStatus.inProgress = ScanStatus.Scanning.NONE;
        	engine.saveScanStatus();
		}
	}
	
	/**
	 * Invoked when we have nothing else left to do
	 */
	private synchronized void unload() {
		// Foreground status is dropped first either way. With a remote listener, it is told to
		// stop and the service stops ten seconds later; without one the service stops at once. The
		// stopping flag is cleared after stopSelf, so a later unload can schedule again.
		Debug.log(TAG, "unload");
		stopForeground(true);
		if (!stopping) {
			if (remoteListener != null) {
				Debug.log("ScanService scheduling unload in 10000ms");
				stopping = true;
				remoteListener.onStopListener();
				final Timer timer = new Timer();
				timer.schedule(new TimerTask() {
					@Override
					public void run() {
						stopSelf();
						stopping = false;
						// Cancelling the timer ends its background thread once the single task has
						// run.
						timer.cancel();
					}
				}, 10000);//wait 10 seconds before quitting
			}
			else {
				stopSelf();//immediately quit
			}
		}
	}
	
	private void checkForDatabaseUpdates() {
		// The update check involves network work, so it runs off the calling thread.
		new Thread() {
			public void run() {
				ThreatDatabase.checkForUpdates(ScanService.this, "http://updates.example/mobile/AntivirusEngine/db/databaseDescriptor", new UpdateListener() {
					@Override
					public void onUpdateAvailable(ThreatDatabaseDetails details) {
						Debug.log("Database update " + details.version + " was found");
						// With auto update on, the update is installed; if installing throws,
						// clients are told an update is available instead of updated.
						if (engine.isEnabled(Configuration.AUTO_UPDATE_DB)) {
							try {
								ThreatDatabase.installUpdate(ScanService.this);
								notifyListeners(Event.DatabaseUpdated, details);
							} catch (Exception e) {
								notifyListeners(Event.DatabaseUpdateAvailable, details);
							}
						}
						else {
							notifyListeners(Event.DatabaseUpdateAvailable, details);
						}
						// Only unloads when no full scan runs; a full scan unloads the service
						// itself when it ends.
						if (!engine.scanStatus.scanInProgress()) {
							unload();
						}
					}

					@Override
					public void onNoUpdateAvailable() {
						Debug.log("No database updates available at this time");
						notifyListeners(Event.NoDatabaseUpdateAvailable);
						if (!engine.scanStatus.scanInProgress()) {
							unload();
						}
					}
				});
			}
		}.start();
	}
	
	/**
	 * These overloads default the target to null, meaning all registered listeners, and the data
	 * to null.
	 */
	private static void notifyListeners(Event event) {
		notifyListeners(null, event, null);
	}

	private static void notifyListeners(Event event, Serializable data) {
		notifyListeners(null, event, data);
	}

	private static void notifyListeners(Messenger listener, Event event) {
		notifyListeners(listener, event, null);
	}
	
	private static void notifyListeners(Messenger listener, Event event, Serializable data) {

		// A message is built only when a targeted listener or at least one registered listener can
		// receive it.
		if (listener != null || listeners.size() > 0) {
			Message msg = Message.obtain();
			// Events travel by ordinal, so a client must decode them with the same Event order.
			msg.what = event.ordinal();
			if (data != null) {
				Bundle bundle = new Bundle();
				// Any data rides in the bundle under the key "data".
				bundle.putSerializable("data", data);
				msg.setData(bundle);
			}
			if (listener != null) {
				try {
					// A failed send, for instance to a client that has gone away, is logged and
					// does not stop delivery.
					listener.send(msg);
				} catch (Exception e) {
					Log.w("WARNING", e);
				}
			} else {
				// A copy, as clients register and deregister on the handler thread meanwhile.
				for (Messenger l : listeners.toArray(new Messenger[0])) {
					try {
						l.send(msg);
					} catch (Exception e) {
						Log.w("WARNING", e);
					}
				}
			}
		}
		
		// The remote listener gets every event, including those sent to a single messenger.
		if (remoteListener != null) {
			remoteListener.onEvent(event, data);
		}
	}
	
	private static void pause() {
		// Called on the scan thread between items; it blocks until resume clears the flag and
		// notifies. The loop rechecks the flag after each wake-up, and interruptions are ignored,
		// so only a cleared flag ends the wait.
		notifyListeners(Event.ScanPaused);
		synchronized(pauseScanLockObject) {
			while(engine.scanStatus.paused) {
                try {
                	pauseScanLockObject.wait();
                }
                catch(Exception exe) {}
			}
		}
		notifyListeners(Event.ScanResumed);
	}
	
	private static void resume() {
		// The flag is cleared before notifying, so a woken scan thread sees it false and leaves
		// its wait loop; when no scan is paused this does nothing.
		if (engine.scanPaused()) {
			engine.scanStatus.paused = false;
			synchronized(pauseScanLockObject) {
				pauseScanLockObject.notifyAll();
			}
		}
	}
	
	private static void checkConfigurationOverride(ConfigurationSet configuration) {
		// Called after ScanThread has loaded the engine defaults, so these values win for this
		// scan only. Each setting is read on its own: a value of the wrong type is logged and
		// skipped, and keys not listed here are ignored.
		if (configuration != null) {
			for (ConfigurationSetting setting : configuration.settings) {
				try {
					switch(setting.key) {
					case APP_SCAN_LOWER_DELAY:
						appScanLowerDelay = (Integer)setting.value;
						break;
					case APP_SCAN_UPPER_DELAY:
						appScanUpperDelay = (Integer)setting.value;
						break;
					case DEEP_SCAN_APPS:
						engine.scanStatus.deepScanEnabled = (Boolean)setting.value;
						break;
					case FILE_SCAN_LOWER_DELAY:
						fileScanLowerDelay = (Integer)setting.value;
						break;
					case FILE_SCAN_UPPER_DELAY:
						fileScanUpperDelay = (Integer)setting.value;
						break;
					case MINIMUN_SCAN_TIME:
						minimumScanTime = (Integer)setting.value;
						break;
					case SCAN_FILES:
						engine.scanStatus.fileScanEnabled = (Boolean)setting.value;
						break;
					case SCAN_ZIP_FILES:
						engine.scanStatus.zipFileScanEnabled = (Boolean)setting.value;
						break;
					default:
					}
				}
				catch(Exception e) {
					Debug.log("Could not read configuration setting", e);
				}
			}
		}
	}
	
	private static void delayIfNecessary() {
		// With a minimum scan time, each phase gets an equal share and each item is padded so the
		// phase ends near that share; otherwise a random delay per item is used. For example, a
		// minimum of 60000 ms with files enabled gives each phase 30000 ms; if 10 of 100 apps took
		// 1000 ms, 29000 ms remain, 100 ms per app, 90 apps left, so the delay is 29000 / 90 - 100
		// = 222 ms.
		long delayTime = 0;
		if (minimumScanTime > 0) {
			long sectionScanTime = minimumScanTime;
			// The app and file phases share the minimum time when both run.
			if (engine.scanStatus.fileScanEnabled) {//split minimum scan time by two
				sectionScanTime = minimumScanTime / 2;
			}
			// At least 10% must be scanned before estimating; this also means applicationsScanned
			// is above zero when it is used as a divisor, and zero available apps gives NaN, which
			// fails the test.
			if (engine.scanStatus.inProgress == ScanStatus.Scanning.APPS && 
					((float)engine.scanStatus.applicationsScanned / (float)engine.scanStatus.applicationsAvailable) >= .10) {//need 10% of applications to be scanned to begin calculating
				long appsToScan = engine.scanStatus.applicationsAvailable - engine.scanStatus.applicationsScanned;
				// Measured from the scan start, as the app phase comes first.
				long sectionDuration = System.currentTimeMillis() - engine.scanStatus.startTime.getTime();
				long averageTimePerItem = sectionDuration / engine.scanStatus.applicationsScanned;//average time to scan current number of apps
				long timeLeftForSection = sectionScanTime - sectionDuration;//time left to scan for apps
				if (timeLeftForSection <= 0) {//if completed already, finish immediately
					return;
				}
				long estimatedTimeToScanItem = sectionDuration / engine.scanStatus.applicationsScanned;//average time to scan individual application
				// If the remaining apps already need all the remaining time at the current pace,
				// no delay is added; for example, 20 of 200 done in 4000 ms means 200 ms each, and
				// 180 × 200 = 36000 ms exceeds the 26000 ms left.
				if (estimatedTimeToScanItem * appsToScan >= timeLeftForSection) {//if estimate is larger than time left to scan apps, do not add a delay
					return;
				}
				delayTime = (timeLeftForSection / appsToScan) - estimatedTimeToScanItem;//calculate delay
			}
			else if (engine.scanStatus.inProgress == ScanStatus.Scanning.FILES && 
					((float)engine.scanStatus.filesScanned / (float)engine.scanStatus.filesAvailable) >= .10) {//need 10% of files to be scanned to begin calculating
				long filesToScan = engine.scanStatus.filesAvailable - engine.scanStatus.filesScanned;
				// The file phase's elapsed time is the total elapsed minus the app share; for
				// example, 40000 ms since start with a 30000 ms share counts as 10000 ms of file
				// scanning.
				long sectionDuration = System.currentTimeMillis() - engine.scanStatus.startTime.getTime() - sectionScanTime;
				long averageTimePerItem = sectionDuration / engine.scanStatus.filesScanned;//average time to scan current number of files
				long timeLeftForSection = sectionScanTime - sectionDuration;//time left to scan for files
				if (timeLeftForSection <= 0) {//if completed already, finish immediately
					return;
				}
				long estimatedTimeToScanItem = sectionDuration / engine.scanStatus.filesScanned;//average time to scan individual file
				if (estimatedTimeToScanItem * filesToScan >= timeLeftForSection) {//if estimate is larger than time left to scan files, do not add a delay
					return;
				}
				delayTime = (timeLeftForSection / filesToScan) - estimatedTimeToScanItem;//calculate delay
			}
		}
		else if (engine.scanStatus.inProgress == ScanStatus.Scanning.APPS && appScanUpperDelay > 0) {
			// Gives lower to lower + upper - 1 ms. For example, lower 100 and upper 50 gives 100
			// to 149 ms. Each phase uses its own range.
			delayTime = delay.nextInt(appScanUpperDelay) + appScanLowerDelay;
		}
		else if (engine.scanStatus.inProgress == ScanStatus.Scanning.FILES && fileScanUpperDelay > 0) {
			// nextInt needs a positive bound, which the condition ensures; a zero upper delay
			// means no random delay even when a lower delay is set, and the minimum scan time mode
			// takes precedence over these ranges.
			delayTime = delay.nextInt(fileScanUpperDelay) + fileScanLowerDelay;
		}
		if (delayTime > 0) {
			// An interruption just ends the sleep early.
			try {Thread.sleep(delayTime);}catch(Exception e){}//sleep desired time
		}
	}
	
	/**
	 * Runs one full scan from start to end: it loads settings, counts the work, scans apps and
	 * then files, closes the status, reports results and analytics, and unloads the service. A
	 * partial wake lock keeps the CPU running for the whole run.
	 */
	private class ScanThread extends Thread {
		
		/**
		 * May be null, in which case only engine settings apply.
		 */
		private ConfigurationSet configuration = null;
		
		public ScanThread(ConfigurationSet configuration) {
			this.configuration = configuration;
		}
		
		public void run() {
			
			Debug.log(TAG, "scanStarted");

			@SuppressWarnings("deprecation")
			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			WakeLock wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAKE_LOCK_MSG);
			
			wakeLock.acquire();
			
			notifyListeners(Event.ScanPreparing);
			
			// Reset before reading, so a missing or non-Integer setting leaves 0, meaning no
			// minimum time.
			ScanService.minimumScanTime = 0;
			try {
				minimumScanTime = (Integer)engine.getConfiguration(Configuration.MINIMUN_SCAN_TIME);
			}
			catch(Exception e) {
				
			}

			// Reloaded for each scan, so overrides from an earlier scan do not carry over.
			ScanService.appScanLowerDelay = engine.getLowerDelay(Delay.APP_SCAN_DELAY);
			ScanService.appScanUpperDelay = engine.getUpperDelay(Delay.APP_SCAN_DELAY);
			ScanService.fileScanLowerDelay = engine.getLowerDelay(Delay.FILE_SCAN_DELAY);
			ScanService.fileScanUpperDelay = engine.getUpperDelay(Delay.FILE_SCAN_DELAY);
			
			// The status object is reused, so its counters and threat list are cleared here.
			engine.scanStatus.paused = false;
        	engine.scanStatus.filesScanned = 0;
        	engine.scanStatus.applicationsScanned = 0;
        	engine.scanStatus.threatsFound.clear();
        	engine.scanStatus.type = isScheduledScan ? ScanStatus.Type.SCHEDULED : ScanStatus.Type.REGULAR;
        	engine.scanStatus.appScanEnabled = true;//always true
        	engine.scanStatus.fileScanEnabled = engine.isEnabled(Configuration.SCAN_FILES);
			engine.scanStatus.deepScanEnabled = engine.isEnabled(Configuration.DEEP_SCAN_APPS);
			engine.scanStatus.zipFileScanEnabled = engine.isEnabled(Configuration.SCAN_ZIP_FILES);
        	engine.scanStatus.startTime = new Date();
        	engine.scanStatus.endTime = null;
        	
        	// Must follow the defaults above, or they would overwrite the overrides.
        	checkConfigurationOverride(configuration);
			
			PackageManager manager = getPackageManager();
		    /*determine number of applications*/
		    List<ApplicationInfo> packages = manager.getInstalledApplications(0);//number of applications to scan
		    engine.scanStatus.applicationsAvailable = packages.size();
			List<File> files = new ArrayList<>();
			if (engine.scanStatus.fileScanEnabled) {//if file scan enabled
				// The file list is taken once, so files created during the scan are not scanned.
				files = IOUtils.listAllFilesInExternalStorage();//number of files to scan
			    engine.scanStatus.filesAvailable = files.size();
			}
			else {
				engine.scanStatus.filesAvailable = 0;
			}
			engine.saveScanStatus();
			engine.tracker.send(new HitBuilders.EventBuilder("scans", "started").setLabel(isScheduledScan ? "scheduled" : "manual").build());
		    
		    Random r = new Random();
		    
		    Iterator<ApplicationInfo> iterator = packages.iterator();
		    ApplicationInfo app = null;
		    FileInspector fileInspector = null;
		    {//get file inspector
		    	try {
					fileInspector = ThreatDatabase.getCurrent(ScanService.this).getFileInspector();
					fileInspector.inspectZipFiles(engine.scanStatus.zipFileScanEnabled);
			    }
			    catch(Exception e) {
			    	Debug.log("Problem getting file inspector", e);
			    }
		    }
			
		    // Set before ScanStarted, so a client that connects now gets the apps phase from
		    // IncomingHandler.
		    engine.scanStatus.inProgress = ScanStatus.Scanning.APPS;
		    notifyListeners(Event.ScanStarted);
		    if (remoteListener != null) {
		    	SystemNotification notification = remoteListener.getSystemNotification();
		    	if (notification != null) {
		    		Debug.log(TAG, "Scan service moving to foreground task");
					// Running in the foreground with the listener's notification keeps the service
					// alive through a long scan.
					startForeground(notification.notificationId, notification.notification);
		    	}
		    	else {
		    		Debug.log(TAG, "Scan service could not move to foreground task, no SystemNotification object");
		    	}
		    }
		    try {
		    	notifyListeners(Event.ScanningApps);
		    	// If the application inspector can't be obtained, the whole app loop is skipped by
		    	// the outer catch and the file phase still runs.
		    	AndroidApplicationInspector applicationInspector = ThreatDatabase.getCurrent(ScanService.this).getApplicationInspector();
		    	while(iterator.hasNext() && !cancelScan) {
		    		try {
		    			// Pause and cancel are only seen between apps, so one app's inspection
		    			// always finishes.
		    			if (engine.scanPaused()) {
		    				pause();
		    			}
		    			delayIfNecessary();
		    		    app = iterator.next();
				    	// The deep scan of the package archive runs only when the quick inspection
				    	// found nothing, so an app is added at most once.
				    	if (applicationInspector.inspect(app).size() > 0) {
				    		engine.scanStatus.threatsFound.add(new Threat(app));
				    	}
				    	else if (engine.scanStatus.deepScanEnabled) {
		        			if (fileInspector.inspectJar(new Inspectable(new File(app.publicSourceDir)), true).size() > 0) {
		        				engine.scanStatus.threatsFound.add(new Threat(app));
		        			}
						}
		    		}
	        		catch(Exception inner) {
	        			Debug.log("Problem scanning app", inner);
	        		}
	        		// Counted even when its inspection threw, so applicationsScanned reaches
	        		// applicationsAvailable at the end.
	        		engine.scanStatus.applicationsScanned += 1;
	        		notifyListeners(Event.ScanUpdate);
		    	}
		    }
		    catch(Exception e) {
		    	Debug.log("Problem getting application inspector", e);
		    }
	    	
	    	// Otherwise filesAvailable drops to 0, so progress no longer expects files.
	    	if (engine.scanStatus.fileScanEnabled && fileInspector != null && !cancelScan) {
	    		engine.scanStatus.inProgress = ScanStatus.Scanning.FILES;
	    		engine.saveScanStatus();
	    		notifyListeners(Event.ScanningFiles);
		    	try {
		    		// The catch sits outside the loop, so an exception on one file ends the whole
		    		// file phase, unlike the app loop where each app has its own catch.
		    		for(File file : files) {
		        		if (!cancelScan) {
			        		if (engine.scanPaused()) {
			    				pause();
			    			}
		        			delayIfNecessary();
		        			if (fileInspector.deepInspect(new Inspectable(file), true).size() > 0) {
		        				engine.scanStatus.threatsFound.add(new Threat(file));
		        			}
		        			engine.scanStatus.filesScanned += 1;
		        			notifyListeners(Event.ScanUpdate);
		        		}
		        		else {
		        			break;
		        		}
		        	}
		    	}
		    	catch(Exception e) {
		    		Debug.log("Problem getting file inspector", e);
		    	}
	    	}
	    	else {
	    		engine.scanStatus.filesAvailable = 0;
	    	}
	    	
	    	// The status is closed and saved before the final events, so listeners reading it see
	    	// the scan finished.
	    	engine.scanStatus.endTime = new Date();
        	engine.scanStatus.inProgress = ScanStatus.Scanning.NONE;
        	engine.saveScanStatus();
        	// The foreground notification goes now, before the listener posts the finished state
        	// under the same id; leaving the foreground later, in unload, would remove that too.
        	stopForeground(true);
        	
		    // The cancel flag is cleared here, so the next scan starts uncancelled.
		    if (cancelScan) {
		    	notifyListeners(Event.ScanCanceled);
		    	cancelScan = false;
		    	engine.tracker.send(new HitBuilders.EventBuilder("scans", "cancelled").setLabel(isScheduledScan ? "scheduled" : "manual").build());
		    }
		    else {
		    	
		    	notifyListeners(Event.ScanComplete);
		    }
		    
		    // Scheduled and manual scans report the same figures under different labels; threats
		    // are counted per type, and website threats, which a full scan does not produce, are
		    // not reported.
		    if (isScheduledScan) {
		    	engine.tracker.send(new HitBuilders.EventBuilder("scans", "scanned").setLabel("apps-scheduledScan").setValue(engine.scanStatus.applicationsScanned).build());
				engine.tracker.send(new HitBuilders.EventBuilder("scans", "scanned").setLabel("files-scheduledScan").setValue(engine.scanStatus.filesScanned).build());
				if (engine.scanStatus.threatsFound.size() > 0) {
					Map<Threat.Type, List<Threat>> threatsByType = engine.scanStatus.getThreatsByType();
					for (Threat.Type key : threatsByType.keySet()) {
						switch(key) {
						case Application: {
							engine.tracker.send(new HitBuilders.EventBuilder("threats", "detected").setLabel("apps-scheduledScan").setValue(threatsByType.get(key).size()).build());
							break;
						}
						case File: {
							engine.tracker.send(new HitBuilders.EventBuilder("threats", "detected").setLabel("files-scheduledScan").setValue(threatsByType.get(key).size()).build());
							break;
						}
						case Website:
						default: {
							break;
						}
						}
					}
				}
		    }
		    else {
				engine.tracker.send(new HitBuilders.EventBuilder("scans", "scanned").setLabel("apps-manualScan").setValue(engine.scanStatus.applicationsScanned).build());
				engine.tracker.send(new HitBuilders.EventBuilder("scans", "scanned").setLabel("files-manualScan").setValue(engine.scanStatus.filesScanned).build());
				if (engine.scanStatus.threatsFound.size() > 0) {
					Map<Threat.Type, List<Threat>> threatsByType = engine.scanStatus.getThreatsByType();
					for (Threat.Type key : threatsByType.keySet()) {
						switch(key) {
						case Application: {
							engine.tracker.send(new HitBuilders.EventBuilder("threats", "detected").setLabel("apps-manualScan").setValue(threatsByType.get(key).size()).build());
							break;
						}
						case File: {
							engine.tracker.send(new HitBuilders.EventBuilder("threats", "detected").setLabel("files-manualScan").setValue(threatsByType.get(key).size()).build());
							break;
						}
						case Website:
						default: {
							break;
						}
						}
					}
				}
		    }
			
		    // Lifetime totals across all scans, saved after each one.
		    engine.deviceAnalytics.appsScanned += engine.scanStatus.applicationsScanned;
		    engine.deviceAnalytics.filesScanned += engine.scanStatus.filesScanned;
		    engine.deviceAnalytics.threatsCaught += engine.scanStatus.threatsFound.size();
		    engine.deviceAnalytics.numberOfScans += 1;
		    engine.saveDeviceAnalytics();

        	// Released only here, after all reporting, just before the service unloads.
        	wakeLock.release();
        	unload();
		}
	}
	
	/**
	 * Scans one installed package and reports the result with the NewApp events; a deep scan of
	 * its archive follows only when the quick inspection finds nothing and deep scanning is
	 * enabled.
	 */
	private class SingleAppScanner extends Thread {
		
		private String packageName = null;
		
		public SingleAppScanner(String packageName) {
			this.packageName = packageName;
		}
		
		public void run() {
			if (packageName != null ) {
				Debug.log(TAG, "singleAppScan - " + packageName);
				try {
					notifyListeners(Event.ScanningNewApp, packageName);
					engine.tracker.send(new HitBuilders.EventBuilder("scans", "scanned").setLabel("apps-realTimeScan").build());
					PackageManager manager = getPackageManager();
					// An unknown package name makes this throw, which lands in the catch below and
					// is reported as ScanningNewAppError.
					ApplicationInfo info =  manager.getApplicationInfo(packageName, 0);
					AndroidApplicationInspector applicationInspector = ThreatDatabase.getCurrent(ScanService.this).getApplicationInspector();
					Threat threat = null;
					if (applicationInspector.inspect(info).size() > 0) {
			    		threat = new Threat(info);
			    	}
					else if (engine.isEnabled(Configuration.DEEP_SCAN_APPS)) {
						try {
							FileInspector fileInspector = ThreatDatabase.getCurrent(ScanService.this).getFileInspector();
							if (fileInspector.inspectJar(new Inspectable(new File(info.publicSourceDir)), true).size() > 0) {
								threat = new Threat(info);
							}
					    }
					    catch(Exception e) {
					    	Debug.log("Problem getting file inspector", e);
					    }
					}
					// A threat is added to the saved status only while no full scan runs, so it
					// can't disturb that scan's list; an equal threat already present is not added
					// again.
					if (threat != null && !engine.scanStatus.scanInProgress()) {
						if (!engine.scanStatus.threatsFound.contains(threat)) {
							engine.scanStatus.threatsFound.add(threat);
							engine.saveScanStatus();
						}
					}
					// Lifetime analytics count the app and any threat whether or not it went into
					// the status.
					engine.deviceAnalytics.appsScanned += 1;
				    if (threat != null) {
				    	engine.deviceAnalytics.threatsCaught += 1;
				    }
				    engine.saveDeviceAnalytics();
				    if (threat == null) {
				    	notifyListeners(Event.NewAppSafe, packageName);
				    }
				    else {
				    	engine.tracker.send(new HitBuilders.EventBuilder("threats", "detected").setValue(1).setLabel("apps-realTimeScan").build());
				    	notifyListeners(Event.NewAppThreat, threat);
				    	// The service unloads only after a threat is found and no full scan runs;
				    	// a safe result leaves it running.
				    	if (!engine.scanStatus.scanInProgress()) {
							unload();
						}
					}
				}
				catch(Exception e) {
					Debug.log("Problem getting file inspector", e);
					notifyListeners(Event.ScanningNewAppError, e);
				}
			}
		}
	}
	
	/**
	 * Scans one file; a null, missing or empty file is skipped without any event.
	 */
	private class SingleFileScanner extends Thread {
		
		private File file = null;
		
		public SingleFileScanner(File file) {
			this.file = file;
		}
		
		public void run() {
			if (file != null && file.exists() && file.length() != 0) {
				Debug.log(TAG, "singleFileScan - " + file.getName());
				try {
					notifyListeners(Event.ScanningNewFile, file);
					FileInspector fileInspector = ThreatDatabase.getCurrent(ScanService.this).getFileInspector();
					// The current zip setting is applied before each inspection.
					fileInspector.inspectZipFiles(engine.isEnabled(Configuration.SCAN_ZIP_FILES));
					engine.tracker.send(new HitBuilders.EventBuilder("scans", "scanned").setLabel("files-realTimeScan").build());
					Threat threat = null;
        			if (fileInspector.deepInspect(new Inspectable(file), true).size() > 0) {
        				threat = new Threat(file);
        			}
        			// As with apps, the threat joins the saved status only when no full scan runs
        			// and it isn't already there.
        			if (threat != null && !engine.scanStatus.scanInProgress()) {
        				if (!engine.scanStatus.threatsFound.contains(threat)) {
    						engine.scanStatus.threatsFound.add(threat);
    						engine.saveScanStatus();
        				}
        			}
        			engine.deviceAnalytics.filesScanned += 1;
    				if (threat != null) {
    					engine.deviceAnalytics.threatsCaught += 1;
    				}
    				engine.saveDeviceAnalytics();
					if (threat == null) {
						Debug.log("File is safe: " + file);
		        		notifyListeners(Event.NewFileSafe, file);
		        	}
					else {
						engine.tracker.send(new HitBuilders.EventBuilder("threats", "detected").setLabel("files-realTimeScan").setValue(1).build());
						notifyListeners(Event.NewFileThreat, threat);
						if (!engine.scanStatus.scanInProgress()) {
							unload();
						}
					}
				}
				catch(Exception e) {
					Debug.log("Problem getting file inspector", e);
					notifyListeners(Event.ScanningNewFileError, e);
				}
			}
		}
	}
	
	/**
	 * Checks one URL, only when safe browsing is enabled and the URL is not empty; results go to
	 * analytics and events but not to the scan status.
	 */
	private class SingleWebsiteScanner extends Thread {
		
		private String url = null;
		
		public SingleWebsiteScanner(String url) {
			this.url = url;
		}
		
		public void run() {
			if (engine.isEnabled(Configuration.SAFE_BROWSING) && url != null && !url.isEmpty()) {
				Debug.log(TAG, "urlScan - " + url);
				try {
					notifyListeners(Event.ScanningWebsite, url);
					engine.tracker.send(new HitBuilders.EventBuilder("scans", "scanned").setLabel("websites-realTimeScan").build());
					WebsiteInspector websiteInspector = ThreatDatabase.getCurrent(ScanService.this).getWebsiteInspector();
					Threat threat = null;
					if (websiteInspector.shallowInspect(new InspectableWebsite(url), true).size() > 0) {
			    		threat = new Threat(url, Type.Website);
			    	}
					engine.deviceAnalytics.websitesMonitored += 1;
					if (threat != null) {
						engine.deviceAnalytics.threatsCaught += 1;
					}
				    engine.saveDeviceAnalytics();
					if (threat == null) {
						Debug.log("Website is safe: " + url);
						notifyListeners(Event.WebsiteSafe, url);
					}
					else {
						Debug.log("Malicious website detected: " + url);
						engine.tracker.send(new HitBuilders.EventBuilder("threats", "detected").setLabel("websites-realTimeScan").setValue(1).build());
						notifyListeners(Event.WebsiteThreat, threat);
						if (!engine.scanStatus.scanInProgress()) {
							unload();
						}
					}
				}
				catch(Exception e) {
					Debug.log("Problem scanning url " + url, e);
					notifyListeners(Event.ScanningWebsiteError, e);
				}
			}
		}
	}
	
	/**
	 * Handler of incoming messages from clients.
	 */
	private static class IncomingHandler extends Handler {
	    @Override
	    public void handleMessage(Message msg) {
	        switch (msg.what) {
	            case MSG_REGISTER_LISTENER: {
	                // No break here: registration falls through to the update case, so a new
	                // listener at once gets Connected and, while a scan runs, ScanStarted and its
	                // current phase.
	                listeners.add(msg.replyTo);
	            }
	            case MSG_UPDATE_LISTENER:{
	            	// A PREPARING or finished scan sends only Connected.
	            	notifyListeners(msg.replyTo, Event.Connected);
	    			if (engine.scanStatus.inProgress == ScanStatus.Scanning.APPS) {
	    				notifyListeners(msg.replyTo, Event.ScanStarted);
	    				notifyListeners(msg.replyTo, Event.ScanningApps);
	    			}
	    			else if (engine.scanStatus.inProgress == ScanStatus.Scanning.FILES) {
	    				notifyListeners(msg.replyTo, Event.ScanStarted);
	    				notifyListeners(msg.replyTo, Event.ScanningFiles);
	    			}
	            	break;
	            }
	            case MSG_DEREGISTER_LISTENER: {
	                listeners.remove(msg.replyTo);
	                break;
	            }
	            case MSG_CANCEL_SCAN: {
	            	if (engine.scanStatus.scanInProgress()) {
	            		// Resuming first wakes a paused scan thread; otherwise it would keep
	            		// waiting and never reach its cancel check.
	            		resume();
	            		cancelScan = true;
	            	}
	            	break;
	            }
	            case MSG_PAUSE_SCAN: {
	            	if (engine.scanStatus.scanInProgress()) {
	            		// Only the flag is set; the scan thread blocks at the start of its next
	            		// item.
	            		engine.scanStatus.paused = true;
	            	}
	            	break;
	            }
	            case MSG_RESUME_SCAN: {
	            	resume();
	            	break;
	            }
	            default:
	                super.handleMessage(msg);
	        }
	    }
	}
}
