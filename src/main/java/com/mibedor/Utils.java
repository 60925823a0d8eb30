/*
 * Static helpers for an Android app built on openFrameworks. They launch view and share intents,
 * show dialogs and toasts that report user choices through listener callbacks, format strings and
 * URLs, and move, delete or list files, including paths relative to a data folder on external
 * storage. They also resize images and build share links and embed markup. The only shared state
 * is that data folder path, built once when the class loads; the helpers ending in OF resolve
 * their arguments through it. isValidFilenameChar backs both the edit-dialog input filter and
 * sanitizeFileName. ConnectivityCheck runs a storage check, then an online check, then a Wi-Fi
 * check and optionally a yes/no dialog before it calls its listener.
 */
package com.mibedor;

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
import android.os.Environment;
import android.provider.MediaStore;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.util.Log;
import android.view.Gravity;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Toast;

import cc.openframeworks.OFAndroid;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Constructor;
import java.net.HttpURLConnection;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

/**
 * Every member is static, so the class is used without instances and keeps no per-object state.
 */
public class Utils
{
	/**
	 * Tag for every log call here except those in FileUtils, which log under their own tag.
	 */
	private static final String TAG = "OF";
	
	/**
	 * Uri.parse does no validation; if no installed app handles the resulting view intent,
	 * startActivity throws ActivityNotFoundException.
	 */
	public static void startViewIntent(Activity act, String intent_url) {
		act.startActivity( new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(intent_url)) );
	}
	
	/**
	 * Builds a send intent typed as HTML text and wraps it in a chooser, so the user always picks
	 * the target app.
	 */
	public static void startAndroidShareIntent(Context con, String subject, String text)
	{
		Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
		sharingIntent.setType("text/html");
		// A null or empty subject adds no subject extra at all, rather than an empty one.
		if ((subject!=null) && (subject.length()>0))
			sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject ); // TODO/FIXME: @strings
		sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
		
		// If the resource lookup fails, getString returns an empty string, so the chooser gets an
		// empty title instead of throwing.
		String chooser_title = Utils.getString(con, R.string.share);  // TODO/FIXME: @strings
		con.startActivity( Intent.createChooser(sharingIntent, chooser_title ) );
    }
	
	/**
	 * Just a plain view intent; whichever app claims the URL will open it.
	 */
	public static void startYoutubeVideo(Activity act, String youtube_video_url)
	{
		Utils.startViewIntent(act, youtube_video_url);
	}
	
	/**
	 * Parses the query part into a map from each decoded key to all of its values, in order of
	 * appearance. Example: "p?x=1&x=2&y" gives x to [1, 2] and y to [""]. A URL with no "?" gives
	 * an empty map.
	 */
	public static Map<String, List<String>> getUrlParameters(String url)
		    throws UnsupportedEncodingException {
		    Map<String, List<String>> params = new HashMap<String, List<String>>();
		    // Only the text between the first and second "?" is read as the query.
		    String[] urlParts = url.split("\\?");
		    if (urlParts.length > 1) {
			    for (String param : urlParts[1].split("&")) {
			        String pair[] = param.split("=");
			        String key = URLDecoder.decode(pair[0], "UTF-8");
			        String value = "";
			        // "x=" splits to just ["x"] because split drops trailing empty strings, so a
			        // missing value and an empty one both become "".
			        if (pair.length > 1) {
			            value = URLDecoder.decode(pair[1], "UTF-8");
			        }

			        // Lists are created lazily, so a repeated key appends to the same list instead
			        // of replacing the earlier value.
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
	 * Returns the name of the first account AccountManager reports, or an empty string when the
	 * device has no accounts.
	 */
	private static String guessUserEmail(Context context) {
	    String possibleEmail = "";
	    Account[] accounts = AccountManager.get(context).getAccounts();
	    for (Account account : accounts) {
	        if (possibleEmail.length()==0) {
	        	possibleEmail = account.name;
	        	Log.d(TAG, "User account name = '" + account.name + "'");
	        }
	    }
	    return possibleEmail;
	}
	
	
	// falls back to a throwaway WebView when the hidden WebSettings constructor can't be used
	public static String getUserAgentString(Context context)
	{
		String user_agent;
		
		try
		{
		    // Builds WebSettings directly through its hidden constructor with a null WebView. Any
		    // failure, such as the constructor not existing on this platform version, drops into
		    // the catch below.
		    Constructor<WebSettings> constructor = WebSettings.class.getDeclaredConstructor(Context.class, WebView.class);
		    constructor.setAccessible(true);
		    try {
		        WebSettings settings = constructor.newInstance(context, null);

		        user_agent = settings.getUserAgentString();
		        
		    } finally {
		        // Turns the access override back off even when newInstance throws, so the
		        // reflective constructor is not left accessible.
		        constructor.setAccessible(false);
		    }
		}
		catch (Exception e)
		{
		    WebView web_view = new WebView(context);
		    WebSettings settings = web_view.getSettings();
		    user_agent = settings.getUserAgentString();
		}		
		
		return user_agent;
	}
	
	/**
	 * Returns true only when the device's brand, product and device strings exactly match one of
	 * the listed entries. The list is rebuilt on each call.
	 */
	public static boolean hasImageCaptureBug() {
	    // list of known devices that have the bug
	    ArrayList<String> devices = new ArrayList<String>();
	    devices.add("android-devphone1/dream_devphone/dream");
	    devices.add("generic/sdk/generic");
	    devices.add("vodafone/vfpioneer/sapphire");
	    devices.add("tmobile/kila/dream");
	    devices.add("verizon/voles/sholes");
	    devices.add("google_ion/google_ion/sapphire");

	    // The key has the form BRAND/PRODUCT/DEVICE. For example, the emulator values generic, sdk
	    // and generic give "generic/sdk/generic", which is in the list.
	    return devices.contains(android.os.Build.BRAND + "/" + android.os.Build.PRODUCT + "/"
	            + android.os.Build.DEVICE);

	}
	
	// strip any redundant commas and missing commas
	public static String sanitizeTagsString(String tags_string, boolean put_space_after_comma)
	{			
		// tags_string must not be null. Trace with " a b  c ": trimming gives "a b  c", the space
		// replacement gives "a,b,,c", and no edge commas need stripping. Only one leading and one
		// trailing comma are removed.
		String ret = tags_string.trim();		
		ret = ret.replace(" ", ",").trim();		
		if (ret.endsWith(","))   ret = ret.substring(0, ret.length()-1);
		if (ret.startsWith(",")) ret = ret.substring(1, ret.length());
		
		// Continuing the trace, "a,b,,c" becomes "a,b, c" with the space option and "a,b,c"
		// without it. Only a double comma, which came from a double space, is collapsed.
		if (put_space_after_comma)
			ret = ret.replace(",,", ", ").trim();
		else
			ret = ret.replace(",,", ",").trim();
		return ret;
	}

	
	/**
	 * The result joins the language with the locale variant, not the country. "fr" with no variant
	 * gives "fr-fr", and a locale with an empty language keeps the "en-us" default.
	 */
	public static String getLocaleLanguageDashVariant() {
		String locale_string = "en-us";
		final String language = Locale.getDefault().getLanguage(); // e.g. "fr" for French
		final String variant = Locale.getDefault().getVariant();
		if (language.length()>0)
		{
			if (variant.length() != 0)
			     locale_string = language + "-" + variant;
			else locale_string = language + "-" + language;
		}
		return locale_string;
	}
	
	/**
	 * Never throws for a bad id. A negative id or one the resources don't hold both give an empty
	 * string, so callers can pass -1 to mean "no text".
	 */
	public static String getString(Context con, int string_resource_id)
	{
		String s = "";
		try {
			if (string_resource_id < 0) s = "";
			else s = con.getResources().getString(string_resource_id);
		} catch(Resources.NotFoundException e){
		}
		return s;
	}
	
	/**
	 * Shows a single-line text prompt. OK passes the text to onTextEntered and Cancel passes the
	 * current text to onCancelPressed. The method returns at once, and the listener is called
	 * later on the UI thread.
	 */
	public static void showEditTextDialog(
			final OFActivity activity,
			String dialog_title,
			String dialog_message,
			String initial_edit_text,
			boolean sanitize_input,
			final ListenerEditTextDialog etdl) 
	{
		final EditText dialogEditText = new EditText(activity);
		dialogEditText.setSingleLine();
		dialogEditText.setInputType(InputType.TYPE_CLASS_TEXT);
		// With sanitizing on, an insertion containing any character not valid in a file name is
		// rejected as a whole (see cFilenameInputFilter).
		if (sanitize_input)
			dialogEditText.setFilters(new InputFilter[] { cFilenameInputFilter });			
		dialogEditText.setText(initial_edit_text);
		
		// The dialog is cancelable but has no cancel listener, so dismissing it with back or an
		// outside touch calls neither listener method.
		new AlertDialog.Builder(activity)
			.setTitle(dialog_title)
			.setMessage(dialog_message)
			.setCancelable(true)
			.setView(dialogEditText)
			.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					String entered_text = dialogEditText.getText().toString();
					etdl.onTextEntered(entered_text);
					dialog.dismiss();
				}
			})
			.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					String entered_text = dialogEditText.getText().toString();
					etdl.onCancelPressed(entered_text);
					dialog.dismiss();
				}
			})
			.show();
	}
	
	/**
	 * Resolves both ids through getString, so a negative or missing id shows an empty title or
	 * message instead of failing.
	 */
	public static void showEditTextDialog(
			final OFActivity activity,			
			int dialog_title_id,
			int dialog_message_id,
			String initial_edit_text,
			boolean sanitize_input,
			final ListenerEditTextDialog etdl)
	{
		Utils.showEditTextDialog(activity, 
				Utils.getString(activity, dialog_title_id),
				Utils.getString(activity, dialog_message_id),
				initial_edit_text,
				sanitize_input,
				etdl
				);
	}
	
	/**
	 * Only 301, 302, 303 and 307 count as redirects. Any other code, including 304 and 308,
	 * returns false.
	 */
	public static boolean isHttpStatusCodeRedirect(int status_code) {
		boolean isRedirect;
		switch (status_code)
		{
		case HttpURLConnection.HTTP_MOVED_PERM: 
		case HttpURLConnection.HTTP_MOVED_TEMP:		
		case HttpURLConnection.HTTP_SEE_OTHER:
		// HttpURLConnection has no named constant for this code, so it is written as a literal.
		case 307: // temporary redirect
			isRedirect = true; break;
		default:
			isRedirect = false; break;
		}
		return isRedirect;
	}
	
    // Registers the wav file in the media store and makes it the default ringtone.
    static boolean setRingtone(      
    		final Context from_context,
            final File new_wav_file)
    { 
    	boolean success =  false;
    	
    	// A missing file only logs an error and returns false; no dialog is shown in this case.
    	if (!new_wav_file.exists()) {
    		Log.e(TAG, "Ringtone: audio file not existing");  // non-fatal error
    	}
    	else {    	
            ContentValues values  = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA        , new_wav_file.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE       , "Mibedor ringtone");
            values.put(MediaStore.MediaColumns.MIME_TYPE   , "audio/wav");
            values.put(MediaStore.MediaColumns.SIZE        ,  new_wav_file.length());
            values.put(MediaStore.Audio.AudioColumns.ARTIST, Utils.getString(from_context, R.string.app_name));
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE    , true );
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, false);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM       , false);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC       , false);

            // Picks the internal or external audio table from the file's path, so the insert goes
            // into the store that matches where the file lives.
            Uri uri = MediaStore.Audio.Media.getContentUriForPath(new_wav_file.getAbsolutePath());
            ContentResolver cr = from_context.getContentResolver();
            Uri newUri = cr.insert(uri, values);
            try {
	            // A refused insert is turned into an exception, so it takes the same error-dialog
	            // and false-return path as a failure to set the default.
	            if (newUri == null) throw new IllegalStateException("media store refused the ringtone entry");
	            RingtoneManager.setActualDefaultRingtoneUri(from_context, RingtoneManager.TYPE_RINGTONE, newUri);
            } catch(Exception e)
            {
    			Utils.WarningDialog(from_context, R.string.set_as_ringtone, R.string.error, null);
    			Log.e(TAG, "Ringtone: Exception: " + e.toString());
    			success = false;
    			return success;
            }
            
			// The confirmation dialog does not block, so true is returned before the user
			// dismisses it.
			Utils.WarningDialog(from_context, R.string.set_as_ringtone, R.string.ringtone_set, null);
            success = true;
    	}
    	return success;
    }
    
	 /**
	  * Only MEDIA_MOUNTED counts as usable. Any other state, including a read-only mount, shows an
	  * alert and returns false without waiting for the user.
	  */
	 static boolean checkSDCardOK(Activity activity) {
		 
		final boolean ok;
		 
	    String status = Environment.getExternalStorageState();
	    if (status.equals(Environment.MEDIA_MOUNTED)) {
	        ok = true;
	    } else {
			  int title;
			  String msg;
	
	        // MEDIA_SHARED gets the "busy" message; every other non-mounted state gets the "not
	        // present" message under the same title.
	        if (status.equals(Environment.MEDIA_SHARED)) {
	            // SD card is busy with USB
	            title = R.string.sd_card;
	            msg = activity.getString(R.string.sd_card_is_busy);
	        } else {
	            // SD card was removed
	            title = R.string.sd_card;
	            msg = activity.getString(R.string.sd_card_not_present);
	        }
	        new AlertDialog.Builder(activity)
	                .setTitle(title)
	                .setIcon(android.R.drawable.ic_dialog_alert)
	                .setMessage(msg)
	                .setPositiveButton(android.R.string.ok, null)
	                .show();
	        ok = false;
	    }
	    
	    return ok;
	}
	
	 /**
	  * A storage failure ends the check, so the listener receives onCancel only, and no network
	  * check follows.
	  */
	 static void ConnectivityCheck(
			 final Context context,
			 boolean check_external_storage,
			 final boolean prompt_if_only_mobile_network_detected,
			 boolean use_toasts,
			 final ListenerConnectivityCheck listener)
	 {
		
		// This check goes through OFAndroid.checkSDCardMounted, not through checkSDCardOK above,
		// so no dialog from that method appears.
		if (check_external_storage)
		{
			if (!OFAndroid.checkSDCardMounted())
			{
				if (use_toasts) {
					String msg = Utils.getString(context, R.string.storage_alert) + ": " + Utils.getString(context, R.string.external_storage_device_not_mounted);
					Utils.Toast(context, msg);					
				}
				else
					Utils.WarningDialog(context, R.string.storage_alert, R.string.external_storage_device_not_mounted, null);
				
				if (listener!=null) listener.onCancel();
				return;
			}
		}
		
		
		// Offline ends the chain with onCancel after the alert. The toast variant joins the title
		// and message as "title: message".
		if (!OFAndroid.isOnline())
		{
			if (use_toasts) {
				String msg = Utils.getString(context, R.string.connectivity_alert) + ": " + Utils.getString(context, R.string.not_connected_to_internet);
				Utils.Toast(context, msg);
			}
			else
				Utils.WarningDialog(context, R.string.connectivity_alert, R.string.not_connected_to_internet, null);
			
			if (listener!=null)listener.onCancel();
		}
		else
		{
			// Wi-Fi calls onConnectOk immediately. A null listener is allowed at every step and
			// simply receives nothing.
			if (OFAndroid.isWifiOnline())
			{
				if (listener!=null)listener.onConnectOk();
			}
			else
			{

				// With only a mobile network, the result depends on the flag: onConnectOk is
				// called at once, or the user is asked first.
				if (!prompt_if_only_mobile_network_detected)
				{
					if (listener!=null)listener.onConnectOk();
				}
				else
				{
					// The dialog is created non-cancelable, so the outcome comes from the buttons:
					// yes gives onConnectOk and no gives onCancel. This happens after
					// ConnectivityCheck has already returned.
					Utils.YesNoCancelDialog(context,					
							"Connect using Mobile network?",	// TODO: i18n @strings
							"",
							false, 
							new ListenerYesNoCancel() {						
									public void onYesPressed(Context con) {
										if (listener!=null) listener.onConnectOk();									
									}	
									public void onNoPressed(Context con) {
										if (listener!=null) listener.onCancel();
									}	
									public void onCancel(Context con) {
										if (listener!=null) listener.onCancel();
									}
								}
							);
				}
			}			
		}
		return;
	 }
	
	
	private static String packageName = "com.mibedor";
	/**
	 * Computed once at class load from the external storage root plus the package name. A storage
	 * root that changes later is not picked up.
	 */
	private static String cDataPath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separatorChar + packageName;
	
	/**
	 * Joins without normalizing. For example, "img/a.png" becomes the data folder followed by
	 * "/img/a.png", and a leading separator in path would be doubled.
	 */
	public static String toOFDataPath(String path) {
		return cDataPath + File.separatorChar + path;
	}
	
    // rejects the whole input when it contains any character not valid in a file name
    static final InputFilter cFilenameInputFilter = new InputFilter() {
        // By the InputFilter contract, returning "" drops the whole inserted range [start, end),
        // and returning null keeps it unchanged. Pasting "a:b" inserts nothing, while typing "a"
        // is accepted.
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) 
        {
        	String result;
        	boolean is_valid_char;
            for (int i=start; i<end; i++)
            {
                int ch = source.charAt(i);
                is_valid_char = isValidFilenameChar(ch);
                if (!is_valid_char)
                {
                    result = "";
                    return result;
                }                
            }
            result = null;
            return result;
        }
    };	
    
		/**
		 * A character passes if it is not in the excluded set and is whitespace, a letter or
		 * digit, or one of the listed punctuation or currency categories. So '-' and '$' pass, '/'
		 * fails despite being punctuation, and '=' fails as a math symbol.
		 */
		public static boolean isValidFilenameChar(int ch)
		{
            boolean is_unicode_punctuation = false;
            switch (Character.getType( ch ))
            {
            	case Character.DASH_PUNCTUATION: is_unicode_punctuation=true; break;
            	case Character.CONNECTOR_PUNCTUATION: is_unicode_punctuation=true; break;
            	case Character.END_PUNCTUATION: is_unicode_punctuation=true; break;
            	case Character.FINAL_QUOTE_PUNCTUATION: is_unicode_punctuation=true; break;
            	case Character.INITIAL_QUOTE_PUNCTUATION: is_unicode_punctuation=true; break;
            	case Character.OTHER_PUNCTUATION: is_unicode_punctuation=true; break;
            	case Character.START_PUNCTUATION: is_unicode_punctuation=true; break;
            	case Character.CURRENCY_SYMBOL: is_unicode_punctuation=true; break;
            }
            
            // True when ch is absent from the excluded characters; this exclusion overrides every
            // category test below.
            boolean is_allowed = "|?*<>:\"+[]/\\\\".indexOf(ch) == -1;			
            return (is_allowed && Character.isWhitespace(ch))
              	|| (is_allowed && is_unicode_punctuation)
              	|| (is_allowed && Character.isLetterOrDigit(ch));
		}
		
		public static String getMIMEType(File f) 
		{ 
		    String type = "";
		    // lastIndexOf returns -1 when the name has no dot, so the whole name is taken as the
		    // extension.
		    String end = f.getName().substring(f.getName().lastIndexOf(".") + 1,f.getName().length()).toLowerCase(); 
		    
		    if (end.equals("mp3") || end.equals("aac") || end.equals("aac") || end.equals("amr") || end.equals("mpeg") || end.equals("mp4"))
		        type = "audio";
		    else if (end.equals("jpg") || end.equals("gif") || end.equals("png") || end.equals("jpeg"))
		        type = "image";
		    else if (end.equals("htm") || end.equals("html"))
		    	type = "text";
		    // The wildcard subtype is appended to every result.
		    type += "/*"; 
		    return type; 
		}     
		
		/**
		 * Looks up both ids through getString, so an id that cannot be resolved shows empty text.
		 */
		public static void YesNoCancelDialog(Context context, int dialog_title_id, int dialog_message_id, boolean is_cancelable, ListenerYesNoCancel listener)
		{
			Utils.YesNoCancelDialog(context,
					Utils.getString(context, dialog_title_id),
					Utils.getString(context, dialog_message_id),
					is_cancelable,
					listener
					);
		}
		
		/**
		 * One click listener serves both buttons and tells them apart by the button constant. The
		 * positive button shows the platform "OK" label, and the negative shows "No".
		 */
		public static void YesNoCancelDialog(Context context, String dialog_title, String dialog_message, boolean is_cancelable, final ListenerYesNoCancel listener) {	
			DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
		        @Override
		        public void onClick(DialogInterface dialog, int which) {
		            switch (which){
		            case DialogInterface.BUTTON_POSITIVE:		            
		                //Yes button clicked
		            	dialog.dismiss();
		            	// The dialog is dismissed before the callback, so a callback that opens
		            	// another dialog does not stack it on top of this one.
		            	if (listener!=null) listener.onYesPressed(context);
		                break;			
		
		            case DialogInterface.BUTTON_NEGATIVE:
		                //No button clicked      
		            	dialog.dismiss();
		            	if (listener!=null) listener.onNoPressed(context);
		                break;
		            }
		        }
		    };
		
		    AlertDialog.Builder builder = new AlertDialog.Builder(context);
		    builder
		        .setMessage(dialog_message)
		        .setTitle(dialog_title)
		        .setPositiveButton(android.R.string.ok, dialogClickListener)
		        .setNegativeButton(android.R.string.no, dialogClickListener)
		        .setCancelable(is_cancelable);
		    // onCancel can only arise when the dialog is cancelable, so the cancel listener is
		    // attached only in that case.
		    if (is_cancelable)
		    	builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						if (listener!=null) listener.onCancel(context);
					}
		        });		    
		
		    builder.show();
		}
		
	    /**
	     * Not cancelable by back or an outside touch, so OK is the normal way out, and both the OK
	     * and cancel paths report onDialogFinished. The method returns before the user responds.
	     */
	    public static void WarningDialog(Context con, final String title, final String message, final ListenerDialogDismissed lop)
	    {
	        AlertDialog.Builder builder = new AlertDialog.Builder(con);
	        builder.setTitle(title).setMessage(message)
	               .setCancelable(false)
	               .setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							if (lop!=null) lop.onDialogFinished();
							return;
						}                    	   
	               })
	               .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
	                   public void onClick(DialogInterface dialog, int id) {
	                	   if (lop!=null) lop.onDialogFinished();
					   }
	               });
	        AlertDialog alert = builder.create();
            alert.show();
	    }
	    
	    /**
	     * Resolves both ids through getString before building the dialog.
	     */
	    public static void WarningDialog(Context con, final int title_id, final int message_id, final ListenerDialogDismissed lop)
	    {
	    	Utils.WarningDialog(con, Utils.getString(con, title_id), Utils.getString(con, message_id), lop);
	    }
	    
	    /**
	     * Shows a short toast anchored at the bottom center, with no offset.
	     */
	    public static void Toast(Context con, String text) {
			Toast toast = Toast.makeText(con, text, Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.BOTTOM, 0, 0); 
			toast.show();
	    }
	    
	    public static void Toast(Context con, int resource_id) {
	    	Utils.Toast(con, Utils.getString(con, resource_id));	    	
	    }
	    
	    public static String getTimestampString() {
	    	// Uses the default locale. "HH" is the 0 to 23 hour field, and '_' and '-' keep the
	    	// result usable in file names.
	    	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
	    	// Formats the current time on each call, so two calls within the same second give the
	    	// same string.
	    	String date_string = sdf.format(new Date());
			return date_string;
	    }
	 
	    
	    /**
	     * Returns File.delete's result, which is false for a missing file or a non-empty
	     * directory. Failure is logged as a warning, and the caller decides what to do next.
	     */
	    public static boolean fileDelete(String file_path, boolean notify_user)
	    {
			File target = new File(file_path);
			Log.v(TAG, "deleting file '" + file_path + "'...");
			boolean done = target.delete();
			if (!done)
			{
				Log.w(TAG, "unable to delete file '" + file_path + "' !");				
			}
			return done;
	    }
	    
		static boolean fileExists(String file_path)
		{
			File file = new File(file_path);
	        return file.exists();
		}
	    
	    /**
	     * Returns false when the source is missing or the rename fails. In both cases a toast
	     * appears only if a non-null activity is given.
	     */
	    static boolean fileMoveRename(String path_from, String path_to, Activity activity_for_toasts)
	    {
	    	boolean operation_result = false; 
	    	File from = new File(path_from);
			if (!from.exists())
			{		
				if (activity_for_toasts!=null)
					Utils.Toast(activity_for_toasts, "Error: origin file not found");	// TODO put @string literal in strings.xml with translations
				Log.w(TAG, "'" + path_from + "' not found!");
				operation_result = false;
			}
			else
			{
				File to = new File(path_to);
				Log.i(TAG, "moving file '" + from.getAbsolutePath() + "' to file '" + to.getAbsolutePath() + "'");
				// File.renameTo does not copy data, so a move between different filesystems
				// returns false instead of falling back to a copy.
				boolean move_result = from.renameTo(to);
				if (!move_result)
				{
					if (activity_for_toasts!=null)
						Utils.Toast(activity_for_toasts, "Error: can't create target file");	// TODO put @string literal in strings.xml (and translate) !
					Log.w(TAG, "unable to move/rename file to '" + to.getAbsolutePath() + "'");
				}
				operation_result = move_result;
			}
			return operation_result;
	    }
	    
	    /**
	     * Resolves the path relative to the data folder before checking it.
	     */
	    static boolean fileExistsOF(String file_path_OF)
	    {
	    	return fileExists(toOFDataPath(file_path_OF));
	    }
	    
	    public static boolean fileDeleteOF(String file_path_OF, boolean notify_user) 
	    {
	    	return fileDelete(toOFDataPath(file_path_OF), notify_user);
	    }
	    
	    /**
	     * Both paths are resolved under the data folder, so the move always stays inside it.
	     */
	    static boolean fileMoveRenameOF(String path_from, String path_to, Activity activity_for_toasts)
	    {
	    	return fileMoveRename(toOFDataPath(path_from), toOFDataPath(path_to), activity_for_toasts);
	    }
	    
	    /**
	     * Lists files directly in folder_path whose names end in "." plus one of the extensions,
	     * with a case-sensitive match. Example: {"png"} over a.png, b.txt and C.PNG gives just
	     * a.png. A missing folder gives an empty list.
	     */
	    public static List<String> FindFiles(String folder_path, boolean get_full_path, String[] allowed_extensions) 
	    {
	        List<String> tFileList = new ArrayList<String>();

	        FilenameFilter[] filter = new FilenameFilter[allowed_extensions.length];

	        int i = 0;
	        for (final String type : allowed_extensions) {
	            // Each filter keeps its own copy of the loop's extension, so every filter tests a
	            // different suffix.
	            filter[i] = new FilenameFilter() {
	                public boolean accept(File dir, String name) {
	                    return name.endsWith("." + type);
	                }
	            };
	            i++;
	        }

	        // Subdirectories are not searched; the order of results follows File.listFiles, which
	        // promises no order.
	        File[] allMatchingFiles = FileUtils.listFilesAsArray(new File(folder_path), filter, false);
	        
            for (File f : allMatchingFiles) {	            	
		        	if (get_full_path) tFileList.add(f.getAbsolutePath());
		        	else tFileList.add(f.getName());
            }
            
	        return tFileList;
	    }	    
	    
	    /**
	     * Replaces each character that fails isValidFilenameChar with replace_with, which defaults
	     * to "_". For example, "a/b" becomes "a_b". A null file_name returns the replacement
	     * string itself.
	     */
	    public static String sanitizeFileName(String file_name, String replace_with) {
	    	if (replace_with==null) replace_with = "_";
	    	if (file_name!=null) { 
		        String res = "";
		        for (int i=0; i<file_name.length(); i++) {
		            char ch = file_name.charAt(i);
		            if (isValidFilenameChar(ch)) res += ch;
		            else res += replace_with;
		        }
		        // The result is stored into replace_with so that the single return covers both the
		        // null and the non-null case.
		        replace_with = res;
	    	}
	    	return replace_with;
	    }
	    
	    /**
	     * Directory listing helpers that apply a set of name filters and can optionally recurse.
	     */
	    public static class FileUtils {
	    	
			/**
			 * Copies the collection into an array sized to fit exactly, so toArray fills and
			 * returns that same array.
			 */
			public static File[] listFilesAsArray(
				File directory,
				FilenameFilter[] filter,
				boolean recurse)
			{
			    Collection<File> files = listFiles(directory, filter, recurse);
	
			    File[] arr = new File[files.size()];
			    return files.toArray(arr);
			}
	    	
			/**
			 * Collects matching files, never directories, from directory_to_list. When
			 * File.listFiles returns null (a missing path, a non-directory or an I/O error), the
			 * result is empty instead of an exception.
			 */
			public static Collection<File> listFiles(
				File directory_to_list,
				FilenameFilter[] filter,
				boolean recurse_subdirs)
			{
			    // List of files / directories
			    Vector<File> files_vector = new Vector<File>();
	
			    // Get files / directories in the directory
			    File[] directory_entries = directory_to_list.listFiles();
	
			    // Go over entries
			    if (directory_entries != null)
			    {
				    for (File entry : directory_entries)
				    {
			            // Go in deeper directories if recurse
		                if (entry.isDirectory())	                
		                {
		                    // A subdirectory is passed the same filters, which then judge names
		                    // relative to that subdirectory.
		                    if (recurse_subdirs) {
		                        files_vector.addAll(listFiles(entry, filter, recurse_subdirs));
		                    }
		                }
		                else {
				            for(FilenameFilter filefilter : filter)
				            {
				            	if ((filter == null) || (filefilter.accept(directory_to_list, entry.getName())))
				                {
				                    files_vector.add(entry);
				                    Log.v("FileUtils", "Added: " + entry.getName());
				    	        }
			                }
		                }
				    }
			    }
			    return files_vector;
			}
	    }


	/**
	 * Decodes the whole source at full size, scales it to exactly the requested width and height
	 * without keeping the aspect ratio, and writes the result as a PNG. It returns false if
	 * decoding or writing fails.
	 */
	public static boolean GenerateResizedImage(
			File source_image_file,
			String target_image_filepath,
			int resize_x_size,
			int resize_y_size,
			boolean use_filtering)
	{
		Bitmap source_image = BitmapFactory.decodeFile(source_image_file.getAbsolutePath());
		// null when the file is missing or no picture: that is a failure, as scaling would throw
		if (source_image == null) return false;
		
		// With filtering on, the scaled pixels are interpolated, giving smoother results at some
		// extra cost.
		Bitmap source_image_rescaled = Bitmap.createScaledBitmap(source_image, resize_x_size, resize_y_size,
					use_filtering);
		
		File target_image_file_rescaled = new File(target_image_filepath);
		
		boolean success;
		FileOutputStream fos = null;
		try {
			Log.i(TAG, "Resizing cover file to 100 x 100 thumbnail in file: " + target_image_file_rescaled.getAbsolutePath());

			fos = new FileOutputStream(target_image_file_rescaled);
			// PNG is lossless, so Bitmap.compress ignores the quality value here.
			source_image_rescaled.compress(Bitmap.CompressFormat.PNG, 90, fos);
			fos.flush();
			fos.close();
			success = true;
		} catch (Exception e) {
			e.printStackTrace();
			success = false;
		} finally {
			// Closes the stream a failed write left open; after a normal end this does nothing.
			try { if (fos != null) fos.close(); } catch (IOException e) { }
		}
	  
		return success;
	}	
	
	/**
	 * Applies form encoding, so a space becomes "+". UTF-8 is a charset every Java runtime must
	 * support, so the catch exists only because the checked exception is declared.
	 */
	public static String urlEncode(String src) 
	{
        try {
			src = java.net.URLEncoder.encode(src,"UTF-8");
		} catch (UnsupportedEncodingException e) {
			Log.d(TAG,e.toString());
		}
		return src;
	}

	/**
	 * The text and the URL are joined with one space and encoded together as the single status
	 * value. "Hi there" with "a/b" gives "Hi+there+a%2Fb".
	 */
	public static String generateShareLinkTwitter(String share_text, String share_url) 
	{
		String root = "http://twitter.com/?status=";
		return root + urlEncode(share_text + " " + share_url);		
	}
    
	/**
	 * Builds the like-plugin address with the shared URL encoded as its href parameter and fixed
	 * layout options.
	 */
	private static String getFacebookLikeUrl(String url_to_share) {
	    String facebook_url = "http://www.facebook.com/plugins/like.php?href="
	        + Utils.urlEncode(url_to_share)
	        + "&send=false&layout=standard&width=450&show_faces=true&action=recommend&colorscheme=dark&font=arial&height=450\"";
	    return facebook_url;
	}
	
	/**
	 * Returns iframe markup, not a URL, with the shared address encoded into the plugin's href.
	 * The iframe size is fixed by inline style.
	 */
	private static String getFacebookIframeCode(String url) {
	    String iframe = "<iframe src=\"//http://www.facebook.com/plugins/like.php?href="
	        + Utils.urlEncode(url)
	        + "&send=false&layout=standard&width=450&show_faces=true&action=recommend&colorscheme=light&font=trebuchet+ms&height=450\" scrolling=\"no\" "
	        + "frameborder=\"0\" "
	        + "style=\"border:none;"
	        + "   overflow:hidden;"
	        + "   width:450px;"
	        + "   height:35px;\" "
	        + "allowTransparency=\"true\"></iframe>";
	    return iframe;
	}

	/**
	 * Despite the name, this returns the same iframe markup that the HTML variant below embeds.
	 */
	public static String generateFacebookSharePluginUrl(String share_url)
	{
		return getFacebookIframeCode(share_url);
	}

	/**
	 * Wraps the iframe in a minimal complete HTML page. A newline separates the opening body tag
	 * from the iframe.
	 */
	public static String generateFacebookSharePluginHTMLCode(String share_url)
	{
	    String facebook_html_start = "<html><head><title>Facebook Share</title></head><body>";
	    String facebook_html_end = "</body></html>";
	    return  
	        facebook_html_start + "\n" + 
	        getFacebookIframeCode(share_url) +
	        facebook_html_end;
	}
 
	/**
	 * Unlike the Twitter builder, the URL and the text are encoded separately into their own u and
	 * t parameters.
	 */
	public static String generateShareLinkFacebook(String share_text, String share_url)
	{
		return "http://www.facebook.com/sharer.php?u=" + urlEncode(share_url) + "&t=" + urlEncode(share_text);
	}
	
}
