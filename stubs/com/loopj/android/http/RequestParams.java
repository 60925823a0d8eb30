// Stand-in for the android-async-http (com.loopj) library variant this app calls: the form
// parameters (text fields and files) of a request. Written for this project from the app's calls.
package com.loopj.android.http;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.message.BasicNameValuePair;

public class RequestParams {
	private static final String ENCODING = "UTF-8";

	private final Map<String, String> urlParams = new LinkedHashMap<String, String>();
	private final Map<String, File> fileParams = new LinkedHashMap<String, File>();

	public RequestParams() {
	}

	/** Adds a text field; a null key or value is ignored. A later value replaces an earlier one. */
	public synchronized void put(String key, String value) {
		if (key != null && value != null) urlParams.put(key, value);
	}

	/** Adds a file field, sent as a multipart upload. */
	public synchronized void put(String key, File file) throws FileNotFoundException {
		if (file == null || !file.exists()) throw new FileNotFoundException(String.valueOf(file));
		if (key != null) fileParams.put(key, file);
	}

	/** A form-urlencoded body (UTF-8), or multipart/form-data when files were put. */
	synchronized HttpEntity getEntity() throws UnsupportedEncodingException {
		if (fileParams.isEmpty()) {
			List<NameValuePair> pairs = new ArrayList<NameValuePair>();
			for (Map.Entry<String, String> e : urlParams.entrySet()) {
				pairs.add(new BasicNameValuePair(e.getKey(), e.getValue()));
			}
			return new UrlEncodedFormEntity(pairs, ENCODING);
		}
		Charset utf8 = Charset.forName(ENCODING);
		MultipartEntity entity = new MultipartEntity();
		for (Map.Entry<String, String> e : urlParams.entrySet()) {
			entity.addPart(e.getKey(), new StringBody(e.getValue(), utf8));
		}
		for (Map.Entry<String, File> e : fileParams.entrySet()) {
			entity.addPart(e.getKey(), new FileBody(e.getValue(), "application/octet-stream"));
		}
		return entity;
	}
}
