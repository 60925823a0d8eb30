// Stand-in for the SoundCloud java-api-wrapper's Http helpers (reading a response body as text or
// JSON); written for this project from the app's calls.
package com.soundcloud.api;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Http {
	private Http() {
	}

	public static String getString(HttpResponse response) throws IOException {
		HttpEntity entity = response.getEntity();
		return entity == null ? "" : EntityUtils.toString(entity, "UTF-8");
	}

	public static JSONObject getJSON(HttpResponse response) throws IOException {
		String s = getString(response);
		try {
			return new JSONObject(s);
		} catch (JSONException e) {
			throw new IOException("response is not a JSON object: " + e.getMessage());
		}
	}

	/** The JSON text indented by two spaces, or the text as it is when it is not JSON. */
	public static String formatJSON(String s) {
		try {
			return new JSONObject(s).toString(2);
		} catch (JSONException e) {
			try {
				return new JSONArray(s).toString(2);
			} catch (JSONException e2) {
				return s;
			}
		}
	}
}
