/*
 * Helpers shared by the app's screens and the engine listener: in-app dialogs inflated from the
 * floating_window layout and shown through CustomDialog, status-bar notifications built with
 * NotificationCompat, and the alarm that starts scheduled scans. The context-based
 * showNotification composes a message for each Notify kind and posts it through createNotification
 * and the cached NotificationManager; RemoteEngineListener also calls those two directly for its
 * scan progress notification. The manager and the id counter are static and shared by every
 * caller.
 */
package com.beltetro;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.beltetro.activities.MainActivity;
import com.quatelin.antivirus.engine.ScanService;
import com.quatelin.antivirus.engine.Threat;
import com.quatelin.antivirus.engine.ThreatDatabaseDetails;
import com.quatelin.date.Reoccurrence;
import com.quatelin.mobile.debug.Debug;
import com.quatelin.mobile.gui.dialogs.CustomDialog;

import java.util.Calendar;

public class Utils {

    /**
     * Cached on first use; later calls return this instance whatever context they pass.
     */
    private static NotificationManager notificationManager = null;
    /**
     * Added to a fixed base to make fresh notification ids; only changed inside the synchronized
     * showNotification.
     */
    private static int NOTIFICATION_COUNTER = 1;

    /**
     * AutoScanningStart and AutoScanningEnd have no case in showNotification, so they are posted
     * with a null message.
     */
    public enum Notify {
        Scanning, Threat, Safe, DatabaseUpdate, AutoScanningStart, AutoScanningEnd
    }

    /**
     * Single-button dialog: the positive button is relabelled OK and the negative one hidden;
     * without a listener, a click closes the current CustomDialog.
     */
    public static void showNotification(Activity activity, String title, String bodyText,
                                        OnClickListener freeBtnListener, boolean isDestructive) {
        // Inflate a new view from the layout resource
        View floatingView = activity.getLayoutInflater().inflate(R.layout.floating_window, null);

        Button positiveBtn = (Button) floatingView.findViewById(R.id.positiveButton);
        positiveBtn.setText(R.string.ok);
        Button negativeBtn = (Button) floatingView.findViewById(R.id.negativeButton);
        negativeBtn.setVisibility(View.GONE);

        TextView titleView = (TextView) floatingView.findViewById(R.id.title);
        titleView.setText(title);
        TextView bodyView = (TextView) floatingView.findViewById(R.id.body);
        bodyView.setText(bodyText);

        if (freeBtnListener != null) {
            positiveBtn.setOnClickListener(freeBtnListener);
        } else {
            positiveBtn.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    CustomDialog.instance.finish();
                }
            });
        }

        // Full width with weight 1, so the lone button fills the space the hidden negative button
        // left.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                (int) activity.getResources().getDimension(R.dimen.buttonHeight), 1);
        positiveBtn.setLayoutParams(params);

        // Every dialog from this method uses the same fixed id.
        CustomDialog.setId(2356);
        CustomDialog.show(activity, floatingView, isDestructive);
    }

    public static void showConfirmNotification(Activity activity, int id, String title, String bodyText,
                                               String negativeButton, String positiveButton, OnClickListener negativeListener, OnClickListener positiveListener,
                                               boolean isDestructive) {

        // Same two-button dialog with the negative button in its default colour.
        showOptionNotification(activity, id, title, bodyText, false, negativeButton,
                positiveButton, negativeListener, positiveListener, isDestructive);
    }

    /**
     * Two-button dialog; a null listener makes its button close the current CustomDialog, and a
     * null label keeps the layout's text.
     */
    public static void showOptionNotification(Activity activity, int id, String title, String bodyText, boolean secondaryColour,
                                              String negativeButton, String positiveButton, OnClickListener negativeListener, OnClickListener positiveListener,
                                              boolean isDestructive) {
        // Inflate a new view from the layout resource
        View floatingView = activity.getLayoutInflater().inflate(R.layout.floating_window, null);

        Button positiveBtn = (Button) floatingView.findViewById(R.id.positiveButton);
        Button negativeBtn = (Button) floatingView.findViewById(R.id.negativeButton);

        if (secondaryColour) {
            // Change the negative button to be blue
            negativeBtn.setBackgroundResource(R.drawable.button_primary);
        }

        TextView titleView = (TextView) floatingView.findViewById(R.id.title);
        titleView.setText(title);
        TextView bodyView = (TextView) floatingView.findViewById(R.id.body);
        bodyView.setText(bodyText);

        if (negativeListener != null) {
            negativeBtn.setOnClickListener(negativeListener);
        } else {
            negativeBtn.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    CustomDialog.instance.finish();
                }
            });
        }

        if (positiveListener != null) {
            positiveBtn.setOnClickListener(positiveListener);
        } else {
            positiveBtn.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    CustomDialog.instance.finish();
                }
            });
        }

        if (positiveButton != null)
            positiveBtn.setText(positiveButton);
        if (negativeButton != null)
            negativeBtn.setText(negativeButton);

        CustomDialog.setId(id);
        CustomDialog.show(activity, floatingView, isDestructive);
    }

    public static synchronized int showNotification(Context context, int ID, Notify notification,
                                                    Object extraInfo) {
        // Negative ids get a fresh generated id
        if (ID < 0)
            ID = 2131296406 + NOTIFICATION_COUNTER++;

        String msg = null;

        // Any kind whose extraInfo is not the expected type leaves msg null, and the notification
        // is posted with no content text.
        switch (notification) {
            case Scanning:
                if (extraInfo instanceof Threat)
                    msg = context.getString(R.string.scanning)
                            + " "
                            + ((Threat) extraInfo).getApplicationInfo(context).loadLabel(
                            context.getPackageManager());
                break;
            case Safe:
                if (extraInfo instanceof Threat)
                    msg = ((Threat) extraInfo).getApplicationInfo(context).loadLabel(
                            context.getPackageManager())
                            + " " + context.getString(R.string.notificationIsSafe);
                break;
            case Threat:
                if (extraInfo instanceof Threat)
                    if (((Threat) extraInfo).type == Threat.Type.Application)
                        msg = context.getString(R.string.notificationThreat)
                                + " - "
                                + ((Threat) extraInfo).getApplicationInfo(context).loadLabel(
                                context.getPackageManager());
                    else
                        msg = context.getString(R.string.notificationThreat) + " - "
                                + ((Threat) extraInfo).getFile();
                break;
            case DatabaseUpdate:
                if (extraInfo instanceof ThreatDatabaseDetails)
                    msg = context.getString(R.string.threatDatabaseUpdateNotification) + " "
                            + ((ThreatDatabaseDetails) extraInfo).version;
                break;
            default:
                break;
        }

        // A max and current of 0 means the notification has no progress bar.
        getNotificationManager(context).notify(ID, createNotification(context, ID, msg, 0, 0).build());
        return ID;
    }

    public static NotificationCompat.Builder createNotification(
            final Context context,
            int notificationId,
            String statusMsg,
            int progressBarMax,
            int progressBarCurrent) {
        // Returns the builder without posting it; callers build and notify themselves. If any
        // setup step throws, the error is logged and the partly configured builder is still
        // returned.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context);
        try {
            notificationBuilder.setContentTitle(context.getString(R.string.app_name));
            notificationBuilder.setSmallIcon(R.drawable.notification_icon);
            notificationBuilder.setColor(ContextCompat.getColor(context, R.color.appBlue));
            notificationBuilder.setContentText(statusMsg);
            // Set the progress bar state
            notificationBuilder.setProgress(progressBarMax, progressBarCurrent, false);

            // Create task stack to provide proper application navigation
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
            // Adds the back stack for the app
            stackBuilder.addParentStack(MainActivity.class);
            // Adds the intent that starts the Activity to the top of the stack
            stackBuilder.addNextIntent(new Intent(context, MainActivity.class));
            // Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one
            // PendingIntent, so a tap opens MainActivity with its parent stack behind it.
            PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            notificationBuilder.setContentIntent(resultPendingIntent);
        } catch (Exception e) {
            Debug.log("Problem displaying notification", e);
        }

        return notificationBuilder;
    }

    public static NotificationManager getNotificationManager(Context context) {
        // Fetched once from the first caller's context and reused afterwards.
        if (notificationManager == null) {
            notificationManager = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);
        }
        return notificationManager;
    }

    /**
     * Sets the repeating alarm that starts the engine's scan service for the scheduled scan, from
     * the next run of first on, every interval ms. It replaces the alarm the engine set for the
     * same scan.
     */
    public static void scheduleNextScan(Context context, Calendar first, long interval) {
        Intent intent = new Intent(context, ScanService.class);
        // The extra makes ScanService run the scheduled scan instead of its default action.
        intent.putExtra(ScanService.INTENT_RUN_SCHEDULED_SCAN, true);
        // Request code 0 and an equal intent match the engine's existing PendingIntent, which is
        // what lets this alarm replace it; RTC_WAKEUP wakes the device at each trigger.
        PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).setRepeating(
                AlarmManager.RTC_WAKEUP, Reoccurrence.next(first, interval).getTimeInMillis(), interval, pendingIntent);
    }
}
