// Stand-in for the Facebook adapter (com.quatelin.mobile.social.facebook.FacebookAdapter, built on the
// Facebook SDK), which can't be had here. Sign-in is granted as asked and a wall post ("me/feed", POST)
// is accepted, both answered through the listener from a background thread; openPage opens the page's
// address through the fallback activity. Nothing leaves this process.
package com.quatelin.mobile.social.facebook;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.quatelin.mobile.social.SocialAdapter;
import com.quatelin.mobile.social.SocialAdapterListener;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

public class FacebookAdapter extends SocialAdapter {
	private static final String TAG = "FacebookAdapter";
	private static final String PAGE_URL = "https://www.facebook.com/";
	private static final String USER_ID = "100000000000001";

	private final AtomicLong posts = new AtomicLong();
	private volatile String accessToken = null;
	private volatile Set<String> grantedPermissions = Collections.emptySet();

	public FacebookAdapter(String appId) {
		super(appId);
	}

	@Override
	public void login(final String[] permissions, final SocialAdapterListener listener) throws Exception {
		if (appId == null || appId.isEmpty())
			throw new IllegalStateException("No Facebook app id");
		if (listener == null)
			throw new IllegalArgumentException("listener is null");

		// In this stub, every requested permission is granted and a random token is made without
		// any sign-in screen, unlike a Facebook SDK sign-in, which asks the user and can be
		// refused.
		new Thread("FacebookAdapter.login") {
			@Override
			public void run() {
				grantedPermissions = permissions == null ? Collections.<String>emptySet()
						: Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(permissions)));
				accessToken = UUID.randomUUID().toString();
				debugLog("Signed in with " + grantedPermissions);
				listener.onComplete(0, accessToken);
			}
		}.start();
	}

	public void request(final String graphPath, final Bundle params, final String method, final int id,
			final SocialAdapterListener listener) {
		if (listener == null)
			throw new IllegalArgumentException("listener is null");

		new Thread("FacebookAdapter.request") {
			@Override
			public void run() {
				if (!"me/feed".equals(graphPath) || !"POST".equals(method)) {
					listener.onError(id, new UnsupportedOperationException("Not handled: " + method + " " + graphPath));
				} else if (accessToken == null) {
					listener.onError(id, 190, 0, "An active access token must be used");
				} else if (!grantedPermissions.contains("publish_actions")) {
					listener.onError(id, 200, 0, "Posting requires the publish_actions permission");
				} else if (params == null || (params.getString("message") == null && params.getString("link") == null)) {
					listener.onError(id, 100, 0, "A post needs a message or a link");
				} else {
					String postId = USER_ID + "_" + posts.incrementAndGet();
					debugLog("Posted " + postId + ": " + params.getString("message"));
					listener.onComplete(id, "{\"id\":\"" + postId + "\"}");
				}
			}
		}.start();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Sign-in opens no activity here, so no result is awaited.
		debugLog("onActivityResult " + requestCode + " " + resultCode);
	}

	@Override
	public void openPage(String pageId) throws Exception {
		if (pageId == null || pageId.isEmpty())
			throw new IllegalArgumentException("No page id");
		if (fallbackActivity == null)
			throw new IllegalStateException("No fallback activity to open the page with");

		fallbackActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(PAGE_URL + Uri.encode(pageId))));
	}

	private void debugLog(String message) {
		if (debug)
			Log.d(TAG, message);
	}
}
