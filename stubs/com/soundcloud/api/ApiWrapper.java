// Stand-in for the SoundCloud java-api-wrapper's ApiWrapper (password login to an OAuth token,
// then authorised GET/POST/PUT of API resources; saved to and read from a file); written for this
// project from the app's calls.
package com.soundcloud.api;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.URI;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONObject;

public class ApiWrapper implements Serializable {
	private static final long serialVersionUID = 1L;
	private static final int TIMEOUT_MS = 30 * 1000;

	private final String clientId, clientSecret;
	private final URI redirectUri;
	private final Env env;
	private Token token;
	private String defaultContentType = "application/json";
	private transient DefaultHttpClient client;

	public ApiWrapper(String clientId, String clientSecret, URI redirectUri, Token token, Env env) {
		this.clientId = clientId;
		this.clientSecret = clientSecret;
		this.redirectUri = redirectUri;
		this.token = token;
		this.env = env;
	}

	/** Trades a user name and password for a token, kept for later requests; throws when refused. */
	public Token login(String username, String password) throws IOException {
		Request r = Request.to("/oauth2/token").add("grant_type", "password").add("client_id", clientId)
				.add("client_secret", clientSecret).add("username", username).add("password", password);
		HttpPost post = r.build(env.base, new HttpPost());
		post.setHeader("Accept", "application/json");
		HttpResponse resp = send(post);
		if (resp.getStatusLine().getStatusCode() != 200) {
			throw new IOException("login refused: " + resp.getStatusLine());
		}
		JSONObject js = Http.getJSON(resp);
		String access = js.optString("access_token", "");
		if (access.length() == 0) throw new IOException("no access_token in " + js);
		// Only the access token and scope are taken from the answer, so this stub never refreshes
		// a token: a request sent after the token expires just gets the server's refusal back as
		// its response. The library, by contrast, keeps the refresh token, renews an expired token
		// itself and tells its token listeners.
		token = new Token(access, js.optString("scope", ""));
		return token;
	}

	public Token getToken() {
		return token;
	}

	public void setDefaultContentType(String contentType) {
		defaultContentType = contentType;
	}

	public HttpResponse get(Request request) throws IOException {
		return execute(request.build(env.base, new HttpGet()));
	}

	public HttpResponse post(Request request) throws IOException {
		return execute(request.build(env.base, new HttpPost()));
	}

	public HttpResponse put(Request request) throws IOException {
		return execute(request.build(env.base, new HttpPut()));
	}

	public void toFile(File file) throws IOException {
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
			out.writeObject(this);
		}
	}

	public static ApiWrapper fromFile(File file) throws IOException, ClassNotFoundException {
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
			return (ApiWrapper) in.readObject();
		}
	}

	private HttpResponse execute(HttpRequestBase request) throws IOException {
		if (defaultContentType != null) request.setHeader("Accept", defaultContentType);
		if (token != null) request.setHeader("Authorization", "OAuth " + token.access);
		return send(request);
	}

	/** Runs the request and reads the whole answer, so the connection is free again. */
	private HttpResponse send(HttpRequestBase request) throws IOException {
		HttpResponse resp = client().execute(request);
		HttpEntity entity = resp.getEntity();
		if (entity != null) resp.setEntity(new BufferedHttpEntity(entity));
		return resp;
	}

	private synchronized DefaultHttpClient client() {
		if (client == null) {
			HttpParams params = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(params, TIMEOUT_MS);
			HttpConnectionParams.setSoTimeout(params, TIMEOUT_MS);
			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(params, "UTF-8");
			HttpProtocolParams.setUseExpectContinue(params, false);
			SchemeRegistry schemes = new SchemeRegistry();
			schemes.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
			schemes.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
			client = new DefaultHttpClient(new ThreadSafeClientConnManager(params, schemes), params);
		}
		return client;
	}
}
