/*
 * Stand-in for Parse's analytics (com.parse.ParseAnalytics), a hosted service that can't be had
 * here: it keeps the events the app reports and sends nothing.
 */
package com.parse;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class ParseAnalytics {

	private static final List<String> cEvents = new ArrayList<String>();

	public static synchronized void trackAppOpened(Intent intent) {
		cEvents.add("app opened");
	}

	public static synchronized void trackEvent(String name) {
		cEvents.add(name);
	}
}
