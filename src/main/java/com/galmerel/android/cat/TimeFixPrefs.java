/*
 * Stores and reads one int time correction under time_fix in the private app_pref preferences.
 */
package com.galmerel.android.cat;

import android.content.Context;
import android.content.SharedPreferences;

public class TimeFixPrefs {
	public static int getTimeFix(Context context) {
		final SharedPreferences prefs = context.getSharedPreferences(
				"app_pref", Context.MODE_PRIVATE);
		try {
			// Returns 0 when nothing is stored, or when time_fix holds another type and getInt
			// throws ClassCastException.
			return prefs.getInt("time_fix", 0);
		} catch (ClassCastException e) {
			return 0;
		}
	}
	public static void setTimeFix(Context context,int time) {
		final SharedPreferences prefs = context.getSharedPreferences(
				"app_pref", Context.MODE_PRIVATE);
		final SharedPreferences.Editor ed = prefs.edit();
		ed.putInt("time_fix", time);
		// commit writes synchronously, so the value is saved before this method returns.
		ed.commit();
	}
}
