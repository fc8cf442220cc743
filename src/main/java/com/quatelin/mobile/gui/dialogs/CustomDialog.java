package com.quatelin.mobile.gui.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.Window;

/**
 * A dialog without a title bar whose whole content is the view given. One is shown at a time:
 * instance is the one showing, and getId() the id set for it, so the shared click handlers can
 * tell the dialogs apart.
 */
public class CustomDialog extends Dialog {
	public static CustomDialog instance = null;

	private static int id = 0;

	private CustomDialog(Activity activity, View content, boolean isDestructive) {
		super(activity);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(content);
		// A destructive dialog waits for one of its buttons; any other may be cancelled with
		// Back or a touch outside.
		setCancelable(!isDestructive);
	}

	public static void setId(int value) {
		id = value;
	}

	public static int getId() {
		return id;
	}

	public static void show(Activity activity, View content, boolean isDestructive) {
		if (instance != null)
			instance.finish();

		instance = new CustomDialog(activity, content, isDestructive);
		instance.show();
	}

	public void finish() {
		if (isShowing())
			dismiss();
	}
}
