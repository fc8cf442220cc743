package com.beltetro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import com.beltetro.activities.MainActivity;
import com.quatelin.mobile.gui.dialogs.CustomDialog;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Input the tests make: installed apps, files in storage, a started main screen.
 */
public final class Fixtures {
	/** The leading bytes the bundled database looks for in a file named like eicar. */
	public static final String EICAR = "X5O!P%@AP[4\\PZX54(P^)7CC)7}$EICAR-STANDARD-ANTIVIRUS-TEST-FILE!$H+H*";

	private Fixtures() {
	}

	/** Installs an app as the package manager would list it. */
	public static ApplicationInfo installApp(String packageName, String label) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		info.applicationInfo.name = label;
		info.applicationInfo.nonLocalizedLabel = label;
		info.applicationInfo.publicSourceDir = new File(RuntimeEnvironment.getApplication().getCacheDir(), packageName + ".apk").getPath();
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
		return info.applicationInfo;
	}

	/** Writes a file below external storage. */
	public static File writeFile(String path, String content) throws Exception {
		File file = new File(Environment.getExternalStorageDirectory(), path);
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(content.getBytes("UTF-8"));
		}
		return file;
	}

	/** The main screen past the terms splash, with storage access granted. */
	public static MainActivity mainScreen() throws Exception {
		com.quatelin.mobile.config.Settings.getInstance().putBoolean("termsAccepted", true);
		com.quatelin.mobile.config.Settings.getInstance().putBoolean("firstUse", true);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		Host.pump();
		return activity;
	}

	/** The text of a view on a screen. */
	public static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** The body of the dialog on show. */
	public static String dialogBody() {
		return ((TextView) CustomDialog.instance.findViewById(R.id.body)).getText().toString();
	}

	/** The text of the posted notification with that id, or null while there is none. */
	public static String notificationText(int id) {
		NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = shadowOf(manager).getNotification(id);
		return notification == null ? null : String.valueOf(shadowOf(notification).getContentText());
	}

	public static void click(MainActivity activity, int id) {
		View view = activity.findViewById(id);
		view.performClick();
		Host.pump();
	}
}
