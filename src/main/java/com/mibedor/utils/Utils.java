package com.mibedor.utils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import cc.openframeworks.OFAndroid;

import com.mibedor.OFActivity;
import com.mibedor.R;
import com.mibedor.listeners.ListenerConnectivityCheck;
import com.mibedor.listeners.ListenerDialogDismissed;
import com.mibedor.listeners.ListenerEditTextDialog;
import com.mibedor.listeners.ListenerYesNoCancel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Constructor;
import java.net.HttpURLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

public class Utils {


	private static final String TAG = "OF";
	
	/* initialize package name (as static class) and external storage path at start */
	private static String cPackageName; 
	private static String cDataPath; /* external storage path + package name */
	
	public static void setPackageName(String package_name) {
		cPackageName = package_name;		
		// The data path is built once here, so a later change of external storage location is not
		// picked up.
		cDataPath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separatorChar + cPackageName;
	}
	
	
	/**  start a generic Intent via a URL: opens web browser filtering videos, email address, images, etc of course... */
	public static void startViewIntent(Activity act, String intent_url) {
		act.startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(intent_url)));
	}

	/**
	 * Start Android integrated text/html sharing dialog with specified optional subject and text.
	 * @param con - the context used to start the intent (an activity usually)
	 * @param subject - the optional subject of text/html mail to be sent. null/empty strings are OK here.
	 * @param text - the body of the mail to be sent
	 */
	public static void startAndroidShareIntent(Context con, String subject, String text) {
		final Intent sharingIntent = new Intent(Intent.ACTION_SEND);
		// mail/clipboard formatted and/or linkified text/html
	    sharingIntent.setType("text/html"); 	    
	    // add optional subject: sometimes mail clients will make use of it
		if(subject != null && subject.length() > 0)
			sharingIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
	    sharingIntent.putExtra(Intent.EXTRA_TEXT, text);
		String chooser_title = getString(con, 
			R.string.share
		);
	    con.startActivity(Intent.createChooser(sharingIntent, chooser_title));
	}
	
	
	/**
	 * Start Youtube video from its URL.
	 * @param act - activity to start the player from
	 * @param youtube_video_url
	 */
	public static void startYoutubeVideo(Activity act, String youtube_video_url) {
		startViewIntent(act, youtube_video_url);
	}


	/**
	 * Read parameters passed in an URL.
	 * @param url the full URL (with parameters) to be decoded into name=value pairs
	 * @return a map with all the name=value params
	 * @throws UnsupportedEncodingException
	 */
	public static Map<String, List<String>> getUrlParameters(String url)
			throws UnsupportedEncodingException {
		Map<String, List<String>> params = new HashMap<String, List<String>>();
		// Everything after a second '?' is dropped, since only the second part of the split is
		// read.
		String[] urlParts = url.split("\\?");
		if (urlParts.length > 1) {
			String query = urlParts[1];
			for (String param : query.split("&")) {
				// A value holding a raw '=' is cut at it: "a=b=c" gives key "a" and value "b".
				String[] pair = param.split("=");
				String key = URLDecoder.decode(pair[0], "UTF-8");
				String value = "";
				// A parameter without '=' maps to an empty string value, e.g. "flag" gives flag ->
				// [""].
				if (pair.length > 1) {
					value = URLDecoder.decode(pair[1], "UTF-8");
				}

				// Repeated keys collect all values in order, e.g. "?t=a&t=b" gives t -> ["a",
				// "b"].
				List<String> values = params.get(key);
				if (values == null) {
					values = new ArrayList<String>();
					params.put(key, values);
				}
				values.add(value);
			}
		}

		return params;
	}

	/**
	 * Retrieve an email account by looking at the logged in user on the device.
	 * @param context
	 * @return the name of the first account found, or an empty string
	 */
	private static String guessUserEmail(Context context) {
		String possibleEmail = "";
		Account[] accounts = AccountManager.get(context).getAccounts();
		for (Account account : accounts) {
			// Only the first account is kept; later accounts are skipped, and with no accounts the
			// empty string is returned.
			if (possibleEmail.length() == 0) {
				possibleEmail = account.name;
				Log.d(TAG,"User account name found");
			} 
		}
		return possibleEmail;
	}



	static public String getUserAgentString(Context context) {
		String userAgentString = "";
		try {
			// This reads the user agent without attaching a WebView; if the hidden constructor is
			// absent or fails, the fallback builds a real WebView, which needs to run on the UI
			// thread.
			Constructor<WebSettings> constructor = WebSettings.class.getDeclaredConstructor(Context.class, WebView.class);
			constructor.setAccessible(true);
			try {
				WebSettings settings = constructor.newInstance(context, null);
				userAgentString = settings.getUserAgentString();
			} finally {
				// Accessibility is reset even when construction throws, so the constructor object
				// is left as it was found.
				constructor.setAccessible(false);
			}
		} catch (Exception e) {
			userAgentString = new WebView(context).getSettings().getUserAgentString();
		}

		return userAgentString;
	}

	/** return true if the device is one of the known devices that may have an image capture bug */
	public static boolean hasImageCaptureBug() {
		// known device ids as "brand/product/device"
		ArrayList<String> devices = new ArrayList<String>();
		devices.add("android-devphone1/dream_devphone/dream");
		devices.add("generic/sdk/generic");
		devices.add("vodafone/vfpioneer/sapphire");
		devices.add("tmobile/kila/dream");
		devices.add("verizon/voles/sholes");
		devices.add("google_ion/google_ion/sapphire");
		
		return devices.contains(Build.BRAND + "/" + Build.PRODUCT + "/" + Build.DEVICE);
	}


	/** 
	 * sanitize a comma separated tags string in a canonical comma separated version, or an empty
	 * string if there are no elements in the list or the original input wasn't parsable 
	 */
	public static String sanitizeTagsString(String tags_string, boolean put_space_after_comma) {
		// Spaces become commas, so "rock  pop" turns into "rock,,pop"; only single doubled commas
		// are collapsed, so three spaces leave ",,," partly merged.
		String ret = tags_string.trim();
		// replace all spaces with commas, if any, and strip spaces again
		ret = ret.replace(" ", ",").trim();
		// remove starting or trailing commas
		if(ret.endsWith(","))
			ret = ret.substring(0, ret.length() - 1);
		if(ret.startsWith(","))
			ret = ret.substring(1, ret.length());
		// trim out double commas when not separated by anything or with spaces between
		return ret.replace(",,", put_space_after_comma ? ", " : ",").trim();
	}
	
	
	public static String getLocaleLanguageDashVariant() {
		String locale_string = "en-us"; // default		
		String language = Locale.getDefault().getLanguage(); // two letter code e.g. "it"
		String variant = Locale.getDefault().getVariant(); // possibly variant suffix e.g. "ch" or ""
		// An empty language falls back to "en-us"; with no variant the language is doubled, e.g.
		// "it" gives "it-it".
		if(language.length() > 0) {
			if(variant.length() != 0)
				locale_string = language + "-" + variant;
			else // if variant is not specified duplicate letters
				locale_string = language + "-" + language;
		}
		return locale_string;
	}
	

	/** return a zero length string instead of throwing exceptions */
	public static String getString(Context con, int string_resource_id) {
		String s = "";
		try {
			// Negative ids give an empty string, and a missing resource is swallowed, so callers
			// always get a non-null string.
			s = string_resource_id < 0 ? "" : con.getResources().getString(string_resource_id);
		} catch(Resources.NotFoundException e) {
		}
		return s;
	}


	public static void showEditTextDialog(Context context, String dialog_title, String dialog_message, String initial_edit_text, boolean sanitize_input, final ListenerEditTextDialog etdl) {
		final EditText dialogEditText = new EditText(context);
		// Single-line plain text keeps Enter from inserting line breaks into the value.
		dialogEditText.setSingleLine(); 
		dialogEditText.setInputType(InputType.TYPE_CLASS_TEXT);
		// With sanitizing on, only characters that isValidFilenameChar accepts can be typed or
		// pasted.
		if(sanitize_input)
			dialogEditText.setFilters(new InputFilter[]{ cFilenameInputFilter });
		// The initial text is set after the filter, so it is also checked by the filter.
		dialogEditText.setText(initial_edit_text);
		AlertDialog.Builder ad_builder = new AlertDialog.Builder(context)
			.setTitle(dialog_title)
			.setMessage(dialog_message)
			.setCancelable(true)
			.setView(dialogEditText)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
		     // This listener only exists so the builder creates the positive button; onShow
		     // replaces its click handler, so this body never runs.
		     public void onClick(DialogInterface dialog, int whichButton) {
		         // overridden below to avoid automatically closing the dialog when pressed
		     }
		  })
		  .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
		     public void onClick(DialogInterface dialog, int id) {
		        String entered_text = dialogEditText.getText().toString();
		        // The listener sees the text before the dialog is dismissed, and is notified with
		        // whatever text was typed even though it was cancelled.
		        etdl.onCancelPressed(entered_text, dialog);
		        dialog.dismiss();
		     }
		  });
		final AlertDialog d = ad_builder.create();
		
		// The positive button is only available after the dialog is shown, which is why its
		// handler is installed in onShow rather than on the builder.
		d.setOnShowListener(new DialogInterface.OnShowListener() {				
			@Override
			public void onShow(DialogInterface dialog) {
				Button b = d.getButton(AlertDialog.BUTTON_POSITIVE);
			    b.setOnClickListener(new View.OnClickListener() {
			        @Override
			        public void onClick(View v) {
				        String entered_text = dialogEditText.getText().toString();
				        // The dialog is not dismissed here; the listener must call dismiss on the
				        // passed dialog when the text is accepted, otherwise the dialog stays
				        // open.
				        etdl.onTextEntered(entered_text, d); // allows dismiss
			        }
			    });
			}
	    });
		d.show();
		
	}
	
	
	public static void showEditTextDialog(OFActivity activity, int dialog_title_id, int dialog_message_id, String initial_edit_text, boolean sanitize_input, final ListenerEditTextDialog etdl) {
		showEditTextDialog(activity, getString(activity, dialog_title_id), getString(activity, dialog_message_id), initial_edit_text, sanitize_input, etdl);
		
	}
	

	/**
	 *  Check if a status code detects redirection.
	 */
	public static boolean isHttpStatusCodeRedirect(int status_code) {
	    switch (status_code) {
	        case HttpURLConnection.HTTP_MOVED_PERM:
	        case HttpURLConnection.HTTP_MOVED_TEMP:
	        case HttpURLConnection.HTTP_SEE_OTHER:
	        // 307 has no named constant in HttpURLConnection, so the code is used directly.
	        case 307:
	        	return true;
	    }
	    return false;
	}



	/** 
	 *  Set ringtone from file in Android data space. 
	 */
	public static boolean setRingtone(Context from_context, File new_wav_file) {
		// The file must exist before the media store entry is written; nothing is inserted
		// otherwise.
		if(!new_wav_file.exists()) {
			Log.e(TAG, "Ringtone: audio file not existing");
			return false;
		}
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, new_wav_file.getAbsolutePath());
		values.put(MediaStore.MediaColumns.TITLE, "Mibedor ringtone");
		values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/wav");
		values.put(MediaStore.MediaColumns.SIZE, new_wav_file.length());
		values.put(MediaStore.Audio.Media.ARTIST, getString(from_context, R.string.app_name));
		values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
		values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
		values.put(MediaStore.Audio.Media.IS_ALARM, false);
		values.put(MediaStore.Audio.Media.IS_MUSIC, false);
		Uri uri = MediaStore.Audio.Media.getContentUriForPath(new_wav_file.getAbsolutePath());
		ContentResolver cr = from_context.getContentResolver();
		// The insert returns null when the media store refuses the entry; that fails like an error below.
		Uri newUri = cr.insert(uri, values);
		try {
			if(newUri == null) throw new IllegalStateException("media store refused the ringtone entry");
		    RingtoneManager.setActualDefaultRingtoneUri(from_context, RingtoneManager.TYPE_RINGTONE, newUri);
		} catch (Exception e) {
			// The result dialogs need a context that can show dialogs, normally an activity.
			WarningDialog(from_context,
				R.string.set_as_ringtone,
				R.string.error,
				null
			);
			Log.e(TAG, "Ringtone: Exception: " + e.toString());
			return false; // failure
		}
		WarningDialog(from_context,
			R.string.set_as_ringtone,
			R.string.ringtone_set,
			null
		);
		return true;
	}



	/** check that the SD card is OK (mounted and not busy) */
	public static boolean checkSDCardOK(Activity activity) {
	    String status = Environment.getExternalStorageState();
	    // Only the fully mounted read-write state counts as OK; read-only and all other states
	    // show an alert and return false.
	    if (status.equals(Environment.MEDIA_MOUNTED)) {
	    	return true;
	    } else {
	    	// actual status for alert:
		    int title;
		    String msg;
		    if (status.equals(Environment.MEDIA_SHARED)) {
		        // Presumably, the SDCARD is on the PC via USB.
		    	title = R.string.sd_card;
		    	msg = activity.getString(R.string.sd_card_is_busy);
		    } else {
		        // Something else is wrong. We don't know what.
		    	title = R.string.sd_card;
		    	msg = activity.getString(R.string.sd_card_not_present);
		    }
	    	new AlertDialog.Builder(activity)
		        .setTitle(title)
		        .setIcon(android.R.drawable.ic_dialog_alert)
		        .setMessage(msg).setPositiveButton(android.R.string.ok, null)
		        .show();
	    	return false;
	    }
	}
	

	/**
	 * check availability of network connectivity, and optionally prompt to user for details.
	 * @param check_external_storage check that external storage is available (SD card or device)
	 * @param prompt_if_only_mobile_network_detected
	 *        - meant for the case where no WiFi nor WiMax is detected but mobile networks are;
	 *          mobile networks are currently accepted either way. 
	 * @param no_dialogs don't ask the user to set up networking nor warn about missing network, just set listener to cancel if things go wrong
	 * @param listener (optional) listener will receive success or cancelled/stopped
	 */
	public static void ConnectivityCheck(
		Context con, 
		boolean check_external_storage,
		boolean prompt_if_only_mobile_network_detected, 
		boolean no_dialogs,
		final ListenerConnectivityCheck listener
	) {
		// check device SD card/external storage availability
		if(check_external_storage && !OFAndroid.checkSDCardMounted()) {
			if(!no_dialogs) { // warn if no_dialogs == false
				WarningDialog(con,
					R.string.storage_alert,	
					R.string.external_storage_device_not_mounted,
					null
				);
			}
			if(listener != null) listener.onCancel();
			return;
		}
		// first check connectivity at all (for streaming)
		if(!OFAndroid.isOnline()) {
			if(!no_dialogs) // just notify cancel if no_dialogs == true
    			askConnectivitySetup(con);
    		if(listener != null) listener.onCancel();
		} else { // at least we have "a" network connectivity set up
    		// Wi-Fi is checked first and returns at once, so the mobile branch below is only
    		// reached without Wi-Fi.
    		if(OFAndroid.isWifiOnline()) { // first look for best case: wifi/wimax
	    		if(listener != null) listener.onConnectOk();
	    		return;
    		}
    		// only mobile data networks are available
			if(prompt_if_only_mobile_network_detected) {
				if(listener != null) listener.onConnectOk();
			} else {
				if(listener != null) listener.onConnectOk();
			} // end of else if
		} // end of else if 
	}

	
	
	
	/**
	 *  convert OF relative path to Android full path 
	 *  eg. "Audio.m4a" -> "<external storage>/<package name>/Audio.m4a"
	 */
	public static String toOFDataPath(String path) {
		// cDataPath is only set by setPackageName; before that call the result starts with "null".
		return cDataPath 
				+ File.separatorChar 
				+ path;
	}
	
	/** check filenames chars for any reserved filesystem/website char and unicode category */
	public static boolean isValidFilenameChar(int ch) {
		boolean is_unicode_punctuation = false;
		int type = Character.getType(ch);
		switch(type) {
        case Character.DASH_PUNCTUATION:        
        case Character.START_PUNCTUATION:        
        case Character.END_PUNCTUATION:        
        case Character.CONNECTOR_PUNCTUATION:
        case Character.OTHER_PUNCTUATION:
        case Character.CURRENCY_SYMBOL:
        case Character.INITIAL_QUOTE_PUNCTUATION:
        case Character.FINAL_QUOTE_PUNCTUATION:
		    is_unicode_punctuation = true;
		    break;
		}		
		
		// The reserved set is | ? * < > : " + [ ] / and backslash; these are refused even though
		// several of them are Unicode punctuation or symbols.
		boolean is_allowed = "|?*<>:\"+[]/\\\\".indexOf(ch) == -1;
		// A char must avoid the reserved set and be punctuation, currency, whitespace, letter or
		// digit; math symbols such as '=' and control characters are therefore rejected.
		return is_allowed && 
        	(is_unicode_punctuation ||  Character.isWhitespace(ch) || Character.isLetterOrDigit(ch));
	}
	
		// filter non alphanumeric filenames to avoid problems in case of filepath sanitization errors
	final public static InputFilter cFilenameInputFilter = new InputFilter() {          
        @Override
        public CharSequence filter(
        	CharSequence source,
        	int start,
        	int end, 
        	Spanned dest, 
        	int dstart, 
        	int dend
        ) {
        	// Every char of the incoming text is checked, so pasting a string with one invalid
        	// char drops the whole insertion instead of just that char.
        	for(int i = start; i < end; i++) {
        		char ch = source.charAt(i);
        		boolean is_valid_char = isValidFilenameChar(ch);
        		// if a char is not valid then refuse the change altogether
        		if(!is_valid_char)
        			return "";
        	}
        	// Returning null tells the framework to keep the source text unchanged.
        	return null; // no add/changes, everything allowed
        }
	};
	
	
	/** try to detect what MIME type to send to the upload activity */
	public static String getMIMEType(File f) {
		// With no dot, lastIndexOf gives -1 and the whole name becomes the extension; matching is
		// case-insensitive because of toLowerCase.
		String end = f.getName().substring(f.getName().lastIndexOf(".")+1,f.getName().length()).toLowerCase();
		String type = "";
		if (end.equals("mp3") || // audio
			end.equals("aac") ||
			end.equals("aac") ||
			end.equals("amr") ||
        	end.equals("mpeg")||
        	end.equals("mp4")){
			type = "audio";
		}
		else if (end.equals("jpg") || // images
				 end.equals("gif") ||
				 end.equals("png") ||
				 end.equals("jpeg")){
			type = "image";
		}
		else if (end.equals("htm") ||// web files
				 end.equals("html")) {
			type = "text";
		}
		return type + "/*";
	}
	
		

	/** 
	 * yes/no dialog with title and message taken from string resources
	*/
	public static void YesNoCancelDialog(Context context, int dialog_title_id, int dialog_message_id, boolean is_cancelable, ListenerYesNoCancel listener) {
		YesNoCancelDialog(context, getString(context, dialog_title_id), getString(context, dialog_message_id), is_cancelable, listener);
	}
	
	/** the listener (may be null) is notified of yes, no or cancel */
	public static void YesNoCancelDialog(Context context, String dialog_title, String dialog_message, boolean is_cancelable, ListenerYesNoCancel listener) {
		final DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
		  @Override
		  public void onClick(DialogInterface dialog, int which) {
		    // The cancel path is handled by the cancel listener set below, not by a button.
		    switch (which){
		        case DialogInterface.BUTTON_POSITIVE:
		            dialog.dismiss();
					if(listener != null) listener.onYesPressed(context);
		            break;
		        case DialogInterface.BUTTON_NEGATIVE:
		            dialog.dismiss();
					if(listener != null) listener.onNoPressed(context);
		            break;
		    }
		  }
		};
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(dialog_message)
			.setTitle(dialog_title)
			.setPositiveButton(android.R.string.ok, dialogClickListener)
		    .setNegativeButton(android.R.string.no, dialogClickListener)
		    .setCancelable(is_cancelable);
		// Without cancel support the dialog can only close through the two buttons.
		if(is_cancelable) {
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {				
				@Override
				public void onCancel(DialogInterface dialog) {
					if(listener != null) listener.onCancel(context);
				}
			});
		}
		// show dialog
		builder
		  	.show();
	}


	/** simple callback */
	public static void WarningDialog(Context con, String title, String message, final ListenerDialogDismissed lop) {
		AlertDialog.Builder builder = new AlertDialog.Builder(con);
		builder.setTitle(title)
			   .setMessage(message)
		       .setCancelable(false)
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if(lop != null) {
							lop.onDialogFinished();
						}
					}
				}).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				if(lop != null) {
					lop.onDialogFinished();
				}
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	/** 
	 * generic warning dialog with simple callback
	 */
	public static void WarningDialog(Context con, int title_id, int message_id, ListenerDialogDismissed lop) {
		WarningDialog(con, getString(con, title_id), getString(con, message_id), lop);
	}
	
	
	public static void Toast(Context con, String text) {
		Toast toast = Toast.makeText(con, text, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.BOTTOM, 0, 0);
		toast.show();		
	}

	public static void Toast(Context con, int resource_id) {
        Toast(con, getString(con, resource_id));
	}
	

	/**
	 *  @return month/date/time string for message identification
	 *   e.g. String example = "2009-02-01_22-16-08"
	 */
	public static String getTimestampString() {
    	// "HH" gives hours 0 to 23, so midnight prints as 00; the default locale formats the
    	// digits.
    	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
    	return sdf.format(new Date());
	}
	

	/**
	 * copy file, overwriting destination file if exists
	 *  @return true if success, false otherwise
	 */
	public static boolean fileCopy(String src_filepath, String dst_filepath) {
		Log.d(TAG, "copying '" + src_filepath + "' to '" + dst_filepath + "' ...");
		InputStream in = null;
		OutputStream out = null;
		try {
			File fsrc = new File(src_filepath);
			File fdst = new File(dst_filepath);
			// An exception may leave the destination file partly written; the streams are
			// closed either way, below.
			in = new FileInputStream(fsrc);
		    out = new FileOutputStream(fdst);
		    byte[] buf = new byte[4096];
		    int len;
		    // read returns -1 at end of file, and also 0 is treated as the end.
		    while ((len = in.read(buf)) > 0){
		    	out.write(buf, 0, len);
		    }
		    in.close();
		    out.close();
		    Log.d(TAG, "...file copied");
		    return true;
		}
		catch(FileNotFoundException e){
		    Log.d(TAG, e.getMessage());
		    return false;
		}
		catch(IOException e){
		    Log.d(TAG, e.getMessage());
		    return false;
		}		
		finally {
			try { if(in != null) in.close(); } catch (IOException e) { }
			try { if(out != null) out.close(); } catch (IOException e) { }
		}
	}
	
	
	/**
	 *  @return true if file was deleted, false otherwise (file not found, permission denied, etc..)
     *  @param notify_user - currently unused
	 */
	public static boolean fileDelete(String file_path, boolean notify_user) {
		File target = new File(file_path);
		Log.v(TAG, "deleting file '" + file_path + "'...");
		// Directories are deleted only when empty; notify_user has no effect.
		boolean done = target.delete(); // might return false if permissions problems or the file doesn't exist
		if(!done) {
			Log.w(TAG,"unable to delete file '" + file_path + "' !");		
		}
		return done;
	}
	
	public static boolean fileExists(String file_path) {
		File file = new File(file_path);
		return file.exists();
	}
	
	/** 
	 *  move/rename file of path A into path B
	 *  @return true on success, false otherwise
	 */
	public static boolean fileMoveRename(String path_from, String path_to, Activity activity_for_toasts){
		File from = new File(path_from);
		if(!from.exists()) {
			if(activity_for_toasts != null)
				Utils.Toast(activity_for_toasts, "Error: origin file not found");
			Log.w(TAG,"'" + path_from + "' not found!");
			return false;
		}
	    File to = new File(path_to);
	    Log.i(TAG,"moving file '" + from.getAbsolutePath() + "' to file '" + to.getAbsolutePath() + "'");
	    // renameTo can fail across different filesystems, in which case the file is not moved and
	    // false is returned.
	    boolean move_result = from.renameTo(to);
	    if(!move_result) {
			if(activity_for_toasts != null)
				Utils.Toast(activity_for_toasts, "Error: can't create target file");
			Log.w(TAG,"unable to move/rename file to '" + to.getAbsolutePath() + "'");
	    }
	    return move_result;
	}

	
	/**
	 *  convert OF relative path to full path to file and say if it exists
	 */
	public static boolean fileExistsOF(String file_path_OF) {
		return fileExists(Utils.toOFDataPath(file_path_OF));
	}
	
	/** delete file from OF relative path */
	public static boolean fileDeleteOF(String file_path_OF, boolean notify_user) {
		return fileDelete(toOFDataPath(file_path_OF), notify_user);
	}
	
	/** 
	 *  move/rename file from OF root relative into another OF root relative path
	 *  @return true on success, false otherwise
	 */
	public static boolean fileMoveRenameOF(String path_from, String path_to, Activity activity_for_toasts){
		return fileMoveRename(
			toOFDataPath(path_from), 
			toOFDataPath(path_to), 
			activity_for_toasts
		);
	}
	
	
	/**
	 * find files in specified folder (not recursing) whose names end with one of the given extensions (without dot)
	 */
	public static List<String> findFilesInFolder(String folder_path, boolean get_full_path, String[] allowed_extensions) {
		List<String> tFileList = new ArrayList<String>();
		// One filter per extension; each compares against "." + extension, so "mp3" matches
		// "song.mp3" but not "mp3" alone or "song.MP3".
		FilenameFilter[] filter = new FilenameFilter[allowed_extensions.length];
		int i = 0;
		for(final String type : allowed_extensions) {
			filter[i] = new FilenameFilter() {
				public boolean accept(File dir, String name) {
					return name.endsWith("." + type);
				}
			};
			i++;
		}
		
		// The listing does not recurse, so files inside subfolders are never returned.
		File[] allMatchingFiles = FileUtils.listFilesAsArray(
			new File(folder_path),
	    	filter,
	    	false // do not recurse in paths looking for files
		);
		for(File f : allMatchingFiles) {
			if(get_full_path)
				tFileList.add(f.getAbsolutePath());
			else
				tFileList.add(f.getName());
		}
		return tFileList;
	}
	
	/**
	 * replace invalid characters for filesystem/online storage with specified replacement strings,
	 * or a single underscore if no replacement is specified.
	 */
	public static String sanitizeFileName(String file_name, String replace_with) {
		// A null replacement means one underscore per rejected char, e.g. "a/b" gives "a_b".
		if(replace_with == null)
			replace_with = "_";
		if(file_name != null) {
			String res = "";
			for(int i = 0; i < file_name.length(); i++) {
				char ch = file_name.charAt(i);
				if(isValidFilenameChar(ch)) {
					res = res + ch;
				}
				else {
					res = res + replace_with;
				}
			}
			return res;
		}
		// A null name returns just the replacement, so the result is never null.
		return replace_with; // null file name: return the replacement string
	}
	
	public static boolean GenerateResizedImage(File source_image_file, String target_image_filepath, int resize_x_size, int resize_y_size, boolean use_filtering) {
		// decodeFile returns null when the file cannot be decoded; that is a failure, as the
		// scaling call below would throw.
		Bitmap source_image = BitmapFactory.decodeFile(source_image_file.getAbsolutePath());
		if(source_image == null) return false;
		Bitmap source_image_rescaled = Bitmap.createScaledBitmap(source_image, resize_x_size, resize_y_size, use_filtering);
		File target_image_file_rescaled = new File(target_image_filepath);
		FileOutputStream fos = null;
		try {
			Log.i(TAG, "Resizing cover file to 100 x 100 thumbnail in file: " + target_image_file_rescaled.getAbsolutePath());
			fos = new FileOutputStream(target_image_file_rescaled); // overwrite
			// PNG is lossless, so the quality value 90 is ignored for this format.
			source_image_rescaled.compress(Bitmap.CompressFormat.PNG, 90, fos);
	        fos.flush();
	        fos.close();
	        return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			// Closes the stream a failed write left open; after a normal end this does nothing.
			try { if(fos != null) fos.close(); } catch (IOException e) { }
		}
	}
	
	public static String urlEncode(String src) {
		try {
			// If encoding fails, the original text is returned unencoded.
			src = URLEncoder.encode(src, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			Log.d(TAG, e.toString());
		}
		return src;
	}
	
	/* Generator of Twitter links: to be launched with an Intent.ACTION_VIEW */ 
	public static String generateShareLinkTwitter(String share_text, String share_url) {
		String root = "http://twitter.com/?status=";
		String url = share_text + " " + share_url;
		return root + urlEncode(url);
	}


	/* Generator of Facebook "like" URLs to be displayed in an iframe. */
	private static String getFacebookLikeUrl(String url_to_share) {
		String facebook_like_url = "http://www.facebook.com/plugins/like.php?href=" + Utils.urlEncode(url_to_share) + 
									"&send=false&layout=standard&width=450&show_faces=true&action=recommend&colorscheme=dark&font=arial&height=450\"";
		return facebook_like_url;
	}


	private static String getFacebookIframeCode(String url) {
		String iframe = "<iframe src=\"//http://www.facebook.com/plugins/like.php?href="+Utils.urlEncode(url)+
		"&send=false&layout=standard&width=450&show_faces=true&action=recommend&colorscheme=light&font=trebuchet+ms&height=450" +
		"\" scrolling=\"no\" frameborder=\"0\" style=\"border:none;" +
		"   overflow:hidden;   width:450px;   height:35px;\" allowTransparency=\"true\">" +
		"</iframe>";
		return iframe;
	}

	/**
	 * Facebook Share Plugin: returns complete IFRAME code without any bit of HTML
	 */
	public static String generateFacebookSharePluginUrl(String share_url) {
		return getFacebookIframeCode(share_url);
	}

	/**
	 * Facebook Share Plugin: returns complete HTML generated code for IFRAME with sharing button.
	 */
	public static String generateFacebookSharePluginHTMLCode(String share_url) {
		String facebook_html_start =
		"<html><head><title>Facebook Share</title></head>" +
		"<body>";
		String facebook_html_end =
		"</body></html>";
		return facebook_html_start + "\n" + getFacebookIframeCode(share_url) + facebook_html_end;
	}


	public static String generateShareLinkFacebook(String share_text, String share_url) {
		String root = "http://www.facebook.com/sharer.php?u=";
		String text_title = "&t=" + Utils.urlEncode(share_text);
		return root + Utils.urlEncode(share_url) + text_title;
	}


	/**
	 * ask the user to set up connectivity and open settings
	 */
	public static void askConnectivitySetup(Context con) {
		Utils.YesNoCancelDialog(
			con,
			R.string.not_connected_to_internet,
			R.string.open_network_settings_question,
			true,
			new ListenerYesNoCancel() {
				@Override
				public void onYesPressed(Context con) {
					Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
					con.startActivity(intent);
				}
				@Override
				public void onNoPressed(Context con) {
				}
				@Override
				public void onCancel(Context con) {
					// nothing
				}
			}
		);
	}

	
	/**
	 * <pre>
	 * @param filepath a file name
	 * @return file extension (without dot) for files @<br>
	 *         file.aac --> "aac"<br> 
	 *         file.tar.gz --> "gz" </pre>
	 */
	public static String getFileExtension(String filepath) {
	    int i = filepath.lastIndexOf('.');
	    String extension = "";
	    // A dot at index 0, as in ".profile", gives no extension; a trailing dot gives an empty
	    // one.
	    if (i > 0) {
	        extension = filepath.substring(i+1);
	    }
	    return extension;
	}

	/**
	 * Removes the last dot and all after it<br/>
	 * a.zip ==> a<br/>
	 * a.txt.zip ==> a.txt<br/>
	 * a.avi.zip ==> a.avi<br/>
	 * 
	 * @param filename
	 * @return String <br/>
	 */
	public static String fileRemoveExtension(String filename) {
		int last_dot_index = filename.lastIndexOf('.');
		// Unlike getFileExtension, a leading dot counts here, so ".profile" becomes an empty
		// string.
		if (last_dot_index >= 0) {
			return filename.substring(0, last_dot_index);
		}
		return filename;
	}


	private static class FileUtils {

		public static File[] listFilesAsArray(
	    		File directory,
	    		FilenameFilter[] filter,
	    		boolean recurse) {

	        Collection<File> files = listFiles(directory, filter, recurse);

	        // The array is sized to the collection, so toArray fills and returns that same array.
	        File[] arr = new File[files.size()];
	        return files.toArray(arr);
	    }
		/**
		 * Finds files within a given directory (and optionally its subdirectories). All files found are filtered
		 * by the given filename filters.
		 * 
		 * @param directory_to_list the directory to search in
		 * @param filename_filters the list of filters to create the filterset (e.g. FilenameFilter myfilter = new FilenameFilter(){});
		 * @param recurse_subdirs indicates whether to look for files within the subdirectories
		 * @return a collection of files being sought
		 */
		public static Collection<File> listFiles(File directory_to_list,  FilenameFilter[] filename_filters, boolean recurse_subdirs) {
		    Vector<File> files_vector = new Vector<File>();

			// get array with file/dir entries
			File[] directory_entries = directory_to_list.listFiles();
					 
			// check returned value for null, which indicates an I/O error
			if (directory_entries != null) {
				// for each file/dir entry on this level of this directory path
				for(File entry : directory_entries) {
					// if the entry is a directory, then recurse if needed. Directory is ignored otherwise.
					if (entry.isDirectory()) {
						if (recurse_subdirs) {
							// Recursion passes the same filters down, and matches from
							// subdirectories are appended after the entries of the current level
							// already found.
							files_vector.addAll(listFiles(entry, filename_filters, recurse_subdirs));
						}
					} else {  // the entry is a file: add it if any of the filters accepts it
						// A null filter array accepts every file in the directory.
						if(filename_filters == null) {
							files_vector.add(entry);
							Log.v(TAG,"Added: " + entry.getName());								
						}
						else
						for(FilenameFilter filefilter : filename_filters) {
							// A name matching several filters is added once per matching filter,
							// so overlapping extensions can produce duplicate entries; the null
							// test here never fires because the branch above already handled a
							// null filter array.
							if ((filename_filters == null) || filefilter.accept(directory_to_list,entry.getName())) {
								files_vector.add(entry);
								Log.v(TAG,"Added: " + entry.getName());								
							}
						}
					} // else (IO File)
				} // for (IO filelist)
			} // if (files exist)
			
	        return files_vector;
		}

	}


}
