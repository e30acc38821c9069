/*
 * Thin wrapper that passes debug messages to Android's Log.d unchanged.
 */
package myapp;

import android.util.Log;

public class Mylog {

	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}
}
