/*
 * Receives antivirus engine events and turns them into user feedback: status-bar notifications
 * built through Utils, a threat pop-up activity, spoken messages through text-to-speech, and a
 * one-time safe-browsing toast. onCreateListener must run before any event, since it stores the
 * context, fetches the engine and starts the speech engine that the handlers use. A ScanStarted
 * event starts a background thread that refreshes one progress notification until ScanComplete or
 * ScanCanceled sets its stop flag; the thread then writes the final summary. Per-app Scanning
 * notifications are remembered by package name so the later Safe or Threat result replaces the
 * same notification.
 */
package com.beltetro;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import com.beltetro.activities.ThreatDetectedActivity;
import com.quatelin.antivirus.engine.AntivirusEngine;
import com.quatelin.antivirus.engine.ScanStatus;
import com.quatelin.antivirus.engine.Threat;
import com.quatelin.antivirus.engine.listeners.EventListener;
import com.quatelin.antivirus.engine.listeners.RemoteEventListener;
import com.quatelin.mobile.config.Settings;
import com.quatelin.mobile.debug.Debug;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class RemoteEngineListener implements RemoteEventListener {

    private static final String TAG = RemoteEngineListener.class.getSimpleName();

    /**
     * Created in onCreateListener; supportsTTS stays false until the asynchronous init callback
     * reports success, so every spoken message is skipped before then or on devices whose engine
     * fails.
     */
    private TextToSpeech talker = null;
    private boolean supportsTTS = false;
    /**
     * Static, so it is created by the first instance only; later instances reuse it, and toasts
     * use the context of the instance that created it.
     */
    private static Handler handler = null;
    private Context context = null;
    /**
     * Maps a package name to the id of its Scanning notification; NewAppSafe and NewAppThreat
     * remove the entry and reuse the id.
     */
    private Map<String, Integer> notificationMap = new HashMap<String, Integer>();
    private AntivirusEngine engine = null;

    /**
     * Negative, so Utils.showNotification treats it as a request for a freshly generated id.
     */
    private static final int NO_ID = -1;

    /**
     * Non-null while a progress thread runs; the thread resets it to null when it finishes, which
     * is what allows startNotificationThread to start the next one.
     */
    private NotificationThread notificationThread = null;
    private static final int SCAN_NOTIFICATION_ID = 101;
    /**
     * The thread refreshes the progress bar about twice a second.
     */
    private static final int NOTIFICATION_UPDATE_INTERVAL = 500; // ms
    /**
     * Handed to the engine by getSystemNotification; its notification field is rebuilt on every
     * progress update.
     */
    private RemoteEventListener.SystemNotification systemNotification = null;
    private NotificationCompat.Builder systemNotificationBuilder = null;

    private static final int ID_SCAN = 67683;
    private static final int ID_SCHEDULED_SCAN = 26738;

    @Override
    public void onCreateListener(Context context) {
        Debug.log(TAG, "onCreateListener");
        this.context = context;
        engine = Application.getAntivirusEngine();

        // Initialisation is asynchronous, so talker may be used only after onInit has set
        // supportsTTS.
        talker = new TextToSpeech(context, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                // Is the TTS engine on this device good
                supportsTTS = (status == TextToSpeech.SUCCESS);
                // The language can only be set once the engine is ready.
                if (supportsTTS)
                    talker.setLanguage(Locale.getDefault());
            }
        });

        // Setup a handler for toasts to muggles
        if (handler == null) {
            try {
                // The no-argument Handler binds to the calling thread's looper and throws if that
                // thread has none, which the surrounding catch logs; handler then stays null and
                // no toasts appear.
                handler = new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        try {
                            Toast.makeText(RemoteEngineListener.this.context, (String) msg.obj, Toast.LENGTH_LONG)
                                    .show();
                        } catch (Exception e) {
                            Debug.log(e);
                        }
                    }
                };
            } catch (Exception e) {
                Debug.log("Could not create handler:", e);
            }
        }
    }

    @Override
    public void onStartListener() {
        Debug.log(TAG, "onStartListener");
    }

    @Override
    public void onStopListener() {
        Debug.log(TAG, "onStopListener");
    }

    @Override
    public void onDestroyListener() {
        Debug.log(TAG, "onDestroyListener");

        if (talker != null) {
            talker.shutdown();
        }
        clearNotifications();
    }

    @Override
    public void onEvent(EventListener.Event event, Serializable data) {
        int notificationId = NO_ID;
        switch (event) {
            case WebsiteThreat:
            case NewFileThreat:
                if (data != null && data instanceof Threat) {
                    // File threats get a Threat notification with a new id; website threats get
                    // only the one-time safe-browsing toast.
                    if (event == EventListener.Event.NewFileThreat)
                        Utils.showNotification(context, NO_ID, Utils.Notify.Threat, data);
                    else {
                        showSafeBrowsing();
                    }

                    // The pop-up is on unless the threatPopup setting was turned off; the Threat
                    // is passed as a Serializable extra.
                    if (Settings.getInstance().getBoolean("threatPopup", true)) {

                        Intent threatPopup = new Intent(context, ThreatDetectedActivity.class);
                        threatPopup.putExtra("threat", data);

                        // Add extra details to notify we are coming from a root context
                        threatPopup.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        // Launch the ThreatDetected pop-up activity
                        context.startActivity(threatPopup);
                    }

                    // Picks the spoken text: the website message by default, the new-app message
                    // for file threats.
                    int messageId = R.string.ttsMaliciousWebsite;
                    if (event == EventListener.Event.NewFileThreat)
                        messageId = R.string.ttsNewAppThreatDetected;
                    // Speaking needs both the ttsEnabled setting (default on) and a ready speech
                    // engine.
                    if (Settings.getInstance().getBoolean("ttsEnabled", true) && supportsTTS) {
                        say(context.getString(messageId));
                    }
                }
                break;
            case DatabaseUpdateAvailable:
                // Fixed id 1, so a newer database-update notice replaces an older one instead of
                // stacking.
                Utils.showNotification(context, 1, Utils.Notify.DatabaseUpdate, data);
                break;
            case ScanUpdate:
                break;
            case ScanStarted:
                // Repeated ScanStarted events do not start a second thread; see
                // startNotificationThread.
                startNotificationThread();
                break;
            case ScanComplete:
                // The spoken summary comes here; the final notification text is written by the
                // progress thread once it sees stop.
                voiceNotification(engine.scanStatus, false);
                if (notificationThread != null)
                    notificationThread.stop = true;
                break;
            case ScanCanceled:
                voiceNotification(engine.scanStatus, true);
                if (notificationThread != null) {
                    // canceled must be set before stop, or the thread could leave its loop and
                    // read canceled as false, reporting a canceled scan as complete.
                    notificationThread.canceled = true;
                    notificationThread.stop = true;
                }
                break;
            case ScanningNewApp:
                if (data != null && data instanceof String) {
                    // The app's own package is skipped, so scanning it produces no notification.
                    if (!data.equals(context.getPackageName())) {
                        try {
                            PackageManager pm = context.getPackageManager();
                            ApplicationInfo ai = pm.getApplicationInfo((String) data, 0);
                            // The returned id is stored so the later Safe or Threat result
                            // overwrites this Scanning notification.
                            notificationId = Utils.showNotification(context, NO_ID, Utils.Notify.Scanning, new Threat(ai));
                            notificationMap.put((String) data, notificationId);
                        } catch (Exception e) {
                            Debug.log("Problem finding new app package name", e);
                        }
                    }
                }
                break;
            case NewAppSafe:
                if (data != null && data instanceof String) {
                    if (!data.equals(context.getPackageName())) {
                        try {
                            PackageManager pm = context.getPackageManager();
                            ApplicationInfo ai = pm.getApplicationInfo((String) data, 0);
                            // If no scanning notification was recorded for the package, the Safe
                            // notification gets a new id.
                            Integer scanningId = notificationMap.remove(data);
                            // With no recorded Scanning notification the id is NO_ID, and Utils
                            // generates a new one.
                            notificationId = scanningId != null ? scanningId : NO_ID;
                            Utils.showNotification(context, notificationId, Utils.Notify.Safe, new Threat(ai));
                        } catch (Exception e) {
                            Debug.log("Problem finding new app package name", e);
                        }
                    }
                }
                break;
            case NewAppThreat:
                if (data != null && data instanceof Threat) {
                    Threat threat = (Threat) data;
                    // The key is the threat's package name, matching what ScanningNewApp stored.
                    Integer scanningId = notificationMap.remove(threat
                            .getApplicationInfo(context).packageName);
                    notificationId = scanningId != null ? scanningId : NO_ID;
                    Utils.showNotification(context, notificationId, Utils.Notify.Threat, data);

                    if (Settings.getInstance().getBoolean("threatPopup", true)) {
                        Intent threatPopup = new Intent(context, ThreatDetectedActivity.class);
                        threatPopup.putExtra("threat", threat);
                        // Add extra details to notify we are coming from a root context
                        threatPopup.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        // Launch the ThreatDetected pop-up activity
                        context.startActivity(threatPopup);
                    }

                    if (Settings.getInstance().getBoolean("ttsEnabled", true) && supportsTTS) {
                        say(context.getString(R.string.ttsNewAppThreatDetected));
                    }
                }
                break;
            case WebsiteSafe:
                // A WebsiteSafe event for one particular address is ignored; any other payload
                // leads to the one-time safe-browsing toast.
                if (data != null && data instanceof String && ((String) data)
                        .equalsIgnoreCase("http://vendor.example/legal/privacy?app=com.beltetro"))
                    break;
                showSafeBrowsing();
                break;
            default:
                break;
        }
    }

    @Override
    public RemoteEventListener.SystemNotification getSystemNotification() {
        if (systemNotification == null) {
            Debug.log(TAG, "getSystemNotification creating notification");
            createScanNotification();
            updateScanNotification();
        }
        return systemNotification;
    }

    private void clearNotifications() {

    }

    private void showSafeBrowsing() {
        // The presence of the safeBrowsingMsg key marks the toast as shown, so it appears at most
        // once; if storing the key fails, the toast still shows and can show again.
        if (!Settings.getInstance().contains("safeBrowsingMsg")) {
            try {
                Settings.getInstance().putBoolean("safeBrowsingMsg", true);
            } catch (Exception e) {
            }
            Message message = Message.obtain();
            message.obj = context.getString(R.string.safeBrowsingMessage);
            // With no handler, the message is dropped and no toast appears.
            if (handler != null)
                handler.sendMessage(message);
        }
    }

    private void voiceNotification(ScanStatus scanStatus, boolean canceled) {
        // Choosing the text: canceled overrides the default, and the scheduled text applies only
        // when not canceled. Example: a completed scheduled scan with 3 threats speaks the
        // auto-scan text plus the multiple-threats string with ::NUM:: replaced by "3".
        String statusText = context.getString(R.string.ttsScanComplete);
        if (canceled)
            statusText = context.getString(R.string.ttsScanCanceled);
        // A canceled scheduled scan keeps the canceled text.
        if (scanStatus.type == ScanStatus.Type.SCHEDULED && !canceled)
            statusText = context.getString(R.string.ttsAutoScanComplete);
        if (Settings.getInstance().getBoolean("ttsEnabled", true)
                && supportsTTS) {
            if (scanStatus.threatsFound.size() == 0)
                say(statusText + " " + context.getString(R.string.ttsNoThreats));
            else if (scanStatus.threatsFound.size() == 1)
                say(statusText + " " + context.getString(R.string.ttsOneThreat));
            else
                say(statusText
                        + " "
                        + context.getString(R.string.ttsMultipleThreats).replaceAll("::NUM::",
                        Integer.toString(scanStatus.threatsFound.size())));
        }
    }

    @SuppressLint("NewApi")
    private void say(String ttsString) {
        // From API 21 speak takes a Bundle and an utterance id; older versions use the
        // three-argument form. QUEUE_FLUSH drops any speech still queued.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            talker.speak(ttsString, TextToSpeech.QUEUE_FLUSH, null, null);
        else
            talker.speak(ttsString, TextToSpeech.QUEUE_FLUSH, null);
    }

    /**
     * Owns the progress refresh loop; its two volatile flags are written from onEvent on another
     * thread and read here.
     */
    private class NotificationThread extends Thread {
        public volatile boolean stop = false;
        public volatile boolean canceled = false;

        @Override
        public void run() {
            // Each pass reposts the notification with the engine's current percent, then sleeps;
            // an interrupted sleep just starts the next pass.
            while (!stop) {
                updateScanNotification();
                try {
                    Thread.sleep(NOTIFICATION_UPDATE_INTERVAL);
                } catch (Exception e) {
                    // do nothing
                }
            }
            // The final summary is written only after the loop exits, so it is not overwritten by
            // a late progress update.
            updateScanNotificationDone(canceled);
            // Clearing the field allows the next ScanStarted to start a fresh thread.
            notificationThread = null;
        }
    }

    private void startNotificationThread() {
        // The notification is posted once here before the thread starts, so it appears without
        // waiting for the first pass.
        if (notificationThread == null) {
            createScanNotification();
            updateScanNotification();
            notificationThread = new NotificationThread();
            notificationThread.start();
        }
    }

    private void createScanNotification() {
        String statusText = context.getString(R.string.scanInProgress);
        // The scheduled-scan text is chosen from the engine's current scan type each time this
        // runs.
        if (engine.scanStatus.type == ScanStatus.Type.SCHEDULED)
            statusText = context.getString(R.string.scheduledScanRunning);

        // The SystemNotification object and the builder are created once and reused; later calls
        // only change the content text.
        if (systemNotification == null) {
            systemNotification = new RemoteEventListener.SystemNotification();
            // One fixed id, so progress and completion updates replace one
            // notification.
            systemNotification.notificationId = SCAN_NOTIFICATION_ID;
        }

        if (systemNotificationBuilder == null) {
            systemNotificationBuilder = Utils
                    .createNotification(
                            context,
                            SCAN_NOTIFICATION_ID,
                            statusText,
                            100,
                            (int) (engine.scanStatus.getTotalScanPercent() * 100));
        } else
            systemNotificationBuilder.setContentText(statusText);
    }

    private void updateScanNotification() {
        // Recreates the notification objects if this runs before createScanNotification, so the
        // builder below is never null.
        if (systemNotification == null
                || systemNotificationBuilder == null) {
            createScanNotification();
        }

        systemNotificationBuilder.setProgress(100,
                (int) (engine.scanStatus.getTotalScanPercent() * 100), false);
        systemNotification.notification = systemNotificationBuilder.build();
        // Posting under the same fixed id replaces the existing notification instead of adding
        // one.
        Utils.getNotificationManager(context).notify(systemNotification.notificationId,
                systemNotification.notification);
    }

    private void updateScanNotificationDone(boolean wasCanceled) {
        if (systemNotification == null
                || systemNotificationBuilder == null) {
            createScanNotification();
        }

        // Message order: scheduled overrides the default, and canceled overrides both. Example: a
        // canceled scan with one threat reads the canceled text, " - " and the threat-found
        // string.
        String msg = context.getString(R.string.notificationScanComplete);
        if (engine.scanStatus.type == ScanStatus.Type.SCHEDULED)
            msg = context.getString(R.string.notificationAutoScanComplete);
        if (wasCanceled)
            msg = context.getString(R.string.notificationScanCanceled);

        if (engine.scanStatus.threatsFound.size() == 0)
            msg += " " + context.getString(R.string.notificationNoThreats);
        else if (engine.scanStatus.threatsFound.size() == 1)
            msg += " - " + context.getString(R.string.notificationThreatFound);
        else
            msg += " - "
                    + context.getString(R.string.notificationThreatsFound).replaceAll("::NUM::",
                    Integer.toString(engine.scanStatus.threatsFound.size()));
        systemNotificationBuilder.setContentText(msg);
        // A max and current of 0 removes the progress bar from the finished notification.
        systemNotificationBuilder.setProgress(0, 0, false);

        systemNotification.notification = systemNotificationBuilder.build();
        Utils.getNotificationManager(context).notify(systemNotification.notificationId,
                systemNotification.notification);
    }

}
