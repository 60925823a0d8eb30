/*
 * Shows community web pages in a WebView, hosted either as this fragment's own view (onCreateView)
 * or inside a Dialog built by enableDialogPrivate. Both paths call setupDialog to build the
 * WebView, navigation buttons and keyboard listener, and then refreshLogin, which checks the login
 * session and loads the pending mUrlToLoad. The inner WebViewClient intercepts every navigation:
 * special URLs trigger a login refresh, an external YouTube player or a share dialog, and other
 * URLs load only when isUrlAllowed accepts them. Downloads from allowed sites are saved to a temp
 * folder, checked for free space and installed through N. Closing ends in backToTable, which
 * blanks the page and, when audio handling is on, restarts the engine that was stopped when the
 * dialog opened.
 */
package com.mibedor.dialogs;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import cc.openframeworks.OFAndroid;

import com.actionbarsherlock.app.SherlockFragment;
import com.mibedor.K;
import com.mibedor.OFActivity;
import com.mibedor.R;
import com.mibedor.MibedorUserTransactionsManager;
import com.mibedor.ServerTaskInfo;
import com.mibedor.SoftKeyboardVisibilityListener;
import com.mibedor.UserData;
import com.mibedor.jni.N;
import com.mibedor.listeners.ListenerFileDownload;
import com.mibedor.listeners.ListenerOkCancel;
import com.mibedor.listeners.ListenerUserTransactions;
import com.mibedor.listeners.ListenerYesNoCancel;
import com.mibedor.utils.Utils;
import com.mibedor.utils.UtilsDownload;
import com.mibedor.utils.UtilsMemory;
import com.mibedor.utils.UtilsZip;

import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Map;

public class FragmentMibedorWebView extends SherlockFragment
{
   private static final String TAG = "OF";
   /**
    * Root of the layout given to setupDialog: the Dialog's content frame in dialog mode, or the
    * inflated view in fragment mode.
    */
   View mRootView;
   FragmentMibedorWebView mThisClass;

   /**
    * Created in setupDialog, so every method that touches it assumes setupDialog has already run.
    */
   WebView mWebView;
   /**
    * Static, so it is shared by all instances; clearWebViewCache clears the cache only once per
    * process.
    */
   private static boolean cWebViewCacheWasCleared = false;
   private Button mNavButtonBack;
   private Button mNavButtonHome;
   /**
    * Stays null in fragment mode; dismissDialog branches on this to tell the two modes apart.
    */
   private Dialog mDialogCommunityPage;
   /**
    * Second instance that shows a Twitter or Facebook share page in its own wrap-content dialog.
    */
   private FragmentMibedorWebView mDialogExtraWebview;
   /**
    * Pending URL read by refreshLogin and set to null once loaded, so a later refreshLogin falls
    * back to the community home page.
    */
   String mUrlToLoad;
   private boolean mFollowAnyUrl = false;   // Whether the MibedorCommunityWebViewClient.shouldOverrideUrlLoading() should allow any URL always.
   private boolean mHandleMibedorAudioEngine = true;   // Whether it handles mibedorStop() when starting and mibedorRun() when dismissed().

   /**
    * Decides how each navigation is handled and shows or hides an optional progress box around
    * page loads.
    */
   private class MibedorCommunityWebViewClient extends WebViewClient
   {
      private boolean mShowProgressBoxOnNextPageLoad;
      /**
       * -1 means no progress box is currently shown.
       */
      private int mProgressBoxId = -1;

   	@Override
   	public boolean shouldOverrideUrlLoading(WebView view, String url)
   	{
         Log.i(TAG, "shouldOverrideUrlLoading() url = " + url);
         // Every branch below sets this to true, so the WebView never performs a navigation
         // itself; accepted URLs are loaded explicitly with loadUrl.
         boolean consume_action;
         if (mFollowAnyUrl)
         {  // Force any URL to be allowed
            // Used by the share dialogs, whose pages must be able to redirect to any site.
            mWebView.loadUrl(url);
            consume_action = true;
         }
         else
         {
           	OFActivity activity = (OFActivity) getActivity();
            // Exact string match against the upgrade notice URL; any extra query text makes it
            // fall through to the later checks.
            if (url.compareTo("http://vendor.example/community/app/upgrade_notice") == 0)
            {  // Upgrade notice URL
               Log.e(TAG, " Upgrade URL detected = " + url);
            	UserData user_data = OFActivity.getMibedorUserData();
            	// Without stored credentials, the user is asked whether to log in; Yes closes this
            	// web view and opens the account options, while No or Cancel leaves the page
            	// unchanged.
            	if (user_data.hasEmptyCredentials())
            	{  // No stored user credentials
            		Log.w(TAG, " Empty User Credentials");
            		String title = Utils.getString(activity, R.string.login);
            		String not_logged_in = Utils.getString(activity, R.string.not_logged_in);
            		String question = Utils.getString(activity, R.string.go_to_login_settings_question);
            		Utils.YesNoCancelDialog(activity, title, not_logged_in + ".\n\n" + question, true, new ListenerYesNoCancel()
				{
					@Override
					public void onYesPressed(Context con)
					{
						dismissDialog();
						activity.showUserAccountOptionsDialog(null);
					}

					@Override
					public void onNoPressed(Context con)
					{
					}

					@Override
					public void onCancel(Context con)
					{
					}
            		});
            	}
            	else
            	{  // User login keys were stored before. Make sure they are still valid.
             		// Stored credentials are re-validated with the server; on either outcome the
             		// community home page is reloaded, and on failure the cache is cleared first
             		// so stale logged-in pages are not shown.
             		MibedorUserTransactionsManager.tryRefreshLoginSession(activity, user_data, new ListenerUserTransactions()
					{
						@Override
						public void onSuccess(String msg)
						{
		            		Utils.WarningDialog(mWebView.getContext(), R.string.login, R.string.logged_in, null);
		            		mWebView.loadUrl(K.url_community_home);
						}

						@Override
						public void onFailure(String msg)
						{
							// Was not able to login to the server with the User's credentials.
							mWebView.clearCache(true);
		           		Utils.WarningDialog(activity, R.string.login, R.string.you_are_not_currently_logged_in, null);
	            		mWebView.loadUrl(K.url_community_home);
						}

					});
            	}
          		consume_action = true;
            }
            else if (url.startsWith("http://www.youtube.com/"))
            {  // Open YouTube links outside the web view.
            	// YouTube links are handed to Utils.startYoutubeVideo instead of loading in this
            	// view.
            	Utils.startYoutubeVideo(activity, url);
            	consume_action = true;
            }
            else if (url.startsWith("http://vendor.example/community/app/share_url"))
            {
           		Log.d(TAG, "Mibedor Community - Share URL detected: " + url);
           		// If the query string cannot be decoded, params stays null and the URL is consumed
           		// with no dialog shown.
           		Map<String, List<String>> params = null;
           		try
					{
						params = Utils.getUrlParameters(url);
					}
					catch (UnsupportedEncodingException e)
					{
						Log.e(TAG, e.toString());
					}
           		if (params != null)
           		{
               	List<String> l;
               	String share_text = null;
               	String table_url = null;
               	String image_url = null;
               	// Only the first value of each repeated parameter is used; a missing parameter
               	// leaves its variable null.
               	l = params.get("share_text");
               	if (l != null)
               		share_text = l.get(0);
               	l = params.get("url");
               	if (l != null)
               		table_url = l.get(0);
               	l = params.get("image_url");
               	if (l != null)
               		image_url = l.get(0);
               	
               	// The share dialog needs a non-empty table URL; share_text may still be null.
               	if (table_url != null && table_url.length() > 0)
               	{
                  	showShareDialog(activity, mWebView, share_text, table_url, null);
               	}
           		}
               consume_action = true;
            }
            else if (isUrlAllowed(url))
            {
            	view.loadUrl(url);
            	// consumed for RTZ files too: the WebView's own load would request the file a second time
            	consume_action = true;
            }
            else
            {
              // URLs outside the allowed prefixes are dropped silently and the current page stays.
              consume_action = true;
            }
         }
         return consume_action;
   	}

   	@Override
   	public void onLoadResource (WebView view, String url)
   	{
   		super.onLoadResource(view, url);
   	}

   	@Override
   	public void onPageStarted(WebView view, String url, Bitmap favicon)
   	{
   		// Cookies are synced before every page starts so the server receives the current login
   		// session cookie.
   		MibedorUserTransactionsManager.syncWebViewCookie();
         Log.d(TAG , "WebView.onPageStarted(): COOKIE SYNC, has cookies = " + CookieManager.getInstance().hasCookies());
   		CookieSyncManager.getInstance().sync();
   		
   		// The box is shown only when enabled and none is already open; setupWebView sets the flag
   		// to false.
   		if (mShowProgressBoxOnNextPageLoad)
   			if (mProgressBoxId == -1)
   			{
   		   	// Show Progress Box
   				mProgressBoxId = OFAndroid.progressBox(Utils.getString(getActivity(), R.string.loading));
   			}
   		
   		super.onPageStarted(view, url, favicon);
   	}

   	public void setShowProgressBox(boolean show_it)
   	{
   		mShowProgressBoxOnNextPageLoad = show_it;
   	}
   	
   	@Override
   	public void onPageFinished(WebView view, String url)
   	{

   		// Dismisses the box opened in onPageStarted and resets the id so the next load can open a
   		// new one.
   		if (mShowProgressBoxOnNextPageLoad)
   			if (mProgressBoxId != -1)
   			{
   		   	// Hide Progress Box
   				OFAndroid.dismissProgressBox(mProgressBoxId);
   				mProgressBoxId = -1;
   			}
   		
   		
	      super.onPageFinished(view, url);
      	// The back button is visible only while there is history to go back to; the home button
      	// clears history, which hides it again after the next load.
      	mNavButtonBack.setVisibility(mWebView.canGoBack() ? View.VISIBLE : View.GONE);
   	}

   }

   private void hideCustomMenu()
   {
  		// getActivity returns null once the fragment is detached, so the menu is hidden only while
  		// attached.
  		OFActivity act = (OFActivity) getActivity();
  		if (act != null)
  			act.hideCustomMenu();
   }
   
   
   /**
    * In dialog mode, dismiss() fires the dismiss listener, which also calls backToTable. In
    * fragment mode, the pending URL is dropped and the menu hidden directly.
    */
   protected void dismissDialog()
   {
    	if (mDialogCommunityPage != null)
    		mDialogCommunityPage.dismiss();
    	else
    	{
    		mUrlToLoad = null;
   			hideCustomMenu();
    	}
      backToTable();
   }

   private void backToTable()
   {      
   	// Loading empty HTML replaces the current page so its scripts and media stop running.
   	mWebView.loadData("", "text/html", "utf-8");
   	this.hideCustomMenu();
   	
   	// Only instances that stopped the audio engine in enableDialogPrivate restart it; share
   	// dialogs pass false for this.
   	if (mHandleMibedorAudioEngine)
   	{
	      // Wait 1/2 seconds before restarting the Mibedor Audio Engine
	      Handler handler = new Handler();
	      handler.postDelayed(new Runnable() 
			{
	         public void run() 
	         {
	        	 N.mibedorRun();
	         }
	      }, 500);
   	}
   }
   
   /**
    * Called with each new WebView from setupDialog, but the static flag limits the cache clear to
    * the first call.
    */
   private static void clearWebViewCache(WebView wv)
   {
   	if (!cWebViewCacheWasCleared)
   	{
   		wv.clearCache(true);
   		cWebViewCacheWasCleared = true;
   	}
   }
   
   /**
    * Opens a full-screen dialog on the community home page with URL filtering and audio handling
    * on.
    */
   public void enableDialog(OFActivity activity)
   {
   	enableDialogPrivate(activity, null, false, false, true);
   }
   
   /**
    * Same as enableDialog(activity), but starts at url_to_load; null falls back to the community
    * home page.
    */
   public void enableDialog(OFActivity activity, String url_to_load)
   {
   	enableDialogPrivate(activity, url_to_load, false, false, true);
   }
   
   /**
    * Order matters: audio stops first, the URL is stored, the content view is set before
    * setupDialog looks up views in it, the dialog is shown, and only then does refreshLogin start
    * loading.
    */
   private void enableDialogPrivate(OFActivity activity, String url_to_load, boolean follow_any_url, boolean wrap_content_height, boolean do_handle_mibedor_audio)
   {
   	mHandleMibedorAudioEngine = do_handle_mibedor_audio;
   	if (mHandleMibedorAudioEngine)
   		N.mibedorStop();
   	
   	mFollowAnyUrl = follow_any_url;
   	String initial_url;
   	if (url_to_load == null)
   		initial_url = K.url_community_home;
   	else
   		initial_url = url_to_load;
      setUrlToLoad(initial_url);
      // A full-screen theme for community pages; otherwise a plain dialog whose title must be
      // removed before setContentView is called.
      if (!wrap_content_height)
         mDialogCommunityPage = new Dialog(activity, android.R.style.Theme_NoTitleBar_Fullscreen);
      else
      {
        	mDialogCommunityPage = new Dialog(activity);
   			mDialogCommunityPage.requestWindowFeature(Window.FEATURE_NO_TITLE);
      }
   	Log.d(TAG, "Community Dialog: Created");
      mDialogCommunityPage.setOnDismissListener(new DialogInterface.OnDismissListener()
      {
          @Override
          public void onDismiss(DialogInterface dialog)
          {
          	Log.d(TAG, "   Community Dialog: onDismiss()");
            backToTable();
          }
      });
      mDialogCommunityPage.setContentView(R.layout.dialog_mibedor_community);
      mDialogCommunityPage.setCancelable(true);
      // android.R.id.content is the dialog's frame holding the inflated layout, so the button and
      // container lookups in setupDialog resolve inside it.
      setupDialog(mDialogCommunityPage.findViewById(android.R.id.content), activity);
      // Wrap-content dialogs are the share pages, which get no back or home navigation.
      if (wrap_content_height)
      {
      	mNavButtonBack.setVisibility(View.GONE);
      	mNavButtonHome.setVisibility(View.GONE);
      }
      mDialogCommunityPage.show();
      
      refreshLogin();
   }

   /**
    * The WebView's context is the activity passed to new WebView in setupDialog. If the login
    * check fails, a session refresh is tried, and the pending URL is loaded whatever that result
    * is.
    */
   private void refreshLogin()
	{
		// Example: enableDialog(activity) stores the community home page, so this keeps it; a null
		// pending URL also becomes the home page.
		mUrlToLoad = mUrlToLoad == null ? K.url_community_home : mUrlToLoad;
 		OFActivity activity = (OFActivity) mWebView.getContext();
 		if (activity != null)
			activity.mUserTransactionsManager.tryGetIsLoggedIn(new ListenerUserTransactions()
			{
				@Override
				public void onSuccess(String msg)
				{
   				mWebView.loadUrl(mUrlToLoad);
					mUrlToLoad = null;
				}
				
				@Override
				public void onFailure(String msg)
				{
     			OFActivity activity = (OFActivity) getActivity();
        		UserData user_data = OFActivity.getMibedorUserData();
        		
        		MibedorUserTransactionsManager.tryRefreshLoginSession(activity, user_data, new ListenerUserTransactions()
        		{

						@Override
						public void onSuccess(String msg)
						{
		            mWebView.loadUrl(mUrlToLoad);
		            mUrlToLoad = null;
						}

						@Override
						public void onFailure(String msg)
						{
		            mWebView.loadUrl(mUrlToLoad);
		            mUrlToLoad = null;
						}
        			
        		});
				}
			});
	}

   /**
    * Sets up the 'Community Dialog'
    */
   private void setupDialog(View rootview, final OFActivity activity)
   {
      mRootView = rootview;
      
      // The custom menu is hidden while the soft keyboard is up and shown again, anchored to the
      // content view, when it closes, but only while this fragment is visible.
      activity.setKeyboardListener(new SoftKeyboardVisibilityListener()
	      {
				@Override
				public void onVisibilityChanged(boolean is_keyboard_visible)
				{
					if (FragmentMibedorWebView.this.isVisible())
					{
				  		if(is_keyboard_visible)
						{
							activity.getCustomMenu().hide();
						}
						else
						{
							View anchor_view = activity.findViewById(android.R.id.content);
							activity.getCustomMenu().show(anchor_view);
						}
					}
				}
	      }
      );
      
      activity.hookSettingsButton(mRootView);
      
      // A new WebView is built on each setupDialog call and added to the layout container at the
      // end of this method.
      mWebView = new WebView(activity);
      clearWebViewCache(mWebView);
      setupWebView(mWebView);
      
      // Hidden at first; onPageFinished shows it once the WebView has history.
      mNavButtonBack = rootview.findViewById(R.id.dialog_community_button_nav_back);
      mNavButtonBack.setOnClickListener(new View.OnClickListener()
  		{  public void onClick(View v)
     		{
  				if (mWebView.canGoBack())
				  	{
						 mWebView.goBack();
				  	}
     		}
  		});
      mNavButtonBack.setVisibility(View.GONE);
      
      mNavButtonHome = rootview.findViewById(R.id.dialog_community_button_nav_community_home);
      mNavButtonHome.setOnClickListener(new View.OnClickListener()
  		{  
  			public void onClick(View v)
     		{
  				// History is cleared before loading home so the back button cannot return to pages
  				// visited earlier.
  				mWebView.clearHistory();
      		mWebView.loadUrl(K.url_community_home);
     		}
  		});

      
      LinearLayout layout = rootview.findViewById(R.id.webview_from_code);
		layout.addView(mWebView);	

   }
   
   /**
    * Applies settings and attaches the navigation client and download handler; called once per
    * WebView from setupDialog.
    */
   @SuppressLint("SetJavaScriptEnabled")
   void setupWebView(WebView w)
   {
      WebSettings ws = w.getSettings();
      ws.setJavaScriptEnabled(true);
      ws.setJavaScriptCanOpenWindowsAutomatically(true);
      ws.setAllowFileAccess(true);
      ws.setLoadsImagesAutomatically(true);
      ws.setSavePassword(true);
      ws.setSaveFormData(false);
      ws.setLightTouchEnabled(false);
      ws.setSupportZoom(true);
      ws.setBuiltInZoomControls(false);
      ws.setPluginState(WebSettings.PluginState.ON);
      ws.setLoadWithOverviewMode(true);
      ws.setUseWideViewPort(true);
      
	   w.setHorizontalScrollBarEnabled(true);
	   w.setVerticalScrollBarEnabled(true);
      w.setScrollbarFadingEnabled(true);
      w.setVerticalFadingEdgeEnabled(false);

      MibedorCommunityWebViewClient web_view_client = new MibedorCommunityWebViewClient();
      // Page loads in this view never open the progress box.
      web_view_client.setShowProgressBox(false);
      w.setWebViewClient(web_view_client);
      
      w.setDownloadListener(new DownloadListener()
		{
		  public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength)
		  {
			 final OFActivity activity = (OFActivity) getActivity();
			 // The file name comes from the URL, Content-Disposition header and MIME type; the
			 // download is saved under that name in the temp folder.
			 String file_name = URLUtil.guessFileName(url, contentDisposition, mimetype);		
			 
			 // Only tables from the allowed sites are installed
			 if(!isUrlAllowed(url))
				 return;
			 // With no external storage, a warning is shown and nothing is downloaded.
			 if(!UtilsMemory.externalMemoryAvailable())
			 {
			 Utils.WarningDialog(activity, R.string.table_download, R.string.sd_card_not_present, null);
			 Log.e(TAG, "Download File: No external memory available!");
			 }
			 else
			 {
				 // The compressed download must fit in the free external space; otherwise the
				 // required size is shown in a warning.
				 long free_bytes = UtilsMemory.getAvailableExternalMemorySize();
				 
				 // The downloaded file must fit in the external memory
				 if(free_bytes > contentLength)
				 {
					// Toasts report start and interruption. On finish, the archive's uncompressed
					// size is checked against free space again, since installing needs room for
					// the extracted contents.
					UtilsDownload.DownloadFileFromUrl(activity, url, K.mibedor_folder_temp, file_name, true, new ListenerFileDownload()
					{
						
						@Override
						public void onDownloadStarted(ServerTaskInfo task_info)
						{
							Utils.Toast(activity, R.string.table_download_started);
						}
						
						@Override
						public void onDownloadInterrupted(ServerTaskInfo task_info)
						{
							Utils.Toast(activity, R.string.table_download_interrupted);
						}
						@Override
						public void onDownloadFinished(ServerTaskInfo task_info)
						{
					      Utils.Toast(activity, Utils.getString(activity, R.string.table_downloaded) + "\n" + Utils.getString(activity, R.string.table_installing));
					      
					      // Check if current free space is bigger than patch required uncompressed
					      long free_space_bytes = UtilsMemory.getAvailableExternalMemorySize();
					      long uncompressed_file_size_bytes = UtilsZip.getUncompressedSizeBytes(task_info.getDestinationUri());
					      if (free_space_bytes > uncompressed_file_size_bytes)
					      {
							      Log.d(TAG, "Installing patch from '" + task_info.getDestinationUri() + "'");
							      // Installs and loads the patch asynchronously; the web view is
							      // closed right after either way.
							      N.installAndLoadPatchAsync(activity, task_info.getDestinationUri(), true, null);
					      }
					      else
					      {
					    	  Utils.WarningDialog(activity, Utils.getString(activity, R.string.table_installing), Utils.getString(activity, R.string.table_installing_error_not_enough_space) + "\n" + Utils.getString(activity, R.string.required_space) + ": " + UtilsMemory.formatSize(uncompressed_file_size_bytes), null);
					    	  // The downloaded archive is deleted when there is not enough room to
					    	  // install it.
					    	  Utils.fileDelete(task_info.getDestinationUri(), false);
					      }
					      dismissDialog();
						}
						
					});
				 }
				 else
				 {
					 Utils.WarningDialog(activity, Utils.getString(activity, R.string.download_tables), Utils.getString(activity, R.string.table_installing_error_not_enough_space) + "\n"
							 											+ Utils.getString(activity, R.string.required_space) + ": " + UtilsMemory.formatSize(contentLength), null);
				 }
			 }
		  }
		});   
      
      
   }


   /**
    * Lists three share targets. The first two open a web share page in a second instance of this
    * class, and the third uses the system share sheet.
    */
   private void showShareDialog(Context con, WebView wv, final String share_text, final String table_url, final ListenerOkCancel loc)
   {
   	class Item
   	{
			public final String text;
   	   public final int icon;
   	   public Item(String text, Integer icon)
   	   {
   	       this.text = text;
   	       this.icon = icon;
   	   }
   	   @Override
   	   public String toString()
   	   {
   	       return text;
   	   }
   	}

   	// The array index is the item_id tested in the click switch: 0 Twitter, 1 Facebook, 2 the
   	// system share intent.
   	final Item[] items = { 
         new Item("Twitter (web)", R.drawable.icon_twitter), 
         new Item("Facebook (web)", R.drawable.icon_facebook), 
         new Item("My Android apps", R.drawable.icon_android), 
      };

   	ListAdapter adapter = new ArrayAdapter<Item>(
            con,
            android.R.layout.select_dialog_item,
            android.R.id.text1,
            items)
   	{
         public View getView(int position, View convertView, ViewGroup parent)
         {
            //Use super class to create the View
         	
            View v = super.getView(position, convertView, parent);
            
            TextView tv = v.findViewById(android.R.id.text1);
            // Puts the item's icon to the left of its text in the row reused by the superclass.
            tv.setCompoundDrawablesWithIntrinsicBounds(items[position].icon, 0, 0, 0);

            //Add margin between image and text (support various screen densities)
            int dp5 = (int) (5 * con.getResources().getDisplayMetrics().density + 0.5f);
            // Five dp in pixels, rounded to the nearest pixel: at density 2.0, (int)(10.0 + 0.5) =
            // 10 px.
            tv.setCompoundDrawablePadding(dp5);

            return v;
         }
   	};
      


   	new AlertDialog.Builder(con)
   	.setTitle(R.string.share)
      .setOnCancelListener(new DialogInterface.OnCancelListener()
      {
	
         @Override
         public void onCancel(DialogInterface dialog)
         {
            // Cancelling the dialog without picking an item reports onCancelPressed, if a listener
            // was given.
            if (loc != null)
               loc.onCancelPressed();
         }
      })
      .setAdapter(adapter, new DialogInterface.OnClickListener()
      {
         public void onClick(DialogInterface dialog, int item_id)
         {
            // Share pages use follow_any_url true so the share site can redirect freely,
            // wrap-content height, and no audio handling, so the audio state of the calling view
            // is left alone.
            mDialogExtraWebview = new FragmentMibedorWebView();
            
            String share_url;
      			OFActivity activity = (OFActivity) getActivity();
            switch (item_id)
            {
               case 0:
               	share_url = Utils.generateShareLinkTwitter(share_text, table_url);
            	  	mDialogExtraWebview.enableDialogPrivate(activity, share_url, true, true, false);
                  dialog.dismiss();
                  break;
                  
               case 1:
               	share_url = Utils.generateShareLinkFacebook(share_text, table_url);
            	  	mDialogExtraWebview.enableDialogPrivate(activity, share_url, true, true, false);
                  dialog.dismiss();
                  break;
                  
               case 2:
            	  String subject = share_text;
                  // The shared text becomes the subject and the table URL the content of the
                  // system share intent.
                  Utils.startAndroidShareIntent(con, subject, table_url);
                  break;
                  
               default: // Cancel
                  dialog.dismiss();
                  break;
            }
            // Called after any item is picked, including the default case.
            if (loc != null)
               loc.onOkPressed();
         }
      })
      .show();
   }



   /**
    * The prefix comparison is case-sensitive and includes the scheme, so a URL must begin with one
    * of these four prefixes exactly. It is used both for navigation and for downloads.
    */
   public boolean isUrlAllowed(String url)
   {
   	return url.startsWith("http://www.vendor.example/") ||
       		url.startsWith("http://vendor.example/") ||
       		url.startsWith("http://www.facebook.com/sharer.php") ||
       		url.startsWith("http://twitter.com/?status=")
       ;
   }
   
	/**
	 * Public entry point for closing, in either dialog or fragment mode.
	 */
	public void dismiss()
   {
		dismissDialog();
   }

	/**
	 * Takes effect on the next refreshLogin, which loads this URL and then clears it.
	 */
	public void setUrlToLoad(String url)
	{
		mUrlToLoad = url;
	}

	/**
	 * Fragment mode: no Dialog is created, so mDialogCommunityPage stays null and the audio engine
	 * is not stopped here.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
      mThisClass = this;
      View v = inflater.inflate(R.layout.dialog_mibedor_community, container, false);
      OFActivity activity = (OFActivity) getActivity();
      setupDialog(v, activity);
      refreshLogin();
      
      return v;
	}
	
}
