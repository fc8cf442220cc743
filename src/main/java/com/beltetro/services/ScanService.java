/*
 * Runs virus scans of installed apps and external-storage files as an Android service, driven by
 * intent extras and reporting to bound clients through a Messenger. onStartCommand picks one job
 * per intent: a full or scheduled scan on ScanThread once the subscription status is known, a
 * single file or package on its own thread, or a database update check and its alarm. The full
 * scan writes progress into the shared scanStatus. Listeners receive that object in
 * MSG_SCAN_UPDATE messages, and NotificationThread turns it into a progress bar every two seconds.
 * When the scan finishes, a spoken summary is queued and stopSelf is set, so the utterance
 * callbacks stop the service once speech ends; without speech the service stops at once.
 */
package com.beltetro.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.beltetro.Application;
import com.beltetro.Constants;
import com.beltetro.DeviceAnalytics;
import com.beltetro.R;
import com.beltetro.Utils;
import com.beltetro.activities.ThreatDetectedActivity;
import com.quatelin.antivirus.engine.AntivirusEngineConstants;
import com.quatelin.antivirus.engine.AntivirusEngineConstants.Scanning;
import com.quatelin.antivirus.engine.ScanStatus;
import com.quatelin.antivirus.engine.Threat;
import com.quatelin.antivirus.engine.ThreatDatabase;
import com.quatelin.io.inspector.FileInspector;
import com.quatelin.io.inspector.Inspectable;
import com.quatelin.mobile.application.AndroidApplicationInspector;
import com.quatelin.mobile.billing.Subscription;
import com.quatelin.mobile.config.Settings;
import com.quatelin.mobile.debug.Debug;
import com.quatelin.mobile.io.IOUtils;
import com.google.analytics.tracking.android.MapBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Vector;

/**
 * Scans the device
 * 
 * Optional Intent extras:
 * 
 *     INTENT_SCAN_ALL - scan all installed apps and files
 *     INTENT_SCAN_APP - scan a single installed package
 *     INTENT_SCAN_FILE - scan a single file
 */
public class ScanService extends Service {
    /**
     * Passed to Utils.showNotification in place of an id by both single scanners, which keep the
     * id it returns for later updates and for the threat activity.
     */
    private static final int NO_ID = -1;
    
    /**
     * onStartCommand only checks whether each key is present, in the order scan all or scheduled
     * scan, file, app, database check, schedule database check, so an intent carrying two keys
     * runs only the first match. INTENT_SCAN_FILE and INTENT_SCAN_APP carry the path or package
     * name as a string value.
     */
    public static final String INTENT_SCAN_ALL = "scanAll";
    public static final String INTENT_SCAN_APP = "scanApp";
    public static final String INTENT_SCAN_FILE = "scanFile";
    public static final String INTENT_CHECK_DB_UPDATE = "checkDbUpdate";
    public static final String INTENT_SCHEDULE_DB_CHECK = "scheduleDbCheck";
    public static final String INTENT_RUN_SCHEDULED_SCAN = "runScheduledScan";
    
    
    // Message list
    public static final int MSG_REGISTER_LISTENER = 327;
    /**
     * Client-to-service messages; register and deregister use msg.replyTo as the listener to add
     * or remove, and cancel is ignored when no full scan runs.
     */
    public static final int MSG_DEREGISTER_LISTENER = 328;
    public static final int MSG_CANCEL_SCAN = 329;
    /**
     * Service-to-listener messages: the two started messages name the phase that began,
     * MSG_SCAN_UPDATE carries scanStatus in obj, and MSG_SCAN_COMPLETE carries only its what code.
     */
    public static final int MSG_APP_SCAN_STARTED = 635;
    public static final int MSG_FILE_SCAN_STARTED = 636;
    public static final int MSG_SCAN_UPDATE = 637;
    public static final int MSG_SCAN_COMPLETE = 638;
    
    /**
     * Request code shared by every PendingIntent lookup for the database check, so FLAG_NO_CREATE
     * can tell whether a check alarm is already pending.
     */
    private static final int DB_CHECK_ID = 753;
    
    
    
    /**
     * Static, so it reads the same across service instances. NONE lets a new full scan start. APPS
     * or FILES tells late-registering listeners which phase to report, and keeps single scans and
     * database checks from saving status or stopping the service.
     */
    public static AntivirusEngineConstants.Scanning scanInProgress = AntivirusEngineConstants.Scanning.NONE;
    
    private static Thread scanThread = null;
    /**
     * ScanThread creates this thread and sets its stop flag at the end of run to end the progress
     * loop.
     */
    private static NotificationThread notificationThread = null;
    
    /**
     * Changed on the handler's thread and read from scan threads; Vector synchronizes each call,
     * and senders loop over a copy so an add or remove during sending does not disturb the loop.
     */
    private Vector<Messenger> listeners = new Vector<Messenger>();
    /**
     * onBind hands out this binder, so every client message runs IncomingHandler.handleMessage on
     * the thread that built the handler, the main thread here.
     */
    private Messenger messenger = new Messenger(new IncomingHandler());
    /**
     * Set by MSG_CANCEL_SCAN and polled once per item in both loops of ScanThread, which clears it
     * at the end after copying it into wasCanceled.
     */
    private boolean cancelScan = false;
    /**
     * One object is reused for every full scan, sent in each update message and saved as the last
     * scan. Scanned counters and the threat list are reset when a scan starts, and the available
     * counts are recomputed.
     */
    private ScanStatus scanStatus = new ScanStatus();
    private TextToSpeech talker = null;
    // Speech given an utterance id reports when it is done, so the service can stop then
    private HashMap<String, String> utterance = new HashMap<String, String>();
    /**
     * False until onInit reports success, so a scan that ends before the engine is ready stops the
     * service without speaking.
     */
    private boolean supportsTTS = false;
    private boolean isSubscribed = false;
    /**
     * Once true, the end or failure of any utterance stops the service. The full scan sets it when
     * it ends, and single scans set it on a hit while no full scan runs.
     */
    private boolean stopSelf = false;
    /**
     * Chooses the notification id and texts, and makes ScanThread book the next scheduled scan.
     */
    private boolean isScheduledScan = false;
    /**
     * Copied from cancelScan when a scan ends, read by updateNotificationDone to pick the canceled
     * text, then reset there.
     */
    private boolean wasCanceled = false;
    
    /**
     * Null makes the next updateNotification post a new notification; updateNotificationDone sets
     * it back to null.
     */
    private NotificationCompat.Builder notification = null;
    
    /**
     * These defaults are overwritten from settings at the start of each full scan; there
     * deepScanApk defaults to false.
     */
    private boolean scanningFiles = true;
    private boolean deepScanApk = true;
    private boolean scanZipFiles = true;
    


    
    @Override
    public void onCreate() {
        super.onCreate();
        
        // Engine setup is asynchronous; onInit runs later and only then sets supportsTTS and the
        // language.
        talker = new TextToSpeech(this, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                supportsTTS = status == TextToSpeech.SUCCESS;
                
                // The language can only be set once the engine is ready
                if(supportsTTS) {
                    talker.setLanguage(Locale.getDefault());
                }
            }
            
        });
        
        utterance.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "scanService");
        
        // UtteranceProgressListener exists from API 15; older releases use the legacy completion
        // listener below. onDone and onError both stop the service when stopSelf is set, so a
        // failed utterance still ends it.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            talker.setOnUtteranceProgressListener(new UtteranceProgressListener() {

                @Override
                public void onDone(String utteranceId) {
                    if(stopSelf) {
                        stopSelf();
                    }
                }

                @Override
                public void onError(String utteranceId) {
                    if(stopSelf) {
                        stopSelf();
                    }
                }

                @Override
                public void onStart(String utteranceId) { }
                
            });
        } else {
            talker.setOnUtteranceCompletedListener(onUtteranceCompletedListener);
        }
    }
    
    
    /**
     * Field initializers run before onCreate, so this listener already exists when onCreate
     * registers it.
     */
    private TextToSpeech.OnUtteranceCompletedListener onUtteranceCompletedListener = new TextToSpeech.OnUtteranceCompletedListener() {
        @Override
        public void onUtteranceCompleted(String utterance) {
            if(stopSelf) {
                stopSelf();
            }
        }
    };
    
    
    
    
    
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // Stays START_NOT_STICKY unless a job starts work that outlives this call.
        int startMode = START_NOT_STICKY;
        
        if(intent != null) {
            
            // A scheduled scan takes the same path as a full scan and is only told apart later
            // through isScheduledScan.
            if(intent.hasExtra(INTENT_SCAN_ALL) || intent.hasExtra(INTENT_RUN_SCHEDULED_SCAN)) {
                
                // A full scan starts only when none is running; otherwise the intent is ignored
                // and START_NOT_STICKY is returned.
                synchronized(this) {
    
                    if(scanInProgress == Scanning.NONE) {

                        // Tell the service to check the users subscription status
                        Application.getSubscriptionChecker().checkStatus(this, new Subscription.StatusListener() {
                            @Override
                            public void onStatusAvailable(Subscription.Status status) {
                                // A Pro build counts as subscribed whatever the checker says,
                                // which selects the _SUBSCRIBED delay constants in ScanThread.
                                if(Constants.VERSION == Constants.Version.Pro) {
                                    status =  Subscription.Status.Subscribed;
                                }
                                
                                isScheduledScan = intent.hasExtra(INTENT_RUN_SCHEDULED_SCAN);
                                isSubscribed = (status == Subscription.Status.Subscribed);
                                
                                startForeground(0, null);
                                
                                // Set here as well as in ScanThread, so an intent that arrives
                                // after this callback sees a scan in progress before the thread
                                // runs.
                                scanInProgress = Scanning.APPS;
                                scanThread = new ScanThread();
                                scanThread.start();
                            }
                        });
                            
                        // Returned as soon as the check is requested, even though the scan itself
                        // begins in the callback.
                        startMode = START_STICKY;
                    }
                }
            }
            else if(intent.hasExtra(INTENT_SCAN_FILE)) {
                // The file is inspected off the main thread; the scanner skips a file that is
                // missing or empty.
                SingleFileScanner thread = new SingleFileScanner(new File(intent.getStringExtra(INTENT_SCAN_FILE)));
                thread.start();
                startMode = START_STICKY;
            }
            else if(intent.hasExtra(INTENT_SCAN_APP)) {
                // A null package name makes the thread return without doing anything.
                SingleAppScanner thread = new SingleAppScanner(intent.getStringExtra(INTENT_SCAN_APP));
                thread.start();
                startMode = START_STICKY;
            }
            else if(intent.hasExtra(INTENT_CHECK_DB_UPDATE)) {
                Debug.log("Checking for database updates");
                // Returns at once; the check, rescheduling and stopping all happen on a thread of
                // its own.
                checkForDatabaseUpdates();
                startMode = START_STICKY;
            }
            else if(intent.hasExtra(INTENT_SCHEDULE_DB_CHECK)) {
                Debug.log("Scheduling database update check");
                // No work outlives this call, so START_NOT_STICKY is kept.
                scheduleNextUpdateCheck();
            }
        }
        
        return startMode;
    }
    
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        
        if(talker != null) {
            // Releases the speech engine; anything still being spoken ends here.
            talker.shutdown();
        }
    }

    
    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    
    private void updateNotification() {
        // Two fixed ids keep scheduled and manual scan notifications apart; updateNotificationDone
        // uses the same pair.
        int id = isScheduledScan ? 57737 : 67886;
        
        // The first call posts a notification through Utils.showNotification and keeps its
        // builder; later calls only move the bar. For example, 40 apps and 200 files available,
        // with 40 and 50 done, gives progress 90 of 240.
        if(notification == null) {
            Debug.log("NOTIFICATION NULL");
            notification = Utils.showNotification(
                    this, 
                    id, 
                    (isScheduledScan ? getString(R.string.scheduledScanRunning) : getString(R.string.scanInProgress)), 
                    true, 
                    (int)(this.scanStatus.filesAvailable + this.scanStatus.applicationsAvailable), 
                    (int)(this.scanStatus.filesScanned + this.scanStatus.applicationsScanned)
            );
        } else {
            Debug.log("NOTIFICATION NOT NULL");
            notification.setProgress(
                    (int)(this.scanStatus.filesAvailable + this.scanStatus.applicationsAvailable), 
                    (int)(this.scanStatus.filesScanned + this.scanStatus.applicationsScanned), 
                    false
            );
            
            Utils.getNotificationManager(this).notify(id, notification.build());
        }
    }
    
    
    private void updateNotificationDone() {
        // For a manual scan with three threats the text is the complete string, " - ", then the
        // multiple-threats string with ::NUM:: replaced by 3. A canceled scan swaps only the first
        // part, and zero threats uses a space instead of " - ".
        String msg = ((isScheduledScan) ? getString(R.string.notificationAutoScanComplete) : getString(R.string.notificationScanComplete));
        
        if(wasCanceled) {
            msg = getString(R.string.notificationScanCanceled);
        }
        
        if(scanStatus.threatsFound.size() == 0) {
            msg += " " + getString(R.string.notificationNoThreats);
        }
        else if(scanStatus.threatsFound.size() == 1) {
            msg += " - " + getString(R.string.notificationThreatFound);
        }
        else {
            msg += " - " + getString(R.string.notificationThreatsFound).replaceAll("::NUM::", Integer.toString(scanStatus.threatsFound.size()));
        }
        
        // Posted under the same id with progress off, so it replaces the progress notification;
        // clearing the builder makes the next scan start a fresh one.
        Utils.showNotification(this, (isScheduledScan ? 57737 : 67886), msg, false, 0, 0);
        
        notification = null;
        wasCanceled = false;
    }
    
    
    
    
    /**
     * Each listener gets its own copy through Message.obtain(msg), because a Message can be
     * delivered only once. A failing send is logged and the remaining listeners still get theirs.
     */
    private void notifyListenersScanUpdate() {
        if(listeners.size() != 0) {
            // Notify all listeners
            Message msg = Message.obtain();
            msg.what = MSG_SCAN_UPDATE;
            msg.obj = this.scanStatus;
            for(Messenger listener:new Vector<Messenger>(listeners)) {
                try { 
                    listener.send(Message.obtain(msg));
                    
                } catch(Exception e) {
                    Log.w("WARNING", e);
                }
            }
        }
    }
    
    
    
    
    /**
     * Sends a message that carries only its what code, using the same per-listener copy and
     * logging as notifyListenersScanUpdate.
     */
    private void notifyListenersScanStatusChange(int messageId) {
        if(listeners.size() != 0) {
            Message msg = Message.obtain();
            msg.what = messageId;
            
            // Notify all listeners
            for(Messenger listener:new Vector<Messenger>(listeners)) {
                try { 
                    listener.send(Message.obtain(msg));
                    
                } catch(Exception e) {
                    Log.w("WARNING", e);
                }
            }
            
            // The completion notification is posted here only while at least one listener is
            // registered; otherwise it comes only from NotificationThread when it stops.
            if(messageId == MSG_SCAN_COMPLETE) {
                updateNotificationDone();
            }
        }
    }
    
    
    
    
    
 
    /**
     * Runs one full scan from start to end: wake lock, settings, the apps phase, the files phase,
     * saved status, analytics, then speech or stop. The partial wake lock keeps the CPU running
     * with the screen off until the last line of run.
     */
    private class ScanThread extends Thread {
        
        public void run() {
            PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
            PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getString(R.string.wakeLock));
            
            // Keep the process alive
            wakeLock.acquire();
            
            // The next scheduled scan is booked before scanning, so the schedule goes on even if
            // this run is canceled or fails.
            if(ScanService.this.isScheduledScan) {
                scheduleNextScan();
            }
            
            
            // Get some settings
            scanningFiles = Settings.getInstance().getBoolean("scanFiles", true);
            // Read fresh for every scan, so a settings change applies from the next scan.
            deepScanApk = Settings.getInstance().getBoolean("deepScanApk", false);
            scanZipFiles = Settings.getInstance().getBoolean("scanZipFiles", true);
            
            
            // Notify listeners a scan is starting
            ScanService.scanInProgress = Scanning.APPS;
            // The available counts are set further down, once the app and file lists are read.
            scanStatus.filesScanned = 0;
            scanStatus.applicationsScanned = 0;
            scanStatus.threatsFound.clear();
            scanStatus.inProgress = Scanning.APPS;
            // A started message is followed by a full status, so listeners can open their scan
            // view with the current counts.
            notifyListenersScanStatusChange(MSG_APP_SCAN_STARTED);
            notifyListenersScanUpdate();
            
            // Start the notification thread
            notificationThread = new NotificationThread();
            notificationThread.start();
            
            // Get an iterator for the installed applications
            PackageManager packageManager = ScanService.this.getPackageManager();
            // Flags of 0 list every installed package, including system apps.
            List<ApplicationInfo> applications = packageManager.getInstalledApplications(0);
            ScanService.this.scanStatus.applicationsAvailable = applications.size();
            Iterator<ApplicationInfo> applicationIterator;
            
            // Get a list of all the files in the devices external storage
            List<File> files = new ArrayList<File>();
            Iterator<File> fileIterator;
            // With file scanning off, the list stays empty and filesAvailable is 0, so the
            // progress total counts apps only.
            if(scanningFiles) {
                files = IOUtils.listAllFilesInExternalStorage();
                ScanService.this.scanStatus.filesAvailable = files.size();
            } else {
                ScanService.this.scanStatus.filesAvailable = 0;
            }
            
            // Setup a pseudo-random number generator to choose how long to wait between scans
            Random generator = new Random();
            
            // Select how long to wait between apps
            int maxAppDelay = (isSubscribed ? Constants.MAX_APP_DELAY_SUBSCRIBED : Constants.MAX_APP_DELAY);
            int minAppDelay = (isSubscribed ? Constants.MIN_APP_DELAY_SUBSCRIBED : Constants.MIN_APP_DELAY);
            // Per-file pauses below draw on the _SUBSCRIBED or the regular constants, depending on
            // isSubscribed.
            int maxFileDelay = (isSubscribed ? Constants.MAX_FILE_DELAY_SUBSCRIBED : Constants.MAX_FILE_DELAY);
            int minFileDelay = (isSubscribed ? Constants.MIN_FILE_DELAY_SUBSCRIBED : Constants.MIN_FILE_DELAY);
            
            // Get the file inspector
            FileInspector fileInspector = null;
            
            // If the lookup fails, fileInspector stays null and the file phase is skipped. A deep
            // APK check then throws inside the per-app try, and that app counts as scanned without
            // a threat.
            try {
                fileInspector = ThreatDatabase.getCurrent(ScanService.this).getFileInspector();
                fileInspector.inspectZipFiles(scanZipFiles);
            } catch(Exception e) {
                Debug.log("Problem getting file inspector", e);
            }
            
            // Start iterating through the applications
            AndroidApplicationInspector appInspector;
            
            // If the app inspector can't be obtained, the whole apps phase is skipped and the scan
            // goes on to files.
            try {
                appInspector = ThreatDatabase.getCurrent(ScanService.this).getApplicationInspector();
                
                applicationIterator = applications.iterator();
                // cancelScan is checked once per app, so a cancel takes effect after the current
                // app finishes.
                while(applicationIterator.hasNext() && !cancelScan) {
                    try {
                        ApplicationInfo appInfo = applicationIterator.next();
                        
                        // Each app adds at most one threat: a hit from the app inspector, or, with
                        // deep scan on, a hit when its APK at publicSourceDir is inspected as a
                        // jar.
                        if(appInspector.inspect(appInfo).size() > 0) {
                            ScanService.this.scanStatus.threatsFound.add(new Threat(appInfo));
                        } 
                        else if(deepScanApk) {
                            
                            if(fileInspector.inspectJar(new Inspectable(new File(appInfo.publicSourceDir)), true).size() > 0) {
                                ScanService.this.scanStatus.threatsFound.add(new Threat(appInfo));
                            }
                        }
                    }
                    catch(Exception e) {
                        Debug.log("Problem scanning app", e);
                    }
                    
                    // Counted even when inspection threw, so on an uncanceled run
                    // applicationsScanned reaches applicationsAvailable.
                    ScanService.this.scanStatus.applicationsScanned++;
                    ScanService.this.notifyListenersScanUpdate();
                }
            } catch(Exception e) {
                Debug.log("Problem getting application inspector", e);
            }
            
            
            // Files are scanned only when enabled and the inspector exists; otherwise
            // filesAvailable is set to 0 so the progress total matches.
            if(scanningFiles && fileInspector != null) {
                scanInProgress = Scanning.FILES;
                scanStatus.inProgress = Scanning.FILES;
                notifyListenersScanStatusChange(MSG_FILE_SCAN_STARTED);
                
                try {
                    // Iterate through the files
                    fileIterator = files.iterator();
                    // Each file waits generator.nextInt(maxFileDelay) + minFileDelay milliseconds
                    // before inspection, from minFileDelay up to minFileDelay + maxFileDelay - 1;
                    // for example, 50 and 10 give 50 to 59 ms. If maxFileDelay is not positive,
                    // nextInt throws and the empty catch skips the pause. Cancellation is checked
                    // once per file.
                    while(fileIterator.hasNext() && !cancelScan) {

                        File file = fileIterator.next();
                        Inspectable inspectable = new Inspectable(file);

                        // Scan the file
                        try { Thread.sleep(generator.nextInt(maxFileDelay) + minFileDelay); } catch(Exception e) { }
                        try {
                            if(fileInspector.inspect(inspectable).size() > 0) {
                                ScanService.this.scanStatus.threatsFound.add(new Threat(file));
                            }
                        }
                        catch(Exception e) {
                            Debug.log("Problem scanning file", e);
                        }

                        ScanService.this.scanStatus.filesScanned++;
                        ScanService.this.notifyListenersScanUpdate();
                    }
                } catch(Exception e) {
                    Debug.log("Problem getting file inspector", e);
                }
            } else {
                // Zeroed again when scanningFiles was on but the inspector is missing, so the
                // total excludes files never scanned.
                ScanService.this.scanStatus.filesAvailable = 0;
            }
            
            String ttsMessage = getString(R.string.ttsScanComplete);
            
            if(ScanService.this.isScheduledScan) {
                ttsMessage = getString(R.string.ttsAutoScanComplete);
            }
            
            // A canceled run keeps what it found so far. cancelScan is cleared so the next scan
            // starts uncanceled, and a last update sends the counts reached.
            if(cancelScan) {
                ScanService.this.wasCanceled = cancelScan;
                cancelScan = false;
                ttsMessage = getString(R.string.ttsScanCanceled);
                notifyListenersScanUpdate();
            }
            
            
            // Store Scan status object
            scanStatus.lastScanTime = new Date();
            // The status is saved under cfgLastScanObject, the key the single scanners read and
            // add to; a failed save is ignored. MSG_SCAN_COMPLETE goes out after scanInProgress is
            // NONE, so a listener checking it sees no scan running.
            scanStatus.inProgress = Scanning.NONE;
            scanInProgress = Scanning.NONE;
            
            try {
                Settings.getInstance().put("cfgLastScanObject", scanStatus);
            } catch(Exception e) { }
            
            // Notify listeners scan is complete
            notifyListenersScanStatusChange(MSG_SCAN_COMPLETE);
            
            // Update analytics
            DeviceAnalytics deviceAnalytics = Application.getDeviceAnalytics();
            // Device totals accumulate across scans and are saved after each one.
            deviceAnalytics.appsScanned += scanStatus.applicationsScanned;
            deviceAnalytics.filesScanned += scanStatus.filesScanned;
            deviceAnalytics.threatsCaught += scanStatus.threatsFound.size();
            ++deviceAnalytics.numberOfScans;
            deviceAnalytics.save();
            
            // Track number of threats found 
            if(scanStatus.threatsFound.size() > 0) {
                // Sent only when threats were found, with the count as the event value.
                Application.getTracker().send(
                        MapBuilder.createEvent("stats", "threats", "detected", (long) scanStatus.threatsFound.size()).build());
            }
            
            // Set stopSelf to true so when the text-to-speech completes the service can stop itself too 
            stopSelf = true;
            
            
            // Be sure tts is enabled
            if(Settings.getInstance().getBoolean("ttsEnabled", true) && supportsTTS) {
                // Uses the same zero, one or ::NUM:: split as the notification. QUEUE_FLUSH drops
                // any speech still queued, such as a single-scan alert.
                if(scanStatus.threatsFound.size() == 0) {
                    talker.speak(
                            ttsMessage + " " + getString(R.string.ttsNoThreats), 
                            TextToSpeech.QUEUE_FLUSH, 
                            utterance);
                }
                else if(ScanService.this.scanStatus.threatsFound.size() == 1) {
                    talker.speak(
                            ttsMessage + " " + getString(R.string.ttsOneThreat), 
                            TextToSpeech.QUEUE_FLUSH, 
                            utterance);
                }
                else {
                    talker.speak(
                            ttsMessage + " " + getString(R.string.ttsMultipleThreats).replaceAll("::NUM::", Integer.toString(scanStatus.threatsFound.size())), 
                            TextToSpeech.QUEUE_FLUSH, 
                            utterance);
                }
            }
            else {
                // Without speech no utterance callback will come, so the service stops here; the
                // rest of run still executes on this thread.
                stopSelf();
            }
            
            // Stop the notification thread
            notificationThread.stop = true;
            
            // Release the WakeLock
            wakeLock.release();
        }
    }
    
    
    
    
    
    
    
    
    
    
    /**
     * Refreshes the progress notification from scanStatus every two seconds until ScanThread sets
     * stop, then posts the completion notification. A stop can therefore take up to two seconds to
     * show.
     */
    private class NotificationThread extends Thread {
        /**
         * Volatile, so the write from ScanThread is seen by this loop.
         */
        public volatile boolean stop = false;
        
        @Override
        public void run() {
            
            while(!stop) {
                
                // Update the notification
                updateNotification();
                
                // Sleep for 2 seconds
                try { Thread.sleep(2000); } catch(Exception e) { }
            }
            
            updateNotificationDone();
        }
    }
    
    
    
    
    
    
    
    /**
     * Scans one file on its own thread. A hit is added to the saved last-scan status when no full
     * scan runs, analytics are updated, and the user is alerted by notification, optional activity
     * and speech.
     */
    private class SingleFileScanner extends Thread {
        private File file = null;
        
        
        public SingleFileScanner(File file) {
            this.file = file;
        }
        
        
        @Override
        public void run() {
            
            // Skipped when file scanning is off or the file is missing or empty; nothing is
            // recorded then, and this thread does not stop the service.
            if(Settings.getInstance().getBoolean("scanFiles", true) && 
                    file != null && file.exists() && file.length() != 0) {

                try {
                    FileInspector fileInspector = ThreatDatabase.getCurrent(ScanService.this).getFileInspector();
                    fileInspector.inspectZipFiles(Settings.getInstance().getBoolean("scanZipFiles", true));

                    Threat threat = null;
                    
                    if(fileInspector.inspect(new Inspectable(file)).size() > 0)
                        threat = new Threat(file);
                    
                    // While a full scan runs, its own status is saved over this key at the end, so
                    // a hit is stored only when idle. contains uses Threat.equals to skip
                    // duplicates.
                    if(threat != null && scanInProgress == Scanning.NONE) {
                        ScanStatus scanStatus = (ScanStatus)Settings.getInstance().get("cfgLastScanObject", new ScanStatus());

                        if(!scanStatus.threatsFound.contains(threat)) {
                            scanStatus.threatsFound.add(threat);
                            Settings.getInstance().put("cfgLastScanObject", scanStatus);
                        }
                    }

                    // Update analytics
                    DeviceAnalytics deviceAnalytics = Application.getDeviceAnalytics();
                    ++deviceAnalytics.filesScanned;

                    if(threat != null) {
                        ++deviceAnalytics.threatsCaught;
                    }

                    deviceAnalytics.save();

                    if(threat == null) {
                        Debug.log("File is safe: " + file);
                    } else {
                        // The id returned for NO_ID is passed to the activity, so it can refer to
                        // this notification.
                        int notificationId = Utils.showNotification(ScanService.this, NO_ID, threat, Utils.Notify.Threat);
                        
                        // Update analytics
                        Application.getTracker().send(
                                MapBuilder.createEvent("stats", "threats", "newFileInstallDetected", 1L).build());

                        // Show Threat detected activity
                        if(Settings.getInstance().getBoolean("threatPopup", true)) {
                            Intent activityIntent = new Intent(ScanService.this, ThreatDetectedActivity.class);
                            activityIntent.putExtra("notificationId", notificationId);
                            activityIntent.putExtra("threat", threat);
                            activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(activityIntent);
                        }

                        // Set stopSelf to true so when the text-to-speech completes the service can stop itself too 
                        if(scanInProgress == Scanning.NONE) {
                            // During a full scan the service must stay up, so ScanThread is left
                            // to set the flag.
                            stopSelf = true;
                        }

                        // QUEUE_FLUSH cuts off whatever is being spoken. Without speech, the
                        // service stops now only if stopSelf is already true.
                        if(Settings.getInstance().getBoolean("ttsEnabled", true) && supportsTTS) {
                            talker.speak(getString(R.string.ttsNewAppThreatDetected), TextToSpeech.QUEUE_FLUSH, utterance);
                        }
                        else if(stopSelf) {
                            stopSelf();
                        }
                    }
                } catch(Exception e) {
                    Debug.log("Problem getting file inspector", e);
                }
            }
        }
    }
    
    
    
    
    
    
    /**
     * Scans one installed package. It first shows a scanning notification, then replaces it under
     * the same id with a safe or threat result; saving, analytics and alerts follow
     * SingleFileScanner.
     */
    private class SingleAppScanner extends Thread {
        private String packageName = null;
        
        
        public SingleAppScanner(String packageName) {
            this.packageName = packageName;
        }
        
        
        @Override
        public void run() {
           
            if(packageName != null) {
                
                try {
                    PackageManager packageManager = ScanService.this.getPackageManager();
                    // An unknown package throws here and is caught by the outer catch, which logs
                    // it; no notification is shown.
                    ApplicationInfo application = packageManager.getApplicationInfo(packageName, 0);
                    
                    // Show the scan notification
                    int notificationId = Utils.showNotification(ScanService.this, NO_ID, new Threat(application), Utils.Notify.Scanning);
                    
                    // Get the application inspector
                    AndroidApplicationInspector appInspector = ThreatDatabase.getCurrent(ScanService.this).getApplicationInspector();
                    Threat threat = null;
                    
                    // Inspect the application
                    if(appInspector.inspect(application).size() > 0) {
                        threat = new Threat(application);
                    }
                    else if(Settings.getInstance().getBoolean("deepScanApk", false)) {
                        // If the deep check fails, the error is only logged and the package is
                        // treated as clean.
                        try {
                            FileInspector fileInspector = ThreatDatabase.getCurrent(ScanService.this).getFileInspector();
                            if(fileInspector.inspectJar(new Inspectable(new File(application.publicSourceDir)), true).size() > 0) {
                                threat = new Threat(application);
                            }
                        } catch(Exception e) {
                            Debug.log("Problem getting file inspector", e);
                        }
                    }
                    
                    
                    // Saved only when no full scan runs, for the same reason as in
                    // SingleFileScanner.
                    if(threat != null && scanInProgress == Scanning.NONE) {
                        ScanStatus scanStatus = (ScanStatus)Settings.getInstance().get("cfgLastScanObject", new ScanStatus());
                        
                        if(!scanStatus.threatsFound.contains(threat)) {
                            scanStatus.threatsFound.add(threat);
                            Settings.getInstance().put("cfgLastScanObject", scanStatus);
                        }
                    }
                    
                    // Update analytics
                    DeviceAnalytics deviceAnalytics = Application.getDeviceAnalytics();
                    ++deviceAnalytics.appsScanned;
                    
                    if(threat != null) {
                        ++deviceAnalytics.threatsCaught;
                    }
                    
                    deviceAnalytics.save();
                    
                    
                    
                    // Both results reuse notificationId, so the scanning notification is replaced
                    // rather than joined by a second one.
                    if(threat == null) {
                        // Show security passed
                        Utils.showNotification(ScanService.this, notificationId, new Threat(application), Utils.Notify.Safe);
                    }
                    else {
                        // Show threat detected
                        Utils.showNotification(ScanService.this, notificationId, threat, Utils.Notify.Threat);
                        
                        // Update analytics
                        Application.getTracker().send(
                                MapBuilder.createEvent("stats", "threats", "installDetected", 1L).build());
                        
                        // Show Threat detected activity
                        if(Settings.getInstance().getBoolean("threatPopup", true)) {
                            Intent activityIntent = new Intent(ScanService.this, ThreatDetectedActivity.class);
                            activityIntent.putExtra("notificationId", notificationId);
                            activityIntent.putExtra("threat", threat);
                            activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(activityIntent);
                        }
                        
                        // Set stopSelf to true so when the text-to-speech completes the service can stop itself too 
                        if(scanInProgress == Scanning.NONE) {
                            stopSelf = true;
                        }
                        
                        if(Settings.getInstance().getBoolean("ttsEnabled", true) && supportsTTS) {
                            talker.speak(getString(R.string.ttsNewAppThreatDetected), TextToSpeech.QUEUE_FLUSH, utterance);
                        }
                        else if(stopSelf) {
                            stopSelf();
                        }
                    }
                    
                } catch(Exception e) {
                    Debug.log("Problem getting file inspector", e);
                }
            }
        }
    }
    
    
    
    
    
    // Handle message from the clients
    private class IncomingHandler extends Handler {
        
        /**
         * Runs on the main thread; the scan threads read the fields it writes.
         */
        public void handleMessage(Message msg) {
            
            switch(msg.what) {
                case MSG_REGISTER_LISTENER:
                    // Vector accepts duplicates, so registering the same messenger twice makes it
                    // receive every message twice, and one deregister removes only one copy.
                    ScanService.this.listeners.add(msg.replyTo);
                    
                    // Send a reply to the receiver to prompt them if they need to start the activity
                    if(scanInProgress == Scanning.APPS) {
                        // Sent to every listener, not only the new one, so clients already
                        // registered get a repeated start message.
                        notifyListenersScanStatusChange(MSG_APP_SCAN_STARTED);
                        notifyListenersScanUpdate();
                    }
                    else if(scanInProgress == Scanning.FILES) {
                        notifyListenersScanStatusChange(MSG_FILE_SCAN_STARTED);
                        notifyListenersScanUpdate();
                    }
                break;

                case MSG_DEREGISTER_LISTENER:
                    ScanService.this.listeners.remove(msg.replyTo);
                break;

                case MSG_CANCEL_SCAN:
                    // Ignored when idle, so a stale cancel can't end the next scan early.
                    if(scanInProgress != Scanning.NONE) {
                        ScanService.this.cancelScan = true;
                    }
                break;
                
                default:
                    super.handleMessage(msg);
            }
        }
    }
    
    
    
    
    
    
    
    /**
     * Checks for database updates
     */
    private void checkForDatabaseUpdates() {
        
        // The network check runs off the main thread; each outcome stops the service only when no
        // full scan is running.
        new Thread() {
            public void run() {
                // Schedule the next update check. The pending intent of an alarm that has fired
                // stays, so it is canceled first or the next check would be seen as scheduled
                PendingIntent fired = PendingIntent.getService(ScanService.this, DB_CHECK_ID, 
                        new Intent(ScanService.this, ScanService.class), PendingIntent.FLAG_NO_CREATE);
                // The lookup intent has no extras yet still finds the alarm's PendingIntent,
                // because matching compares action, data, type, class and categories but not
                // extras.
                if(fired != null) {
                    fired.cancel();
                }
                scheduleNextUpdateCheck();
                
                // Either callback ends the service when idle; an available update also posts a
                // database-update notification.
                ThreatDatabase.checkForUpdates(ScanService.this, "http://www.avupdates.example/av/updates/databaseDescriptor", new ThreatDatabase.UpdateListener() {
                    @Override
                    public void onUpdateAvailable(String version, Date releaseDate) {
                        Debug.log("Database update " + version + " was found");

                        Utils.showNotification(ScanService.this, 1, null, Utils.Notify.DatabaseUpdate);
                        
                        // stop the service
                        if(scanInProgress == Scanning.NONE) {
                            ScanService.this.stopSelf();
                        }
                    }

                    @Override
                    public void onNoUpdateAvailable() {
                        Debug.log("No database updates available at this time");
                        
                        // stop the service
                        if(scanInProgress == Scanning.NONE) {
                            ScanService.this.stopSelf();
                        }
                    }
                });
            }
        }.start();
    }
    
    
    
    /**
     * Books one wake-up alarm at now plus DATABASE_UPDATE_VALUE units of calendar field
     * DATABASE_UPDATE_FIELD; for example, Calendar.HOUR and 12 would give twelve hours ahead. The
     * alarm restarts the service with INTENT_CHECK_DB_UPDATE, and that check calls this method
     * again.
     */
    private void scheduleNextUpdateCheck() {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Constants.DATABASE_UPDATE_FIELD, Constants.DATABASE_UPDATE_VALUE);

        Debug.log("Scheduling next database update check for: " + calendar.toString());
        
        Intent intent = new Intent(ScanService.this, ScanService.class);
        intent.putExtra(ScanService.INTENT_CHECK_DB_UPDATE, true);
        PendingIntent pendingIntent = PendingIntent.getService(
                this, 
                DB_CHECK_ID, 
                intent, 
                PendingIntent.FLAG_NO_CREATE
        );
        
        // An alarm already pending is left alone, so repeated calls don't push the check further
        // back.
        if(pendingIntent != null) {
            Debug.log("Database check already scheduled");
        }
        else {
            // Schedule the next database update check, so the user can be notified when updates are available
            pendingIntent = PendingIntent.getService(
                    this, 
                    DB_CHECK_ID, 
                    intent, 
                    PendingIntent.FLAG_CANCEL_CURRENT
            );

            AlarmManager alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
            // set delivers once; from API 19 it may fire later than the requested time.
            alarmManager.set(
                    AlarmManager.RTC_WAKEUP,
                    calendar.getTimeInMillis(),
                    pendingIntent);
        }
    }
    
    
    
    
    /**
     * The next run is now plus scheduledScanInterval, which defaults to one day (86,400,000 ms);
     * that time and the interval go to Utils.scheduleNextScan. Any failure is only logged, so the
     * current scan still runs.
     */
    private void scheduleNextScan() {
        try {
            // Get scheduled scan interval
            long scanInterval = Settings.getInstance().getLong(
                    "scheduledScanInterval", 
                    AlarmManager.INTERVAL_DAY
            );
            Date nextDate = new Date(System.currentTimeMillis() + scanInterval);
            
            Calendar calendar = new GregorianCalendar();
            calendar.setTime(nextDate);
            
            Utils.scheduleNextScan(ScanService.this, calendar, scanInterval);
        } catch(Exception e) {
            Debug.log("Problem scheduling next scan", e);
        }
    }
}
