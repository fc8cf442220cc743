package com.quatelin.antivirus.engine.listeners;

import android.app.Notification;
import android.content.Context;

/**
 * The listener that lives next to the scan service. It gets every event the service sends, and
 * its lifecycle follows the service's.
 */
public interface RemoteEventListener extends EventListener {
	
	/**
	 * The notification the scan service shows while it runs in the foreground.
	 */
	public static class SystemNotification {
		public int notificationId;
		public Notification notification;
	}
	
	public void onCreateListener(Context context);
	
	public void onStartListener();
	
	public void onStopListener();
	
	public void onDestroyListener();
	
	/**
	 * May return null, and the service then stays in the background.
	 */
	public SystemNotification getSystemNotification();
}
