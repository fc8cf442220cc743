// Stand-in for Google Analytics' Tracker (com.google.android.gms.analytics), which can't be had here.
// Nothing is sent anywhere: each hit is kept in a list and logged.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {
	private static final String TAG = "Tracker";

	private final String trackingId;
	private final List<Map<String, String>> hits = Collections.synchronizedList(new ArrayList<Map<String, String>>());

	public Tracker(String trackingId) {
		this.trackingId = trackingId;
	}

	public void send(Map<String, String> params) {
		Map<String, String> hit = new HashMap<String, String>(params);
		hit.put("trackingId", trackingId);
		hits.add(Collections.unmodifiableMap(hit));
		Log.i(TAG, hit.toString());
	}

	/** The hits sent so far, oldest first. */
	public List<Map<String, String>> getHits() {
		synchronized (hits) {
			return new ArrayList<Map<String, String>>(hits);
		}
	}
}
