package com.beltetro;

import android.app.Notification;
import android.app.Service;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowService;

/**
 * Service as the platform runs it: startForeground with id 0 only leaves the foreground, where
 * Robolectric's own shadow fails on the missing notification (the file monitor calls it so), and
 * leaving the foreground removes the notification only when the service was in it.
 */
@Implements(Service.class)
public class PlatformServiceShadow extends ShadowService {
	private boolean foreground = false;

	@Implementation
	@Override
	protected void startForeground(int id, Notification notification) throws Exception {
		if (id == 0) {
			stopForeground(true);
			return;
		}
		super.startForeground(id, notification);
		foreground = true;
	}

	@Implementation
	@Override
	protected void stopForeground(boolean removeNotification) {
		if (foreground) {
			foreground = false;
			super.stopForeground(removeNotification);
		}
	}
}
