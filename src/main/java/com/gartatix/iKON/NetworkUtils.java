package com.gartatix.iKON;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Connectivity of the device, for code that has no Context of its own at hand.
 */
public class NetworkUtils {
	private static Context context;

	/**
	 * Called by the components that ask isAvailable, before they ask.
	 */
	static void init(Context context) {
		NetworkUtils.context = context.getApplicationContext();
	}

	public static boolean isAvailable() {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
