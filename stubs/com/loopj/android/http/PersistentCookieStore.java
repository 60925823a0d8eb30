// Stand-in for the android-async-http (com.loopj) library variant this app calls: a cookie store
// kept in SharedPreferences so cookies survive a restart. Written for this project from the app's calls.
package com.loopj.android.http;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie;

public class PersistentCookieStore implements CookieStore {
	/**
	 * Cookies live under this preferences name, as one text entry per name, domain and path. The
	 * library keeps them in its own preferences file as serialized cookie objects, so neither
	 * store reads cookies the other one saved.
	 */
	private static final String PREFS_NAME = "AsyncHttpClientCookies";

	private final SharedPreferences prefs;
	private final Map<String, Cookie> cookies = new LinkedHashMap<String, Cookie>();

	public PersistentCookieStore(Context context) {
		prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		for (Map.Entry<String, ?> e : prefs.getAll().entrySet()) {
			Cookie c = e.getValue() instanceof String ? decode((String) e.getValue()) : null;
			if (c != null) cookies.put(e.getKey(), c);
		}
		clearExpired(new Date());
	}

	@Override
	public synchronized void addCookie(Cookie cookie) {
		if (cookie == null) return;
		String key = key(cookie);
		if (cookie.isExpired(new Date())) {
			if (cookies.remove(key) != null) prefs.edit().remove(key).apply();
		} else {
			cookies.put(key, cookie);
			prefs.edit().putString(key, encode(cookie)).apply();
		}
	}

	@Override
	public synchronized List<Cookie> getCookies() {
		return new ArrayList<Cookie>(cookies.values());
	}

	@Override
	public synchronized boolean clearExpired(Date date) {
		boolean removed = false;
		SharedPreferences.Editor editor = prefs.edit();
		for (Iterator<Map.Entry<String, Cookie>> it = cookies.entrySet().iterator(); it.hasNext();) {
			Map.Entry<String, Cookie> e = it.next();
			if (e.getValue().isExpired(date)) {
				editor.remove(e.getKey());
				it.remove();
				removed = true;
			}
		}
		if (removed) editor.apply();
		return removed;
	}

	@Override
	public synchronized void clear() {
		cookies.clear();
		prefs.edit().clear().apply();
	}

	/** Removes every stored cookie with this name, whatever its domain and path. */
	public synchronized void clearByName(String name) {
		SharedPreferences.Editor editor = prefs.edit();
		for (Iterator<Map.Entry<String, Cookie>> it = cookies.entrySet().iterator(); it.hasNext();) {
			Map.Entry<String, Cookie> e = it.next();
			if (e.getValue().getName().equals(name)) {
				editor.remove(e.getKey());
				it.remove();
			}
		}
		editor.apply();
	}

	private static String key(Cookie c) {
		return field(c.getName()) + "|" + field(c.getDomain()) + "|" + field(c.getPath());
	}

	// Fields: name, value, domain, path, expiry millis, version, secure; each URL-encoded after '~', or '!' for null.
	private static String encode(Cookie c) {
		Date expiry = c.getExpiryDate();
		return field(c.getName()) + ";" + field(c.getValue()) + ";" + field(c.getDomain()) + ";"
				+ field(c.getPath()) + ";" + field(expiry == null ? null : Long.toString(expiry.getTime())) + ";"
				+ c.getVersion() + ";" + c.isSecure();
	}

	private static Cookie decode(String s) {
		String[] f = s.split(";", -1);
		if (f.length != 7) return null;
		try {
			BasicClientCookie c = new BasicClientCookie(unfield(f[0]), unfield(f[1]));
			c.setDomain(unfield(f[2]));
			c.setPath(unfield(f[3]));
			String expiry = unfield(f[4]);
			c.setExpiryDate(expiry == null ? null : new Date(Long.parseLong(expiry)));
			c.setVersion(Integer.parseInt(f[5]));
			c.setSecure(Boolean.parseBoolean(f[6]));
			return c;
		} catch (RuntimeException e) {
			return null;
		}
	}

	private static String field(String s) {
		try {
			return s == null ? "!" : "~" + URLEncoder.encode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new AssertionError(e);
		}
	}

	private static String unfield(String f) {
		try {
			return f.startsWith("~") ? URLDecoder.decode(f.substring(1), "UTF-8") : null;
		} catch (UnsupportedEncodingException e) {
			throw new AssertionError(e);
		}
	}
}
