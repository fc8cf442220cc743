/*
 * Handles a broadcast, which by its log text is boot completion, by running three steps in order.
 * It starts ScanService with a database update check flag, reschedules the automatic scan from the
 * stored time and interval, and starts MonitorService unless "scanNewFiles" is off, which it is
 * not by default.
 */
package com.beltetro.receivers;

import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.beltetro.Utils;
import com.quatelin.antivirus.engine.ScanService;
import com.quatelin.antivirus.engine.services.MonitorService;
import com.quatelin.mobile.config.Settings;
import com.quatelin.mobile.debug.Debug;

import java.util.Calendar;

public class BootReceiver extends BroadcastReceiver
{

	@Override
	public void onReceive(Context context, Intent intent)
	{
		// One try covers every step, so an exception in an early step skips the later ones and is
		// only logged.
		try
		{
			Debug.log("Boot complete received, checking for database updates");
			Intent startIntent = new Intent(context, ScanService.class);
			startIntent.putExtra("checkDbUpdate", true);
			context.startService(startIntent);
			
			// We possibly lost our automatic scans, reschedule
			Debug.log("Scheduling next auto scan");
			if (Settings.getInstance().contains("scheduledScanTime"))
			{
				Calendar date = (Calendar) Settings.getInstance().get("scheduledScanTime", null);
				// With no stored interval, scans repeat once a day.
				long interval = Settings.getInstance().getLong("scheduledScanInterval", AlarmManager.INTERVAL_DAY);
				Utils.scheduleNextScan(context, date, interval);
			}
			
			// Restart the file monitor after reboot if enabled
			if (Settings.getInstance().getBoolean("scanNewFiles", true))
			{
				Debug.log("Starting file monitor service");
				Intent fileMonitor = new Intent(context, MonitorService.class);
				context.startService(fileMonitor);
			}
		}
		catch (Exception ex)
		{
			Debug.log("Problem with boot receiver", ex);
		}
	}
}
