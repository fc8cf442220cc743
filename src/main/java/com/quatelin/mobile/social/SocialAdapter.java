package com.quatelin.mobile.social;

import android.app.Activity;
import android.content.Intent;

/**
 * A social network, reached through the application registered with it as appId.
 */
public abstract class SocialAdapter {
	protected String appId = null;
	/** The activity that shows the network's own screens (sign-in, pages) when they are needed. */
	protected Activity fallbackActivity = null;
	protected boolean debug = false;

	public SocialAdapter(String appId) {
		this.appId = appId;
	}

	public void setFallbackActivity(Activity activity) {
		this.fallbackActivity = activity;
	}

	public void enableDebug(boolean enable) {
		this.debug = enable;
	}

	/**
	 * Signs in asking for the permissions; the outcome reaches the listener.
	 */
	public abstract void login(String[] permissions, SocialAdapterListener listener) throws Exception;

	/**
	 * To be called from the fallback activity's onActivityResult.
	 */
	public abstract void onActivityResult(int requestCode, int resultCode, Intent data);

	public abstract void openPage(String pageId) throws Exception;
}
