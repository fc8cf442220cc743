package com.quatelin.mobile.gui.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RatingBar;

import com.quatelin.mobile.debug.Debug;

public class CommonDialogs {
	private static final int RATING_STARS = 5;

	/**
	 * What a dialog shows: string resources for the title, message and buttons, and the
	 * listeners of its buttons (either may be null; the button then only closes the dialog).
	 */
	public static class MetaData {
		public Activity activity = null;
		public int title = 0;
		public int message = 0;
		public int okText = 0;
		public DialogInterface.OnClickListener okListener = null;
		public int cancelText = 0;
		public DialogInterface.OnClickListener cancelListener = null;

		public MetaData(Activity activity, int title, int message, int okText, DialogInterface.OnClickListener okListener,
				int cancelText, DialogInterface.OnClickListener cancelListener) {
			this.activity = activity;
			this.title = title;
			this.message = message;
			this.okText = okText;
			this.okListener = okListener;
			this.cancelText = cancelText;
			this.cancelListener = cancelListener;
		}
	}

	/**
	 * Asks for a rating of one to five stars. OK hands the number of stars chosen to okListener
	 * in place of the button.
	 */
	public static void showRateApp(final MetaData metaData) {
		final RatingBar ratingBar = new RatingBar(metaData.activity);
		ratingBar.setNumStars(RATING_STARS);
		ratingBar.setStepSize(1);

		FrameLayout container = new FrameLayout(metaData.activity);
		container.addView(ratingBar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

		new AlertDialog.Builder(metaData.activity)
				.setTitle(metaData.title)
				.setMessage(metaData.message)
				.setView(container)
				.setPositiveButton(metaData.okText, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (metaData.okListener != null)
							metaData.okListener.onClick(dialog, (int) ratingBar.getRating());
					}
				})
				.setNegativeButton(metaData.cancelText, metaData.cancelListener)
				.show();
	}

	/**
	 * Asks before writing an e-mail. OK opens the user's mail application on a message to the
	 * address with the subject, and the body when one is given.
	 */
	public static void showSendEmail(final MetaData metaData, final String to, final String subject, final String body) {
		new AlertDialog.Builder(metaData.activity)
				.setTitle(metaData.title)
				.setMessage(metaData.message)
				.setPositiveButton(metaData.okText, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent email = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + to));
						email.putExtra(Intent.EXTRA_SUBJECT, subject);
						if (body != null)
							email.putExtra(Intent.EXTRA_TEXT, body);

						try {
							metaData.activity.startActivity(email);
						}
						catch (Exception x) {
							Debug.log("Problem starting e-mail", x);
						}

						if (metaData.okListener != null)
							metaData.okListener.onClick(dialog, which);
					}
				})
				.setNegativeButton(metaData.cancelText, metaData.cancelListener)
				.show();
	}
}
