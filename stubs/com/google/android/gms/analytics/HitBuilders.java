// Stand-in for Google Analytics, which no registry here serves: builders that collect a hit's
// fields into a map for Tracker.send.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

	protected static class HitBuilder<T extends HitBuilder<T>> {
		private final Map<String, String> mFields = new HashMap<String, String>();

		protected HitBuilder(String hitType) {
			// This stub stores plain keys such as hitType, category and session, unlike Google
			// Analytics, whose builders use measurement protocol keys such as &t, &ec and &sc.
			mFields.put("hitType", hitType);
		}

		@SuppressWarnings("unchecked")
		protected T set(String name, String value) {
			mFields.put(name, value);
			return (T)this;
		}

		public T setNewSession() {
			return set("session", "start");
		}

		public Map<String, String> build() {
			return new HashMap<String, String>(mFields);
		}
	}

	public static class EventBuilder extends HitBuilder<EventBuilder> {
		public EventBuilder() {
			super("event");
		}

		public EventBuilder setCategory(String category) {
			return set("category", category);
		}

		public EventBuilder setAction(String action) {
			return set("action", action);
		}

		public EventBuilder setLabel(String label) {
			return set("label", label);
		}

		public EventBuilder setValue(long value) {
			return set("value", Long.toString(value));
		}
	}

	public static class ExceptionBuilder extends HitBuilder<ExceptionBuilder> {
		public ExceptionBuilder() {
			super("exception");
		}

		public ExceptionBuilder setDescription(String description) {
			return set("description", description);
		}

		public ExceptionBuilder setFatal(boolean fatal) {
			return set("fatal", fatal ? "1" : "0");
		}
	}

	public static class ScreenViewBuilder extends HitBuilder<ScreenViewBuilder> {
		public ScreenViewBuilder() {
			super("screenview");
		}
	}
}
