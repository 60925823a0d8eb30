// Stand-in for the SoundCloud java-api-wrapper's Request (a resource path with its parameters,
// files or raw content, turned into an Apache HttpClient request); written for this project from
// the app's calls.
package com.soundcloud.api;

import java.io.File;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.HttpEntityWrapper;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.message.BasicNameValuePair;

public class Request {
	public interface TransferProgressListener {
		/** Called while the body is sent, with the bytes written so far. */
		void transferred(long amount, HttpRequestBase request);
	}

	private final String resource;
	private final List<NameValuePair> params = new ArrayList<NameValuePair>();
	private final Map<String, File> files = new LinkedHashMap<String, File>();
	private String content, contentType;
	private TransferProgressListener listener;

	private Request(String resource) {
		this.resource = resource;
	}

	/** A request for the resource path, formatted with args when there are any. */
	public static Request to(String resource, Object... args) {
		return new Request(args == null || args.length == 0 ? resource : String.format(Locale.US, resource, args));
	}

	public Request add(String name, String value) {
		params.add(new BasicNameValuePair(name, value));
		return this;
	}

	public Request withFile(String name, File file) {
		files.put(name, file);
		return this;
	}

	public Request withContent(String content, String contentType) {
		this.content = content;
		this.contentType = contentType;
		return this;
	}

	public Request setProgressListener(TransferProgressListener listener) {
		this.listener = listener;
		return this;
	}

	@Override
	public String toString() {
		return params.isEmpty() ? resource : resource + "?" + URLEncodedUtils.format(params, "UTF-8");
	}

	/** Fills request with the URL under base and, for POST and PUT, the body. */
	<T extends HttpRequestBase> T build(String base, T request) throws IOException {
		String url = base + (resource.startsWith("/") ? "" : "/") + resource;
		if (!(request instanceof HttpEntityEnclosingRequestBase)) {
			request.setURI(URI.create(params.isEmpty() ? url : url + "?" + URLEncodedUtils.format(params, "UTF-8")));
			return request;
		}
		HttpEntity entity;
		if (!files.isEmpty()) {
			MultipartEntity multipart = new MultipartEntity();
			for (NameValuePair p : params) {
				multipart.addPart(p.getName(), new StringBody(p.getValue() == null ? "" : p.getValue(), Charset.forName("UTF-8")));
			}
			for (Map.Entry<String, File> f : files.entrySet()) {
				multipart.addPart(f.getKey(), new FileBody(f.getValue()));
			}
			entity = multipart;
			request.setURI(URI.create(url));
		} else if (content != null) {
			StringEntity s = new StringEntity(content, "UTF-8");
			if (contentType != null) s.setContentType(contentType);
			entity = s;
			request.setURI(URI.create(params.isEmpty() ? url : url + "?" + URLEncodedUtils.format(params, "UTF-8")));
		} else {
			entity = new UrlEncodedFormEntity(params, "UTF-8");
			request.setURI(URI.create(url));
		}
		if (listener != null) entity = new Counting(entity, listener, request);
		((HttpEntityEnclosingRequestBase) request).setEntity(entity);
		return request;
	}

	private static final class Counting extends HttpEntityWrapper {
		private final TransferProgressListener listener;
		private final HttpRequestBase request;

		Counting(HttpEntity entity, TransferProgressListener listener, HttpRequestBase request) {
			super(entity);
			this.listener = listener;
			this.request = request;
		}

		@Override
		public void writeTo(OutputStream out) throws IOException {
			wrappedEntity.writeTo(new FilterOutputStream(out) {
				private long sent;

				@Override
				public void write(int b) throws IOException {
					out.write(b);
					listener.transferred(++sent, request);
				}

				@Override
				public void write(byte[] b, int off, int len) throws IOException {
					out.write(b, off, len);
					sent += len;
					listener.transferred(sent, request);
				}
			});
		}
	}
}
