/*
 * Static string settings read from and written to the app's private "settings" SharedPreferences
 * file, reached through the application object from ApplicationHolder.
 */
package com.garvalio.common;

import android.content.Context;
import android.content.SharedPreferences;

import com.garvalio.ApplicationHolder;

/**
 * Manages user settings for the application.
 */
public class SettingsStore {
	
	public static String getSetting(String name, String defaultValue) {
		SharedPreferences sharedPrefs = ApplicationHolder.getApplication()
				.getSharedPreferences("settings", Context.MODE_PRIVATE);
		return sharedPrefs.getString(name, defaultValue);
	}
	
	public static void putSetting(String name, String value) {
		// commit writes synchronously on the calling thread, and its success result is ignored.
		ApplicationHolder
				.getApplication()
				.getSharedPreferences("settings", Context.MODE_PRIVATE)
				.edit()
				.putString(name, value)
				.commit();
	}
}
