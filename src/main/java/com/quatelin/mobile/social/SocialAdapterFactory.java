package com.quatelin.mobile.social;

import android.content.Context;

public class SocialAdapterFactory {
	/**
	 * Creates an adapter of the type for the application appId, through the type's (String)
	 * constructor. Context may be null; adapters are given theirs through setFallbackActivity.
	 */
	public static SocialAdapter getAdapter(Class<? extends SocialAdapter> type, String appId, Context context) {
		try {
			return type.getConstructor(String.class).newInstance(appId);
		}
		catch (Exception x) {
			throw new IllegalArgumentException("Cannot create social adapter " + type.getName(), x);
		}
	}
}
