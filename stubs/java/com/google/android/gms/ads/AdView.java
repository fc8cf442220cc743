// Stand-in for AdMob's AdView (com.google.android.gms.ads), which can't be had here.
// No ad network: a load shows a plain placeholder banner ("Ad" on a solid colour) and reports
// onAdLoaded to the listener on the main looper; destroy takes the banner down and drops a
// load still pending.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

public class AdView extends FrameLayout {
	private static final int BANNER_HEIGHT_DP = 50;
	private static final int BANNER_COLOR = Color.rgb(0x55, 0x55, 0x55);

	private final Handler handler = new Handler(Looper.getMainLooper());
	private AdListener adListener = null;
	private TextView banner = null;
	private Runnable pendingLoad = null;

	public AdView(Context context) {
		super(context);
	}

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setAdListener(AdListener listener) {
		adListener = listener;
	}

	public void loadAd(AdRequest request) {
		if (request == null)
			throw new IllegalArgumentException("request is null");

		cancelPendingLoad();
		pendingLoad = new Runnable() {
			@Override
			public void run() {
				pendingLoad = null;
				showBanner();
				if (adListener != null)
					adListener.onAdLoaded();
			}
		};
		handler.post(pendingLoad);
	}

	public void destroy() {
		cancelPendingLoad();
		if (banner != null) {
			removeView(banner);
			banner = null;
		}
	}

	private void cancelPendingLoad() {
		if (pendingLoad != null) {
			handler.removeCallbacks(pendingLoad);
			pendingLoad = null;
		}
	}

	private void showBanner() {
		if (banner != null)
			return;

		int height = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, BANNER_HEIGHT_DP,
				getResources().getDisplayMetrics());
		banner = new TextView(getContext());
		banner.setText("Ad");
		banner.setTextColor(Color.WHITE);
		banner.setBackgroundColor(BANNER_COLOR);
		banner.setGravity(Gravity.CENTER);
		addView(banner, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
	}
}
