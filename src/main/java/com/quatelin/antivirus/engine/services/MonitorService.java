/*
 * Runs a started service that watches a directory tree for files that finish being written. For
 * each such file it starts ScanService with the file's path. The static running flag and observer
 * are shared by every instance. A stop request stops the observer, clears the flag and stops the
 * service. Any other start request begins monitoring only while the flag is clear.
 */
package com.quatelin.antivirus.engine.services;

import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.FileObserver;
import android.os.IBinder;

import com.quatelin.antivirus.engine.ScanService;
import com.quatelin.mobile.debug.Debug;
import com.quatelin.mobile.io.RecursiveFileObserver;

import java.io.File;

public class MonitorService extends Service
{
	/**
	 * Only CLOSE_WRITE is watched, so a scan is requested once a file is closed after writing, not
	 * on every write.
	 */
	private static final int CHANGE_MASK = FileObserver.CLOSE_WRITE;
																			
	public static final String INTENT_REQUEST_STOP = "stopFileMonitor";
	private static boolean running = false;
	private static RecursiveFileObserver observer = null;
	
	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		
		// START_STICKY asks the system to restart the service after it is killed. The stop branch
		// switches to START_NOT_STICKY so that the service stays down.
		int serviceStartType = START_STICKY;
		
		if (intent != null && intent.hasExtra(INTENT_REQUEST_STOP))
		{
			// Asked to stop
			if (observer != null)
				observer.stopWatching();
			
			running = false;
			stopSelf();
			serviceStartType = START_NOT_STICKY;
		}
		else
		{
			// don't start if we are running
			if (!running)
			{
				synchronized(this)
				{
					Debug.log("In synchronized block");
					running = true;
					startForeground(0, null);
					startMonitoring();
				}
			}
		}
		
		return serviceStartType;
	}

	@Override
	public void onDestroy()
	{
		Debug.log("File Monitor Service Destroyed");
	}
	
	private void startMonitoring()
	{
		// Recursively monitor the root directory
		File monitorPath = null;
		// External storage is watched when it is mounted, and the app's private files directory
		// otherwise.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
			monitorPath = Environment.getExternalStorageDirectory();
		else
			monitorPath = getFilesDir();
		
		observer = new RecursiveFileObserver(monitorPath.getAbsolutePath(), CHANGE_MASK)
		{
			@Override
			public void onEvent(int event, String path)
			{
				Intent scanFile = new Intent(MonitorService.this, ScanService.class);
				scanFile.putExtra("scanFile", path);
				startService(scanFile);
			}
		};
		
		observer.startWatching();
		Debug.log("File monitor service started");
	}
}
