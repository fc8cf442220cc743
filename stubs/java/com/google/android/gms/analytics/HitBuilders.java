// Stand-in for Google Analytics' HitBuilders (com.google.android.gms.analytics), which can't be had here.
// Each builder makes the fields of one hit as a plain map.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {
	public static final String HIT_TYPE = "hitType";
	public static final String CATEGORY = "category";
	public static final String ACTION = "action";
	public static final String LABEL = "label";
	public static final String VALUE = "value";

	/** An event: category and action, with an optional label and value. */
	public static class EventBuilder {
		private final Map<String, String> fields = new HashMap<String, String>();

		public EventBuilder(String category, String action) {
			fields.put(HIT_TYPE, "event");
			fields.put(CATEGORY, category);
			fields.put(ACTION, action);
		}

		public EventBuilder setLabel(String label) {
			fields.put(LABEL, label);
			return this;
		}

		public EventBuilder setValue(long value) {
			fields.put(VALUE, Long.toString(value));
			return this;
		}

		public Map<String, String> build() {
			return new HashMap<String, String>(fields);
		}
	}

	/** A screen view. */
	public static class AppViewBuilder {
		public Map<String, String> build() {
			Map<String, String> fields = new HashMap<String, String>();
			fields.put(HIT_TYPE, "screenview");
			return fields;
		}
	}
}
