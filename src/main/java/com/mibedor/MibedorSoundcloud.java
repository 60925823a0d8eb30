/*
 * Wraps the SoundCloud API wrapper library so the app can log in, upload audio tracks and issue
 * GET, POST and PUT calls. Login runs on a background AsyncTask that exchanges the user name and
 * password for a token and serialises the whole ApiWrapper to WRAPPER_SER. The rest of the class
 * treats the existence of that file as the logged-in state. Each API call rebuilds a wrapper from
 * that file and writes it back afterwards, so any refreshed token is kept. An upload first logs in
 * again with the stored credentials and only on success starts the upload task, whose result
 * reaches the caller through ListenerUserTransactions posted on a Handler.
 */
package com.mibedor;

import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import cc.openframeworks.OFAndroid;

import com.mibedor.dialogs.DialogsUserAccountManager;
import com.mibedor.listeners.ListenerUserTransactions;
import com.mibedor.utils.Utils;
import com.mibedor.utils.UtilsMemory;
import com.soundcloud.api.ApiWrapper;
import com.soundcloud.api.Env;
import com.soundcloud.api.Http;
import com.soundcloud.api.Request;
import com.soundcloud.api.Token;

import java.io.File;
import java.io.IOException;
import java.net.URI;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpRequestBase;
import org.json.JSONObject;

public class MibedorSoundcloud {

	/*
	 * Client id and client secret of the Mibedor app registered at Soundcloud
	 */
	private final static String soundcloud_client_mibedor_mobile_id = "YOUR_SOUNDCLOUD_CLIENT_ID";
	private final static String soundcloud_client_mibedor_mobile_secret = "YOUR_SOUNDCLOUD_CLIENT_SECRET";	
	
	private static final String TAG = "SCAPI";
	/**
	 * Serialised ApiWrapper shared by all methods below; createWrapper creates it, logout deletes
	 * it, and each request method reads it and writes it back.
	 */
	public final static File WRAPPER_SER = new File(K.mibedor_folder_preferences + "wrapper.ser");
	/**
	 * Last upload task started by upload, kept so stopUploadSCAsyncTask can cancel it; a newer
	 * upload replaces this reference without cancelling the older task.
	 */
	private static AsyncTaskSCUpload cAsyncTaskSCUpload;
	   
	/**
	 * Performs local/server login to SoundCloud service
	 * @param act
	 * OFAndroid Activity Instance
	 * @param user_name
	 * Soundcloud user name
	 * @param user_password
	 * Soundcloud user password
	 * @param uam
	 * (NULLABLE) Dialog user account manager
	 * @param dialog 
	 * (NULLABLE) Dialog dismissed once the login request succeeds
	 */
	public static void loginSoundCloud(final OFActivity act, final String user_name, final String user_password, 
			final DialogsUserAccountManager uam, final Dialog dialog, final ListenerUserTransactions lut) { 
		// The progress box id is captured so that whichever callback runs can dismiss the same
		// box.
		final int progressBoxId = OFAndroid.progressBox(Utils.getString(act, R.string.login));
		// The login result arrives later through the login task's Handler, so nothing after this
		// call can assume the user is logged in.
		login(user_name, user_password, new ListenerUserTransactions() {
			
			@Override
			public void onSuccess(String response) {
				OFAndroid.dismissProgressBox(progressBoxId);
				
				if ( dialog!= null)		dialog.dismiss();
				
				// Success from the task means createWrapper did not throw; this check also ties
				// the saved credentials, the toast and the lut callback to a session file actually
				// being on disk, and none of them run if it is missing.
				if ( isLoggedIn() ) {
					
					//:: Save soundcloud user and password data
					UserData ud = new UserData();
					ud.mUserName = user_name;
					ud.mPassword = user_password;
					// Credentials are stored so upload can log in again without asking the user.
					OFActivity.setSoundcloudUserData(ud);
						
					if ( uam != null ) uam.updateSoundcloudLoginStatusViews();
					
					//:: Show login OK message
					Utils.Toast(act, 
							Utils.getString(act, R.string.soundcloud ) + "\n" +
							Utils.getString(act, R.string.logged_in) + "\n" +
							Utils.getString(act, R.string.user_name) + ": " + user_name);
					
					// The caller receives the user name, not a server response.
					if ( lut != null) lut.onSuccess(user_name);
					
				}
			}
			
			@Override
			public void onFailure(String response) {
				OFAndroid.dismissProgressBox(progressBoxId);
				
				Utils.Toast(act, 
						Utils.getString(act, R.string.login) + "\n" +
						Utils.getString(act, R.string.login_error));
				
				if ( uam != null )
					uam.updateSoundcloudLoginStatusViews();
				
				// The string passed on here is the empty string sent by the login task's failure
				// runnable.
				if ( lut != null) lut.onFailure(response);
			}
		});
	}
	
	/*
	 * Is Logged in
	 */
	public static boolean isLoggedIn() {
		// Only checks the local file and never contacts the server, so an expired or revoked token
		// still counts as logged in.
		return ( WRAPPER_SER.exists() );
	}
	
	/*
	 * Logs into SoundCloud asynchronously, storing the session in the wrapper file
	 */
	public static void login(String user_name, String password, ListenerUserTransactions lut) {
		// Credentials and listener travel together in one object because execute takes a single
		// parameter type.
		AsyncTaskSCLoginData login_data = new AsyncTaskSCLoginData();
		login_data.ud = new UserData();
		login_data.ud.mUserName = user_name;
		login_data.ud.mPassword = password;
		login_data.lut = lut;
		AsyncTaskSCLogin login_task = new AsyncTaskSCLogin();
		// An AsyncTask instance can run only once, so each login creates a new task.
		login_task.execute(login_data);
	}
	
	/*
	 * Logout
	 */
	public static void logout() {
		if (WRAPPER_SER.exists() ) {
			Log.d("OF", "Deleting soundcloud wrapper file");
			// Deleting the file is the whole logout: the next isLoggedIn returns false, and the
			// request methods find no wrapper.
			WRAPPER_SER.delete();
		}
	}
	
	/*
	 * Stops any existent upload asynctask
	 */
	public final static void stopUploadSCAsyncTask() {
		// cancel(true) marks the task cancelled and interrupts its thread; the progress listener
		// in upload checks isCancelled and aborts the HTTP request, which stops a transfer already
		// in flight.
		if (cAsyncTaskSCUpload != null)
			cAsyncTaskSCUpload.cancel(true);
	}
	
	/*
	 * UPLOADS
	 */
	public final static void upload(final OFActivity act, final String track_title, final String source_file_absolute_path,
			final String track_artwork_file_path, final String track_tags,
			final ListenerUserTransactions lut) {
		
		final File source_file = new File(source_file_absolute_path);
		
		// When the file is missing, is a directory, or there is no session file, nothing starts
		// and lut is not called.
		if ( source_file.exists() && !source_file.isDirectory() && MibedorSoundcloud.isLoggedIn() ) {
			// Reads the credentials saved by the last successful loginSoundCloud.
			UserData scud = OFActivity.getSoundcloudUserData();
			
			// Logging in again rewrites WRAPPER_SER with a fresh token before the upload reads it;
			// the null account manager and dialog skip those UI updates.
			MibedorSoundcloud.loginSoundCloud(act, scud.mUserName, scud.mPassword, 
					null, 
					null, 
					new ListenerUserTransactions() {
				
				@Override
				public void onSuccess(String response) {
					
					AsyncTaskSCUploadData upload_data = new AsyncTaskSCUploadData();
					upload_data.lut = lut;
					upload_data.td.source_file_path = source_file_absolute_path; 
					upload_data.td.track_artwork_file_path = track_artwork_file_path;
					upload_data.td.track_title = track_title;
					upload_data.td.track_csv_tags = track_tags;
					final AsyncTaskSCUpload upload_task = new AsyncTaskSCUpload();
					
					// Logs the transfer progress and aborts the request once the task is cancelled
					final long file_size_bytes = source_file.length();
					// The percentage is nbytes times 100 divided by the file size; for example,
					// 512000 of 2048000 bytes logs 25 / 100.
					upload_data.tpl = new Request.TransferProgressListener() {
						@Override
						public void transferred(long nbytes, HttpRequestBase hrb) {
							Log.w(TAG," SC file transfer: "+ (int) (100.0F*nbytes/file_size_bytes)+ " / 100");
							
							if ( upload_task.isCancelled()  ) {
								Log.w(TAG," SC file transfer: calling abort()...");
								// Aborting makes the pending post fail, so doInBackground catches
								// the exception and the failure callback runs.
								hrb.abort();
							}
						}
					};
					
					// Stored before execute so that a stop request issued right after this line
					// already sees this task.
					cAsyncTaskSCUpload = upload_task;
					upload_task.execute(upload_data);				
				}
				
				@Override
				public void onFailure(String response) {
					if ( lut != null) lut.onFailure(response);
				}
			});
		}
	}

	
	/*
	 * Serialises a Wrapper object to a file, i.e. creating a login session only valid for future HTTP API calls
	 */

	private static void createWrapper(String client_id, String client_secret, String username, String password)
	throws Exception {
		
		// No redirect URI or initial token is needed because the wrapper obtains the token
		// directly from the user's password.
		final URI redirect_uri = null;
		Token token = null;
		final ApiWrapper wrapper = new ApiWrapper(client_id, client_secret, redirect_uri, token , Env.LIVE);
		// If login throws, the file is not written and the exception reaches AsyncTaskSCLogin,
		// which reports failure.
		token = wrapper.login(username, password);
		Log.d(TAG, "--> got token from server");
		// The whole wrapper, token included, is written, replacing any earlier session file.
		wrapper.toFile(WRAPPER_SER);
		Log.i(TAG, "wrapper serialised to " + WRAPPER_SER);
	}
	
	/*
	 * Returns the stored access token, or null if not authorised yet
	 */
	public static Token dumpToken() throws Exception {
		Token token = null;
		
		// Without a session file the method returns null instead of throwing.
		if (!WRAPPER_SER.exists()) {
			Log.e(TAG, "The serialised wrapper (" + 
					WRAPPER_SER + ") does not exist.");
			token = null;
		} else {
			// The token is read from the file without any network call.
			ApiWrapper wrapper = ApiWrapper.fromFile(WRAPPER_SER);
			token = wrapper.getToken();       
		}
		return token;
	}
	
	 /*
	  * Perform a HTTP GET method with the api wrapper
	  * @param resource_id
	  * The resource identifier
	  * @param args[]
	  * The arguments to the resource
	  */
	public static void getResource(String resource_id, Object... args)
	throws Exception {
		if (!WRAPPER_SER.exists()) {
			Log.e(TAG, "\nThe serialised wrapper (" + 
					WRAPPER_SER + ") does not exist");
			// Unlike postResource and putResource, a missing session here throws instead of
			// returning a result.
			throw new IOException("The serialised wrapper (" + WRAPPER_SER + ") does not exist");
		} else {
			ApiWrapper wrapper = ApiWrapper.fromFile(WRAPPER_SER);
			Request resource = Request.to(resource_id, args);
			Log.i(TAG, "GET " + resource);
			try {    
				HttpResponse resp = wrapper.get(resource);
				// GET only logs the body; the caller gets no response data, and only transport
				// errors surface, as exceptions.
				if (resp.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					Log.i(TAG, Http.formatJSON(Http.getString(resp)));
				} else {
					Log.e(TAG, "Invalid status received: " + resp.getStatusLine());
				}
			} finally {
				// Written in finally so that a token refreshed during the request is saved even if
				// reading the response throws.
				wrapper.toFile(WRAPPER_SER); // ensure latest tokens are persisted
			}
		}
	}
	/*
	 * Perform a HTTP POST method with ApiWrapper
	 * @param resource_id
	 * The resource identifier
	 * @param content
	 * Content for the resource
	 * @param [optional_contentType]
	 * A string specifying an optional content type
	 */
	public static boolean postResource(String resource_id, String content, String optional_contentType)
	throws Exception {
		boolean is_operation_successful = false;
		
		if (!WRAPPER_SER.exists()) {
			Log.e(TAG, "\nThe serialised wrapper (" + 
					WRAPPER_SER + ") does not exist.");
		} else {
			ApiWrapper wrapper = ApiWrapper.fromFile(WRAPPER_SER);
			// The same content type is set both as the wrapper default and on the request itself.
			wrapper.setDefaultContentType(optional_contentType);
			Request resource = Request.to(resource_id).withContent(content, optional_contentType);
			Log.i(TAG, "POST " + resource);
			try {            
				HttpResponse resp = wrapper.post(resource);
				// POST counts as successful only with 201 Created; any other status, including
				// 200, returns false.
				if (resp.getStatusLine().getStatusCode() == HttpStatus.SC_CREATED) {
					Log.i(TAG,"\n" + Http.formatJSON(Http.getString(resp)));
					is_operation_successful=true;
				} else {
					Log.e(TAG, "Invalid status received: " + resp.getStatusLine());
					is_operation_successful=false;
				}
			} finally {
				wrapper.toFile(WRAPPER_SER); // ensure latest tokens are persisted
			}
		}

		return is_operation_successful;
	}
	
	/*
	 * Perform a HTTP PUT method with ApiWrapper
	 * @param resource_id
	 * The resource identifier
	 * @param content
	 * Content for the resource
	 * @param optional_contentType
	 * A string specifying an optional content type
	 */
	public static boolean putResource(String resource_id, String content, String optional_contentType) throws Exception {
		boolean is_operation_successful = false;
		
		if (!WRAPPER_SER.exists()) {
			Log.e(TAG, "\nThe serialised wrapper (" + 
					WRAPPER_SER + ") does not exist.");
		} else {
			ApiWrapper wrapper = ApiWrapper.fromFile(WRAPPER_SER);
			wrapper.setDefaultContentType(optional_contentType);
			Request resource = Request.to(resource_id).withContent(content, optional_contentType);
			Log.i(TAG, "PUT " + resource);
			try {
				HttpResponse resp = wrapper.put(resource);
				// PUT expects 200 OK; a missing session or any other status returns false, while
				// transport errors throw.
				if (resp.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					Log.i(TAG, Http.formatJSON(Http.getString(resp)));
					is_operation_successful=true;
				} else {
					Log.e(TAG, "Invalid status received: " + resp.getStatusLine());
					is_operation_successful = false;
				}
			} finally {
				wrapper.toFile(WRAPPER_SER); // ensure latest tokens are persisted
			}
		}
		
		return is_operation_successful;
	}
	
	/*
	 * Upload the file from source_file_path
	 */
	private static String uploadFileToSoundcloud(AsyncTaskSCUpload ast, String source_file_path, String track_title, 
			String track_csv_tags, String track_artwork_file_path)
	throws Exception {
		String uploaded_file_url = null;
		// A missing session gives null rather than an exception, and the upload task turns that
		// into a failure callback.
		if (!WRAPPER_SER.exists()) {
			Log.e(TAG, "\nThe serialised wrapper (" + 
					WRAPPER_SER + ") does not exist");
			uploaded_file_url = null;
		} else {
			final File track_audio_file = new File(source_file_path);
			if (!track_audio_file.exists()) {
				// A missing audio file throws; the task catches it and reports failure.
				throw new IOException("The file '" + track_audio_file 
						+ "' does not exist");
			}
			ApiWrapper wrapper = ApiWrapper.fromFile(WRAPPER_SER);
			long file_size_bytes = track_audio_file.length();
			Log.i(TAG, "Soundcloud: Uploading " + track_audio_file + 
					"file size = " + UtilsMemory.formatSize(file_size_bytes) );
			
			try {
				final Request req = Request.to("/tracks");
				req.add("track[title]", track_title);
				// The audio is attached under track[asset_data]; tags are added only when given,
				// and artwork only when its path names an existing regular file.
				req.withFile("track[asset_data]", track_audio_file);
				if (track_csv_tags != null) {
					req.add("track[tag_list]", track_csv_tags);
				}
				if ( track_artwork_file_path != null ) {
					File track_artwork_file = new File(track_artwork_file_path);
					if ( track_artwork_file.exists() && !track_artwork_file.isDirectory() ) 
						req.withFile("track[artwork_data]", track_artwork_file);
				}
				// ast.mUploadData was set in doInBackground before this call, so the listener
				// built in upload is available here.
				if (ast.mUploadData.tpl != null) {
					req.setProgressListener(ast.mUploadData.tpl);
				}
				
				HttpResponse resp = wrapper.post(req);
				int status = resp.getStatusLine().getStatusCode();
				
				if (status == HttpStatus.SC_CREATED) {
					// The Location header of the created track is only logged and then replaced by
					// permalink_url from the JSON body, so the caller receives the public page
					// link; if the header is absent, the resulting exception ends in the failure
					// callback.
					uploaded_file_url = resp.getFirstHeader("Location").getValue();
					Log.i(TAG, "201 File Created at url: " + uploaded_file_url);
					
					// Get the public permalink of the uploaded track
					JSONObject js = Http.getJSON(resp);
					// If the body has no permalink_url, getString throws a JSONException, which is
					// also caught as a failure.
					uploaded_file_url = js.getString("permalink_url");
					Log.d(TAG,"Soundcloud JSON Response:\n" + js.toString(2) );
					
				} else {
					Log.e(TAG, "Invalid status received: " + resp.getStatusLine());
				}
				
			} finally {
				wrapper.toFile(WRAPPER_SER); // ensure latest tokens are persisted
			}
		}
		
		return uploaded_file_url;
	}
	
	/**
	 * Carries everything the upload task needs: the progress listener, the caller's listener and
	 * the track fields.
	 */
	private static class AsyncTaskSCUploadData {
		public Request.TransferProgressListener tpl;
		public ListenerUserTransactions lut;
		SCTrackData td = new SCTrackData();
	}
	
	private static class SCTrackData { 
		String track_title, source_file_path, track_artwork_file_path, track_csv_tags;
	}
	
	/*
	 * Asynchronously uploads a track onto SoundCloud from source_file_path 
	 */
	private static class AsyncTaskSCUpload extends AsyncTask<AsyncTaskSCUploadData, Void, Boolean> {
		/**
		 * Set in doInBackground; the runnables read it later when the Handler runs them.
		 */
		AsyncTaskSCUploadData mUploadData;
		String mFileUploadedToUrl;
			
		/**
		 * A Handler built with no arguments binds to the Looper of the thread that creates the
		 * task, here the thread running upload's login success callback.
		 */
		private Handler mHandler = new Handler();
		private Runnable mOnSuccessRunnable = new Runnable() {
			
			@Override
			public void run() {
				if ( mUploadData.lut != null ) {
					mUploadData.lut.onSuccess(mFileUploadedToUrl);
				}
			}
		};
		private Runnable mOnFailureRunnable = new Runnable() {
			
			@Override
			public void run() {
				if ( mUploadData.lut != null ) {
					// Failure always passes an empty string, so the caller gets no error detail;
					// the cause appears only in the log.
					mUploadData.lut.onFailure("");
				}
			}
		};
		
		@Override
		protected Boolean doInBackground(AsyncTaskSCUploadData... uploadData) {
			try {
				// Only the first argument is used; any extra ones are ignored.
				mUploadData = uploadData[0];
				
				SCTrackData td = mUploadData.td; 
				mFileUploadedToUrl = uploadFileToSoundcloud(this, td.source_file_path, 
						td.track_title, td.track_csv_tags, td.track_artwork_file_path);
				
			} catch ( Exception e ) {
				Log.e(TAG, e.toString() );
				return false;
			}
			return true;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			// Success requires both that no exception was thrown and that a URL was returned; a
			// null URL, from a missing session or a non-201 status, is reported as failure.
			if ( result ) {
				if ( mFileUploadedToUrl != null ) {
					// onPostExecute already runs on the main thread; posting only defers the
					// callback to a later message on the Handler's Looper.
					mHandler.post(mOnSuccessRunnable);
				} else {
					mHandler.post(mOnFailureRunnable);
				}
			} else {
				mHandler.post(mOnFailureRunnable);
			}
		}
		
	}

	/**
	 * Login parameters bundled so execute can take a single object.
	 */
	private static class AsyncTaskSCLoginData {
		public ListenerUserTransactions lut;
		public UserData ud;
	}
	
	/**
	 * Runs createWrapper off the main thread, because Android does not allow blocking network
	 * calls on the UI thread.
	 */
	private static class AsyncTaskSCLogin extends AsyncTask<AsyncTaskSCLoginData, Void, Boolean> {
	
		AsyncTaskSCLoginData mLoginData;
		
		private Handler mHandler = new Handler();
		private Runnable mOnSuccessRunnable = new Runnable() {
			
			@Override
			public void run() {
				if ( mLoginData.lut != null ) {
					// Success reports the user name the task was given, not anything returned by
					// the server.
					mLoginData.lut.onSuccess(mLoginData.ud.mUserName);
				}
			}
		};
		private Runnable mOnFailureRunnable = new Runnable() {
			
			@Override
			public void run() {
				if ( mLoginData.lut != null ) {
					mLoginData.lut.onFailure("");
				}
			}
		};
		
		@Override
		protected Boolean doInBackground(AsyncTaskSCLoginData... loginData) {
			try {
				mLoginData = loginData[0];
				final String user_name = mLoginData.ud.mUserName;
				final String password = mLoginData.ud.mPassword;
				
				// The client id and secret identify the app, and the user name and password
				// identify the account.
				createWrapper(soundcloud_client_mibedor_mobile_id, soundcloud_client_mibedor_mobile_secret, user_name, password);
				
			} catch ( Exception e ) {
				Log.e(TAG, e.toString() );
				// Bad credentials, network errors and file errors all collapse to false; the
				// detail is only logged.
				return false;
			}
			return true;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			if ( result ) {
				mHandler.post(mOnSuccessRunnable);
			} else {
				mHandler.post(mOnFailureRunnable);
			}
		}
	}
}
