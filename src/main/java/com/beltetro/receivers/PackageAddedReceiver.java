package com.beltetro.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.quatelin.antivirus.engine.ScanService;
import com.quatelin.mobile.config.Settings;
import com.quatelin.mobile.debug.Debug;

public class PackageAddedReceiver extends BroadcastReceiver
{

	@Override
	public void onReceive(Context context, Intent intent)
	{
		// "scanNewInstalls" defaults to true, so new installs are scanned unless the setting was
		// turned off.
		if (Settings.getInstance().getBoolean("scanNewInstalls", true))
		{
			boolean isReplacing = false;
			
			if (intent != null)
			{
				isReplacing = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);
			}
			
			if (intent != null)
			{
				// We don't scan apps that are replacing other apps (ie, upgrading)
				if (!intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED) || 
						!isReplacing)
				{
					try
					{
						// Parse the package name from the data string
						String dataString = intent.getDataString();
						// The data string has the form "package:<name>". Without a colon this
						// throws, and the error is logged below.
						String name = dataString.split(":")[1];
						name = name.trim();
						
						// Start the scan service and scan for that app
						Intent scanApp = new Intent(context, ScanService.class);
						scanApp.putExtra("scanApp", name);
						context.startService(scanApp);
					}
					catch (Exception ex)
					{
						Debug.log("Problem starting new scan of newly installed app", ex);
					}
				}
			}
		}
	}	
}
