/*
 * Stores application-wide settings in the private shared preferences named "settings". Each value
 * is Java-serialized, encoded as one line of Base64 text and committed at once. The typed getters
 * and setters all go through put and get, which are synchronized on the single instance.
 * initialize must run before getInstance, which returns null until then.
 */
package com.quatelin.mobile.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Application wide settings kept in the shared preferences named "settings". Every value is
 * Java serialized and stored as Base64 text, so any Serializable survives an application restart.
 */
public class Settings {
	private static final String PREFERENCES_NAME = "settings";

	/**
	 * Volatile so that other threads see the instance that initialize replaced.
	 */
	private static volatile Settings instance = null;

	private SharedPreferences preferences = null;

	private Settings(Context context) {
		preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * Opens the settings of this application; replaces any instance opened before.
	 */
	public static void initialize(Context context) {
		Context application = context.getApplicationContext();
		// Holds the application context when there is one, so the instance is not tied to the
		// caller's activity.
		instance = new Settings(application != null ? application : context);
	}

	public static Settings getInstance() {
		return instance;
	}

	public synchronized void put(String key, Serializable value) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Closing the stream flushes it before toByteArray reads the bytes; without the close the
		// array can come out incomplete.
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		out.writeObject(value);
		out.close();

		// NO_WRAP keeps the text on one line. commit writes synchronously and returns false on
		// failure, which becomes the exception.
		if (!preferences.edit().putString(key, Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP)).commit())
			throw new Exception("Could not store setting " + key);
	}

	/**
	 * Returns the stored value, or defaultValue when the key is missing or cannot be read.
	 */
	public synchronized Object get(String key, Object defaultValue) {
		try {
			String data = preferences.getString(key, null);
			if (data == null)
				return defaultValue;

			// Decodes with the same NO_WRAP flag that put used to encode.
			ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(data, Base64.NO_WRAP)));
			try {
				return in.readObject();
			}
			finally {
				in.close();
			}
		}
		catch (Exception x) {
			// Any failure, such as broken Base64 or a stored class that no longer deserializes,
			// falls back to the default and is not reported.
			return defaultValue;
		}
	}

	public void putBoolean(String key, boolean value) throws Exception {
		// The value is autoboxed, so a Boolean object is what gets serialized.
		put(key, value);
	}

	public void putInt(String key, int value) throws Exception {
		put(key, value);
	}

	public void putLong(String key, long value) throws Exception {
		put(key, value);
	}

	public void putString(String key, String value) throws Exception {
		put(key, value);
	}

	public boolean getBoolean(String key, boolean defaultValue) {
		Object value = get(key, null);
		return (value instanceof Boolean) ? (Boolean) value : defaultValue;
	}

	public int getInt(String key, int defaultValue) {
		Object value = get(key, null);
		// Any stored Number is accepted, so a value saved by putLong can be read here; a Long of
		// 5000000000 keeps only its low 32 bits and gives 705032704.
		return (value instanceof Number) ? ((Number) value).intValue() : defaultValue;
	}

	public long getLong(String key, long defaultValue) {
		Object value = get(key, null);
		return (value instanceof Number) ? ((Number) value).longValue() : defaultValue;
	}

	public String getString(String key, String defaultValue) {
		Object value = get(key, null);
		return (value instanceof String) ? (String) value : defaultValue;
	}

	public boolean contains(String key) {
		// This is true for any stored key, even one whose value get cannot read and for which it
		// returns the default.
		return preferences.contains(key);
	}

	public synchronized void remove(String key) throws Exception {
		if (!preferences.edit().remove(key).commit())
			throw new Exception("Could not remove setting " + key);
	}
}
