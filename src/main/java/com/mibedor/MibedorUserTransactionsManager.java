/*
 * Handles the app's account traffic with the community server: login, session checks,
 * registration, password reminders, profile and table lookups, and table uploads. One
 * AsyncHttpClient and one PersistentCookieStore are static and shared by every instance; only the
 * first constructor call creates them, so the static methods need an instance to exist first.
 * Requests are asynchronous and report through a ListenerUserTransactions, most judged by the
 * response body. After a successful login or session check, the session cookie is copied into the
 * WebView so web pages share the session. An upload's HttpPost is kept so stopTableUpload can
 * abort it.
 */
package com.mibedor;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpRequest;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;
import com.mibedor.listeners.ListenerConnectivityCheck;
import com.mibedor.listeners.ListenerUserTransactions;
import com.mibedor.utils.Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.cookie.Cookie;

public class MibedorUserTransactionsManager 
{
	private final static String TAG = "OF";
	
	private static PersistentCookieStore cPersistentCookieStore;
	private static AsyncHttpClient cAsyncHttpClient;
	private static HttpPost cHttpPostMethod; //we declare this as a HttpPost so we can abort it later.
	/**
	 * Guards the one-time setup in the constructor; once true, later instances reuse the static
	 * client and cookie store.
	 */
	private static boolean cIsInitialized = false;
	
	/**
	 * Set by stopTableUpload so repeated stops act only once, and cleared by tryUploadTable before
	 * each new upload; volatile because callbacks and the UI may touch it from different threads.
	 */
	protected volatile boolean mUploadStopped = false;
	
	private static final String HEADER_CONTENT_TYPE = "Content-Type";
	private static final String HEADER_LOCALE = "Accept-Language";
	
	/**
	 * Sent with every POST to tell the server which form the fields belong to, such as login,
	 * register or reset_password.
	 */
	private static final String FORM_NAME_PARAM = "_formname";
	
	/**
	 * Used as the request context for the upload POST, so cancelRequests with the same activity
	 * can find and cancel that request.
	 */
	private OFActivity mActivity;
	
	public MibedorUserTransactionsManager(OFActivity activity)
	{
		mActivity = activity;
		
		// Runs only for the first instance. The stored session cookie is dropped before the client
		// is built, so the shared client never starts out carrying a session left in the
		// persistent store.
		if(!cIsInitialized)
		{
			cPersistentCookieStore = new PersistentCookieStore(mActivity);
			removeMibedorCommunitySessionCookie();
			cAsyncHttpClient = new AsyncHttpClient();
			
			String ua_string = Utils.getUserAgentString(mActivity);
			Log.d(TAG, "User Agent String = " + ua_string);

			cAsyncHttpClient.setUserAgent(ua_string);
			
			//Needs to be on key-value format when set as header
			String locale_dash_variant = Utils.getLocaleLanguageDashVariant();
			cAsyncHttpClient.addHeader(HEADER_LOCALE, locale_dash_variant);
			
			// Binding the persistent store keeps cookies the server sets, including the session
			// cookie, across restarts and makes them readable by getMibedorCommunitySessionCookie.
			cAsyncHttpClient.setCookieStore(cPersistentCookieStore);
			cIsInitialized = true;
		}
	}
	
	/**
	 * 
	 * @return the Cookie that was set after Login to the community domain
	 */
	public static Cookie getMibedorCommunitySessionCookie(PersistentCookieStore pcs)
	{
		Cookie mibedor_community_session_cookie = null;
		
		List<Cookie> cl = pcs.getCookies();
		Log.d(TAG, "Number of Cookies found: " + cl.size());
		
		for(Cookie c : cl)
		{
			// Skips cookies that carry an expiry date but report themselves as not persistent;
			// cookies with no expiry date are still considered.
			if ((c.getExpiryDate() != null) && (!c.isPersistent()))
				continue;
			
			// The domain must match exactly; if several cookies match, the last one in the list
			// wins, and null is returned when none match.
			if(c.getDomain().compareTo("app-host.example") == 0)
			{
				mibedor_community_session_cookie = c;
			}
		}
			
		return mibedor_community_session_cookie;
	}


	public void tryGetIsLoggedIn(final ListenerUserTransactions utcb)
	{
		String is_logged_in_http_get_url = "http://app-host.example/community/app/is_logged_in";
		
		
		tryHttpGET(is_logged_in_http_get_url, new ListenerUserTransactions() {
			
			@Override
			public void onSuccess(String msg) {

				// The endpoint answers with a plain body; only "true", in any letter case, counts
				// as logged in, and any other body is passed to onFailure as the message.
				if(msg.compareToIgnoreCase("true") == 0)
				{
					// The session cookie is copied to the WebView before the caller hears of
					// success, so a page it loads next already carries the session.
					syncWebViewCookie();
					utcb.onSuccess(msg);
				}
				else
				{
					utcb.onFailure(msg);
				}
			}
			
			@Override
			public void onFailure(String msg) {
				utcb.onFailure(msg);
			}
		});

	}
	/**
	 * Fetches the version string the server publishes for the android platform and hands the raw
	 * body to the listener unchanged.
	 */
	public void tryGetBuildVersionNumber(final ListenerUserTransactions utcb)
	{
		String version_number_http_get_url = "http://app-host.example/community/app/version?platform=android";
		
		tryHttpGET(version_number_http_get_url, new ListenerUserTransactions() {
			
			@Override
			public void onSuccess(String msg) {
				
				Log.i(TAG, "Try get version number onSuccess(): " + msg);
				utcb.onSuccess(msg);
			}
			
			@Override
			public void onFailure(String msg) {
				
				Log.i(TAG, "Try get version number onFailure(): " + msg);
				utcb.onFailure(msg);
			}
		});

	}
	
	/**
	 * Sets the necessary cookies so WebView and AsyncHttpClient can share the same Session
	 */
	public static void syncWebViewCookie()
	{
		Cookie sessionCookie = getMibedorCommunitySessionCookie(cPersistentCookieStore);
		if (sessionCookie != null)
		{
			// Builds a cookie string from name, value and domain; for example a cookie sid with
			// value abc on app-host.example gives "sid=abc; domain=app-host.example".
			String sessionCookieString = sessionCookie.getName() + "="
					+ sessionCookie.getValue() + "; domain="
					+ sessionCookie.getDomain();
			CookieManager.getInstance().setCookie(sessionCookie.getDomain(), sessionCookieString);
			// sync pushes the change into the WebView's cookie storage; when no session cookie
			// exists nothing is changed.
			CookieSyncManager.getInstance().sync();
		}
	}
	
	/**
	 * Removes the community session cookie from the persistent store, matching it by name; nothing
	 * happens if none is found.
	 */
	private static void removeMibedorCommunitySessionCookie()
	{
		Cookie sessionCookie = getMibedorCommunitySessionCookie(cPersistentCookieStore);
		if (sessionCookie != null)
		{
			cPersistentCookieStore.clearByName(sessionCookie.getName());
			sessionCookie = getMibedorCommunitySessionCookie(cPersistentCookieStore);
			if (sessionCookie == null)
			{
			}
		}
	}
	
	/**
	 * Drops any prior session cookie first, so the cookie syncWebViewCookie copies after success
	 * comes from this login's response.
	 */
	public static void tryLogin(final String user_email, final String password, final ListenerUserTransactions utcb)
	{
		removeMibedorCommunitySessionCookie();
		tryLoginWithUsernameAndMail(user_email,password, utcb);
		
	}
	
	/**
	 * Checks the session by logging in again with the user data from
	 * OFActivity.getMibedorUserData, going through the connectivity check in
	 * tryRefreshLoginSession rather than the is_logged_in endpoint.
	 */
	public static void isLoggedIn(Context con, final ListenerUserTransactions lut)
	{
		final UserData user_data = OFActivity.getMibedorUserData();
		tryRefreshLoginSession(con, user_data, lut);
	}
	
	/**
	 * Clears both cookie stores, the client's and the WebView's, which ends the shared session on
	 * both sides.
	 */
	public static void clearCookies(OFActivity act)
	{
		cPersistentCookieStore.clear();
		CookieManager.getInstance().removeAllCookie();
		CookieSyncManager.getInstance().sync();

	}

	public static void tryGetUsernameFromMail(String email, final ListenerUserTransactions utcb)
	{
		// A null email stays null and string concatenation then puts the text "null" into the
		// query, giving get_name?email=null.
		String urlencoded_email = (email != null) ? Utils.urlEncode(email) : null;
		String username_http_get_url = "http://app-host.example/community/app/get_name?email=" + urlencoded_email;
		
		// The reply body goes to the caller unchanged; a null listener is allowed.
		tryHttpGET(username_http_get_url, new ListenerUserTransactions() {
			
			@Override
			public void onSuccess(String response) {
				if (utcb != null)
				{
					utcb.onSuccess(response);
				}
			}
			
			@Override
			public void onFailure(String response) {
				if (utcb != null)
				{
					utcb.onFailure(response);
				}
			}
		});
	}

	/**
	 * Posts the login form with "remember" off. An HTTP success is not enough:
	 * K.isServerResponseSuccess must accept the body. Both callbacks get an empty message, and
	 * utcb may be null.
	 */
	public static void tryLoginWithUsernameAndMail(String user_email, String password, final ListenerUserTransactions utcb)
	{
		RequestParams params = new RequestParams();
		params.put(FORM_NAME_PARAM, "login");
		params.put("email", user_email);
		params.put("password", password);
		params.put("remember", "off");
		
		cAsyncHttpClient.post("http://app-host.example/community/app/login", params,
				new AsyncHttpResponseHandler() {
					
					public void onSuccess(String response, AsyncHttpRequest ahr) 
					{
						boolean is_login_ok = K.isServerResponseSuccess(response);

						if (!is_login_ok)
						{
							if (utcb != null)
							{
								utcb.onFailure("");
							}
						}
						else
						{
							// Only an accepted login copies the new session cookie to the WebView.
							syncWebViewCookie();
							
							if (utcb != null)
							{
								utcb.onSuccess("");
							}
						}
					}
					
					public void onFailure(Throwable error, String content, AsyncHttpRequest ahr) 
					{
						if (utcb != null)
						{
							utcb.onFailure("");
						}
					}
		});
	}
	
	/**
	 * Unlike login, utcb must not be null here; a rejected body is forwarded as the failure
	 * message, and a transport failure passes the error content.
	 */
	public static void trySendPasswordReminder(String user_email, final ListenerUserTransactions utcb)
	{
		RequestParams params = new RequestParams();
		params.put(FORM_NAME_PARAM, "reset_password");
		params.put("email", user_email);
		
		cAsyncHttpClient.post("http://app-host.example/community/app/retrieve_password", params,
				new AsyncHttpResponseHandler() {
					
					public void onSuccess(String response, AsyncHttpRequest ahr) 
					{
						boolean is_request_ok = K.isServerResponseSuccess(response);

						if (is_request_ok)
						{
							utcb.onSuccess("");
						}
						else
						{
							utcb.onFailure(response);
						}
					}
					
					public void onFailure(Throwable error, String content, AsyncHttpRequest ahr) 
					{
						utcb.onFailure(content);
					}
		});
	}

	/**
	 * Sends the registration form with the licence field always "on" and the newsletter field
	 * mapped from the flag to on or off; results are reported the same way as in
	 * trySendPasswordReminder.
	 */
	public static void tryRegisterNewUser(String display_name, String email, String password, String password_retype, boolean subscribe_to_newsletter, final ListenerUserTransactions utcb)
	{
		RequestParams params = new RequestParams();
		params.put(FORM_NAME_PARAM, "register");
		params.put("email", email);
		params.put("display_name", display_name);
		params.put("password", password);
		params.put("password_two", password_retype);
		params.put("licence_agreement", "on");
		params.put("newsletter", (subscribe_to_newsletter ? "on" : "off"));
		
		cAsyncHttpClient.post("http://app-host.example/community/app/register", params,
				new AsyncHttpResponseHandler() {
					
					public void onSuccess(String response, AsyncHttpRequest ahr) 
					{
						boolean is_request_ok = K.isServerResponseSuccess(response);

						if (is_request_ok)
						{
							utcb.onSuccess("");
						}
						else
						{
							utcb.onFailure(response);
						}
					}
					
					public void onFailure(Throwable error, String content, AsyncHttpRequest ahr) 
					{
						utcb.onFailure(content);
					}
		});
	}
	
	/**
	 * Uploads a table only after tryGetIsLoggedIn succeeds, which also syncs the session cookie;
	 * otherwise the caller gets "Login failure". The exported file and cover image are attached as
	 * files, and the progress dialog's cancel is wired to abort the request. utcb and pd must not
	 * be null.
	 */
	public void tryUploadTable(final ProgressDialog pd,final String table_title,final String exported_rtz_file_path,final long rtz_size_bytes,final String cover_image_absolute_path,final String featured_image,final String description,final String tags_string,final int number_of_performances, final ListenerUserTransactions utcb)
	{
		tryGetIsLoggedIn(new ListenerUserTransactions() {
			
			@Override
			public void onSuccess(String msg) {
				
				RequestParams params = new RequestParams();
				params.put(FORM_NAME_PARAM, "mibedor_table/create");
				params.put("title", table_title);
				params.put("file_featured_image", featured_image);
				params.put("description", description);
				params.put("tags", tags_string);
				params.put("license_agreement", "on");
				params.put("num_performances", Integer.toString(number_of_performances));
				
				try {
					
					// put throws FileNotFoundException for a missing file, so the upload stops
					// here and no request is sent.
					params.put("mibedor_file", new File(exported_rtz_file_path));
					params.put("cover", new File(cover_image_absolute_path));

				} catch (FileNotFoundException e) {
					
					e.printStackTrace();
					utcb.onFailure("File(s) not found exception");
					return;
				}
				
				params.put("rtp_filesize", Long.toString(rtz_size_bytes));
				
				// Cancelling the dialog cancels requests tied to mActivity, aborts the stored
				// HttpPost, dismisses the dialog and reports "Upload Cancelled".
				pd.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog) 
					{
						cAsyncHttpClient.cancelRequests(mActivity, true);
						stopTableUpload();
						dialog.dismiss();
						utcb.onFailure("Upload Cancelled");
					}
				});
				// Reset before posting so stopTableUpload can act on this upload even if an
				// earlier one was already stopped.
				mUploadStopped = false;
				// Passing mActivity as context ties the request to it for cancelRequests; the
				// returned HttpPost is kept for stopTableUpload.
				HttpPost method = cAsyncHttpClient.post(mActivity, "http://app-host.example/community/app/upload", params,
						new AsyncHttpResponseHandler() {

					public void onSuccess(String response, AsyncHttpRequest ahr) 
					{
						boolean is_request_ok = K.isServerResponseSuccess(response);

						if (is_request_ok)
						{
							utcb.onSuccess("");
						}
						else
						{
							utcb.onFailure(response);
						}
					}
					
					public void onFailure(Throwable error, String content, AsyncHttpRequest ahr) 
					{
						utcb.onFailure(content);
					}
				});
	
				// Stored under the same lock that stopTableUpload uses to read, abort and clear
				// it.
				synchronized(mHttpPostMethodLock)
				{
					cHttpPostMethod = method;
				}
			}
			
			@Override
			public void onFailure(String msg) {
				utcb.onFailure("Login failure");
			}
		});

	}
	/**
	 * Guards cHttpPostMethod between the upload callback that stores it and stopTableUpload.
	 */
	private Object mHttpPostMethodLock = new Object();

	/**
	 * Aborts the running upload at most once per upload: the flag turns later calls into no-ops,
	 * such as a second stop after the cancel listener. After the abort the stored method is
	 * cleared, and idle connections are closed with a zero idle time, which closes every idle
	 * connection in the pool.
	 */
	public void stopTableUpload()
	{
		if(mUploadStopped == false)
		{
			mUploadStopped = true;
		
			synchronized(mHttpPostMethodLock)
			{
				if(cHttpPostMethod != null)
				{
					cHttpPostMethod.abort();
					cHttpPostMethod = null;
					cAsyncHttpClient.getHttpClient().getConnectionManager().closeIdleConnections(0, TimeUnit.MILLISECONDS);
				}
			}
		}
	}

	
	
	/**
	 * Shared GET path for all lookups: sets the Accept-Language header from the current locale on
	 * each call, so a locale change since startup is picked up, then forwards the body or error
	 * content to utcb, which may be null.
	 */
	private static void tryHttpGET(String http_get_url,final ListenerUserTransactions utcb)
	{
		cAsyncHttpClient.addHeader("Method","GET");
		cAsyncHttpClient.addHeader(HEADER_LOCALE, Utils.getLocaleLanguageDashVariant());
		
		cAsyncHttpClient.get(http_get_url,
				new AsyncHttpResponseHandler() {
					
                    public void onSuccess(String response, AsyncHttpRequest ahr) 
					{
                    	Log.d(TAG, "Http GET onSuccess():" + response);
						if (utcb != null)
						{
							utcb.onSuccess(response);
						}
					}

					public void onFailure(Throwable error, String content, AsyncHttpRequest ahr) 
					{
						Log.d(TAG, "Http GET onFailure():" + content);
						if (utcb != null)
						{
							utcb.onFailure(content);
						}
					}
		});
	}
	
	/**
	 * Checks connectivity first, then logs in with the stored credentials. A missing email or
	 * password fails with "RUD is empty", and a cancelled connectivity check fails with an empty
	 * message; user_data must not be null.
	 */
	public static void tryRefreshLoginSession(final Context con, final UserData user_data, final ListenerUserTransactions lut)
	{
		Utils.ConnectivityCheck(con, false, true, true, new ListenerConnectivityCheck() {
			
			@Override
			public void onConnectOk() {
				//Check for stored credentials
				
	            if (!user_data.hasEmptyCredentials())
	                // We have valid credentials
	            {
	                // toString masks the password, so only the name and email reach the log.
	                Log.d(TAG, "Trying to login with credentials: " + user_data.toString());
	                tryLogin(user_data.mEmailAddress, user_data.mPassword, new ListenerUserTransactions() {

						@Override
						public void onSuccess(String msg) {
							if (lut != null)
							{
								lut.onSuccess(msg);
							}
						}

						@Override
						public void onFailure(String msg) {
							if (lut != null)
							{
								lut.onFailure(msg);
							}
						}
					});
	                
	            }
	            else
	            {
					if (lut != null)
					{
						lut.onFailure("RUD is empty");
					}
	            }
			}
			
			@Override
			public void onCancel() {
				if (lut != null)
				{
					lut.onFailure("");
				}
			}
		});
	}
	
	/**
	 * The server can answer errors with HTTP success, so the body is inspected: text starting with
	 * "error" or "<" is a failure; an HTML page "<html>..." goes to onFailure whole. lut must not
	 * be null.
	 */
	public static void tryGetUserPage(String email, final ListenerUserTransactions lut)
	{
		String urlencoded_email = (email != null) ? Utils.urlEncode(email) : null;
		final String get_user_url = "http://app-host.example/community/app/get_profile_page?email=" + urlencoded_email;
		Log.d(TAG, "tryGetUserPage(): get_user_url = " + get_user_url);
		MibedorUserTransactionsManager.tryHttpGET(get_user_url, new ListenerUserTransactions() {
			
			@Override
			public void onSuccess(String msg) {

				//Check for error response or HTML content
				if((msg.startsWith("error")) || (msg.startsWith("<")))
				{
					lut.onFailure(msg);
				}
				else
				{
					lut.onSuccess(msg);
				}
			}
			
			@Override
			public void onFailure(String msg) {
				lut.onFailure(msg);
			}
		});

	}
	
	
	/**
	 * Looks up a table by its title and the author's display name, both URL-encoded, and applies
	 * the same error and HTML check as tryGetUserPage.
	 */
	public static void tryGetTablePage(String author, String title, final ListenerUserTransactions lut)
	{
		String urlencoded_author = Utils.urlEncode(author);
		String urlencoded_title = Utils.urlEncode(title);

		String get_table_url = "http://app-host.example/community/app/get_table_page?title=" + urlencoded_title + "&display_name=" + urlencoded_author;
		Log.d(TAG, "tryGetTablePage(): get_table_url = " + get_table_url);
		MibedorUserTransactionsManager.tryHttpGET(get_table_url, new ListenerUserTransactions() {
			
			@Override
			public void onSuccess(String msg) {
				
				boolean is_html_page = msg.startsWith("<");
				
				//Check for error response or HTML content
				if((msg.startsWith("error")) || (is_html_page))
				{
					lut.onFailure(msg);
				}
				else
				{
					lut.onSuccess(msg);
				}
			}
			
			@Override
			public void onFailure(String msg) {
				lut.onFailure(msg);
			}
		});

	}
	
	/**
	 * Submits a track URL for the table with this title and owner email as GET parameters, all
	 * URL-encoded, with the same body check as tryGetUserPage.
	 */
	public static void tryPairTableWithSCTrack(String user_email, String title, String sc_url, final ListenerUserTransactions lut)
	{
		
		String urlencoded_title = Utils.urlEncode(title);
		String urlencoded_email = Utils.urlEncode(user_email);
		String urlencoded_sc_url = Utils.urlEncode(sc_url);
		
		String pair_table_url = "http://app-host.example/community/app/submit_track?soundcloud_url=" + urlencoded_sc_url + "&title=" + urlencoded_title + "&email=" + urlencoded_email;
		Log.d(TAG, "tryPairTableWithSCTrack(): pair_table_url = " + pair_table_url);
		MibedorUserTransactionsManager.tryHttpGET(pair_table_url, new ListenerUserTransactions() {
			
			@Override
			public void onSuccess(String msg) {

				boolean is_html_page = msg.startsWith("<");
				
				//Check for error response or HTML content
				if((msg.startsWith("error")) || (is_html_page))
				{
					lut.onFailure(msg);
				}
				else
				{
					lut.onSuccess(msg);
				}
			}
			
			@Override
			public void onFailure(String msg) {
				lut.onFailure(msg);
			}
		});

	}
}
