package com.quatelin.mobile;

import android.content.Context;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;

public class Device {
	/**
	 * Vibrates with the pattern (off and on durations in milliseconds, as Vibrator takes it),
	 * repeating from the index repeat, or once when repeat is -1. Needs the VIBRATE permission.
	 */
	public static void makeVibrate(Context context, long[] pattern, int repeat) {
		Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		if (vibrator == null)
			return;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			vibrator.vibrate(VibrationEffect.createWaveform(pattern, repeat));
		else
			vibrator.vibrate(pattern, repeat);
	}
}
