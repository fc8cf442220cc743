package com.quatelin.mobile.support.permissions;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

public class Permissions {
	public static boolean hasPermission(Context context, String permission) {
		return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * True when the permission is held already. Otherwise asks the user for it and returns false;
	 * the answer reaches the activity's onRequestPermissionsResult with requestCode.
	 */
	public static boolean checkAndRequestPermission(Activity activity, String permission, int requestCode) {
		if (hasPermission(activity, permission))
			return true;

		ActivityCompat.requestPermissions(activity, new String[] { permission }, requestCode);
		return false;
	}
}
