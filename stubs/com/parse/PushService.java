/*
 * Stand-in for Parse's push notification service (com.parse.PushService), a hosted service that
 * can't be had here: it records what the app asks of it and sends nothing.
 */
package com.parse;

import android.app.Activity;
import android.content.Context;

import java.util.HashSet;
import java.util.Set;

public class PushService {

	private static Class<? extends Activity> cDefaultPushCallback;
	private static final Set<String> cSubscriptions = new HashSet<String>();

	public static synchronized void setDefaultPushCallback(Context context, Class<? extends Activity> cls) {
		cDefaultPushCallback = cls;
	}

	public static synchronized void subscribe(Context context, String channel, Class<? extends Activity> cls) {
		cSubscriptions.add(channel);
	}

	public static synchronized Set<String> getSubscriptions(Context context) {
		return new HashSet<String>(cSubscriptions);
	}
}
