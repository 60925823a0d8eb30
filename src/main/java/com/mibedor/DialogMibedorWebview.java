/*
 * Hosts a web page inside a Dialog, either full screen with back, forward and home buttons or
 * content-height without them, and turns page actions into app actions. enableDialogPrivate may
 * call N.mibedorStop first and N.mibedorRun on dismiss. It builds a WebView through setupWebView
 * and loads the start page only after a login check and, if needed, a session refresh.
 * MibedorCommunityWebViewClient routes every navigation: upgrade notices lead to login handling,
 * share links open showShareDialog, YouTube links go to Utils.startYoutubeVideo, and disallowed
 * hosts are dropped. Downloads from allowed URLs are space-checked, saved to a temp folder and
 * handed to N.installAndLoadPatchAsync.
 */
package com.mibedor;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.Log;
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

import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Map;

import com.mibedor.jni.N;
import com.mibedor.listeners.ListenerFileDownload;
import com.mibedor.listeners.ListenerUserTransactions;
import com.mibedor.utils.UtilsMemory;

public class DialogMibedorWebview
{
	private final static String TAG = "OF";
	
    /**
     * Set by enableDialogPrivate; every listener and the download and login callbacks read it, so
     * it must be set before the dialog is shown.
     */
    OFActivity mActivity;
   
    //  Single dialog instances
    private Dialog mDialogCommunityPage;

    /**
     * Holds the nested dialog opened by the first two share options; each share choice replaces it
     * with a new instance.
     */
    private DialogMibedorWebview mDialogExtraWebview;

    /**
     * Listeners read this field rather than a local, so they always act on the WebView from the
     * latest enableDialog call on this instance.
     */
    WebView mWebView;
	private Button mNavButtonBack;
	private Button mNavButtonForward;
	private Button mNavButtonHome;
	/**
	 * When true, shouldOverrideUrlLoading loads every URL directly and skips the login, share,
	 * YouTube and allow-list routing.
	 */
	private boolean mFollowAnyUrl = false;
	/**
	 * Read again in the dismiss listener, so the N.mibedorStop and N.mibedorRun calls stay paired
	 * for each dialog.
	 */
	private boolean mHandleMibedorAudioEngine = true;
   
    /**
     * Static, so only the first WebView created through this class in the process has its cache
     * cleared; later dialogs keep cached content.
     */
    static private boolean cWebViewCacheWasCleared = false;
    
    static private void clearWebViewCache(WebView wv)
    {
        if(!cWebViewCacheWasCleared)
        {
        	wv.clearCache(true);
        	cWebViewCacheWasCleared = true;
        }
    }
    
    /**
     * A null url_to_load means the community home page. The share flow passes follow_any_url and
     * wrap_content_height as true and handle_mibedor_audio as false.
     */
    public void enableDialog(OFActivity activity, String url_to_load, boolean follow_any_url, boolean wrap_content_height, boolean handle_mibedor_audio)
    {
    	enableDialogPrivate(activity, url_to_load, follow_any_url, wrap_content_height, handle_mibedor_audio);
    }
    
    private void enableDialogPrivate(final OFActivity activity, String url_to_load, boolean follow_any_url, boolean wrap_content_height, boolean handle_mibedor_audio)
    {
    	mHandleMibedorAudioEngine = handle_mibedor_audio;
    	if(mHandleMibedorAudioEngine)
    		N.mibedorStop();
 	
    	mFollowAnyUrl = follow_any_url;
    	
    	// Falls back to the same page the Home button loads.
    	final String initial_url = (url_to_load == null) ? "http://tabletop.example/community/app" : url_to_load;
        
        mActivity = activity;

        // The full-screen path uses a no-title theme. The content-height path removes the title
        // through requestWindowFeature, which has to come before setContentView.
        if(!wrap_content_height)
        {
        	mDialogCommunityPage = new Dialog(mActivity, android.R.style.Theme_NoTitleBar);
        }
        else
        {
        	mDialogCommunityPage = new Dialog(mActivity);
        	mDialogCommunityPage.requestWindowFeature(Window.FEATURE_NO_TITLE);
        }

        Log.d(TAG, "Community Dialog: Created");
        
        //  Layout file to use
        final int layout_file_id_from_resources = R.layout.dialog_mibedor_community;
        
        // Because the dialog is cancelable, this also runs when it is closed with the system back
        // key, not only through the close button.
        mDialogCommunityPage.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss( DialogInterface dialog )
            {
                Log.d(TAG, "   Community Dialog: onDismiss()");
                
                if(mHandleMibedorAudioEngine)
                	N.mibedorRun();
            }
        });
    	
        // The animation is set on the window attributes before show and again with
        // setWindowAnimations after show.
        mDialogCommunityPage.getWindow().getAttributes().windowAnimations = R.style.DialogFade;
        mDialogCommunityPage.setContentView(layout_file_id_from_resources);
        mDialogCommunityPage.setCancelable(true);

        //  Set common dialog properties
        K.dialogSetDefaults(mDialogCommunityPage, false);
        
        Log.i(TAG, "Community Dialog WebView enabled");

        //	Create WebView
        mWebView = new WebView(mActivity);
        // Runs before setupWebView and before any load, so the first page of the process is
        // fetched without stale cache.
        clearWebViewCache(mWebView);
        setupWebView(mWebView);
        
        //	Make sure back button closes dialog
        Button button_back_to_mibedor = 	mDialogCommunityPage.findViewById(R.id.dialog_community_button_back_to_mibedor);
        button_back_to_mibedor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {    // exit and go back to app!
                mDialogCommunityPage.dismiss();
            }});
            
        mNavButtonBack = 			mDialogCommunityPage.findViewById(R.id.dialog_community_button_nav_back);
        mNavButtonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {    // Back
            	if(mWebView.canGoBack() == true)
            		mWebView.goBack();
            }});

        mNavButtonForward = 		mDialogCommunityPage.findViewById(R.id.dialog_community_button_nav_forward);
        mNavButtonForward.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {    // Forward
            	if(mWebView.canGoForward() == true)
            		mWebView.goForward();
            }});

        mNavButtonHome = 			mDialogCommunityPage.findViewById(R.id.dialog_community_button_nav_community_home);
        mNavButtonHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {    // Home
                // History is cleared before loading the home page, so the Back button is not
                // offered pages from before Home was pressed.
                mWebView.clearHistory();
                mWebView.loadUrl("http://tabletop.example/community/app");
            }});

        // Content-height dialogs, such as the share pages, hide all three navigation buttons; the
        // handlers are still attached.
        if(wrap_content_height)
        {
        	mNavButtonBack.setVisibility(Button.GONE);
        	mNavButtonForward.setVisibility(Button.GONE);
        	mNavButtonHome.setVisibility(Button.GONE);
        }

        //	Add WebView to screen
        
        LinearLayout layout = mDialogCommunityPage.findViewById(R.id.webview_from_code);
        
        // The WebView is built in code and placed into the layout's placeholder container rather
        // than declared in the layout file.
        layout.addView(mWebView);
        
        //  Show dialog
        mDialogCommunityPage.show();

        mDialogCommunityPage.getWindow().setWindowAnimations(R.style.DialogFade);
            
        //	-- Tell WebView what to do --
        
        //	First check if user is logged in to server
        
        mActivity.mUserTransactionsManager.tryGetIsLoggedIn(new ListenerUserTransactions()
		{
			// Already logged in: the start page loads directly.
			@Override public void onSuccess(String message)
			{
				mWebView.loadUrl(initial_url);
			}
			
			// Not logged in: one session refresh is tried, and both of its outcomes load the same
			// page. The page therefore always loads, after at most two server calls.
			@Override public void onFailure(String message)
			{
				//	Try to refresh login session

		        MibedorUserTransactionsManager.tryRefreshLoginSession(mActivity, OFActivity.getMibedorUserData(),
		        //  No matter if session refresh worked or not, point WebView to community
					new ListenerUserTransactions() {
						@Override public void onSuccess(String message)
						{
							mWebView.loadUrl(initial_url);
						}
						@Override public void onFailure(String message)
						{
							mWebView.loadUrl(initial_url);
						}
		        	});
			}
		});
    }
    

    /**
     * Enables JavaScript, popups, file access and plugins, and allows pinch zoom without on-screen
     * zoom buttons. An initial scale of 1 is forced only on Froyo and older.
     */
    void setupWebView(WebView w)
    {
        WebSettings ws = w.getSettings();
        
        ws.setJavaScriptEnabled(true);
        ws.setJavaScriptCanOpenWindowsAutomatically(true);
        ws.setAllowFileAccess(true);
        ws.setLoadsImagesAutomatically(true);
        ws.setSavePassword(true);
        //  Autofill form fields, etc... kept OFF (= 'false')
        ws.setSaveFormData(false);
        ws.setLightTouchEnabled(false);
        
        ws.setSupportZoom(true);			// Pinch-to-zoom
        ws.setBuiltInZoomControls(false); 	// don't display built-in zoom buttons (we have the pinch-to-zoom)
        
        ws.setPluginState(WebSettings.PluginState.ON);
        
        //  Sets the initial scale for the WebView. 0 means default.
        //  The behavior for the default scale depends on the state of
        //  {@link #getUseWideViewPort()} and {@link #getLoadWithOverviewMode()}.
        //  If the content fits into the WebView control by width, then
        //  the zoom is set to 100%. For wide content, the behavior
        //  depends on the state of {@link #getLoadWithOverviewMode()}.
        //  If its value is {@code true}, the content will be zoomed out
        //  to be fit by width into the WebView control, otherwise not.
        //
        //  If initial scale is greater than 0, WebView starts with this
        //  value as initial scale.
        //  Please note that unlike the scale properties in the viewport
        //  meta tag, this method doesn't take the screen density into account.
        
        if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO)
            w.setInitialScale(1);

        w.setHorizontalScrollBarEnabled(true);
        w.setVerticalScrollBarEnabled(true);
        w.setScrollbarFadingEnabled(true);
        w.setVerticalFadingEdgeEnabled(false);
        
        //  Before loading first page to the WebView, set WebViewClient to
        //  use the WebView for loading URLs
        final MibedorCommunityWebViewClient web_view_client = new MibedorCommunityWebViewClient();

        //  SHow a "Loading..." progress dialog when loading a page
        web_view_client.setShowProgressBox(true);
            
        // The client is installed before the first loadUrl, so even the start page goes through
        // the routing and the loading progress box.
        w.setWebViewClient(web_view_client);
        
        //  Set download listener
        w.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(final String url, String userAgent, String contentDisposition, String mimetype, long contentLength)
            {
            	// The file name is guessed from the URL, the content-disposition header and the
            	// MIME type, and is reused as the saved file's name.
            	final String file_name = URLUtil.guessFileName(url, contentDisposition, mimetype);
            	
            	Log.d(TAG, "onDownloadStart():  url = " + url);
                Log.d(TAG, " userAgent = " + userAgent);
                Log.d(TAG, " contentDisposition = " + contentDisposition);
                Log.d(TAG, " mimetype = " + mimetype);
                Log.d(TAG, " URLUtil.guessFileName() = " + file_name );
                Log.d(TAG, " contentLength (KB) = " + (contentLength/1024.0));

        		// The checks run in a fixed order and each returns early: allow-list, then
        		// external storage present, then free space against contentLength.
        		Log.d(TAG, "  calling DownloadFileFromUrl()...");

        		//	Only tables from the allowed sites are installed
        		if(isUrlAllowed(url) == false)
        			return;

        		if(UtilsMemory.externalMemoryAvailable() == false)
        		{
        			Utils.WarningDialog(mActivity, 
        								R.string.table_download, 
        								R.string.sd_card_not_present, 
        								null);
        			Log.e(TAG, "Download File: No external memory available!");
        			return;
        		}
        		
        		// Equal sizes are rejected too: with 10 MB free, a 10 MB file fails because
        		// free_bytes <= contentLength.
        		final long free_bytes = UtilsMemory.getAvailableExternalMemorySize();
        		
        		//	Check if device has enough space to store the file
        		if(free_bytes <= contentLength)
        		{
                    Utils.WarningDialog(mActivity,  
                    		            Utils.getString(mActivity, R.string.download_tables),
                        			    Utils.getString(mActivity, R.string.table_installing_error_not_enough_space) + 
                        			    Utils.getString(mActivity, R.string.required_space) + ": " + UtilsMemory.formatSize(contentLength),
                  		   	         	null);
        			return;
        		}
        		
	        	// Start download
	        	UtilsDownload.DownloadFileFromUrl(
	        								mActivity, 
	        								url, 
	        								K.mibedor_folder_temp, 
	        								file_name,  // file name 
	        								true,
	        								new ListenerFileDownload() {
	        									// Runs a second space check against the unzipped
	        									// size, which can exceed the download size.
	        									@Override
	        									public void onDownloadFinished(ServerTaskInfo task_info)
	        									{
        									   Utils.Toast(mActivity, 
        											   Utils.getString(mActivity, R.string.table_downloaded)
        											   + "\n" + 
        											   Utils.getString(mActivity, R.string.table_installing));
        							           long free_space_bytes = UtilsMemory.getAvailableExternalMemorySize();
        							           long uncompressed_file_size_bytes = UtilsZip.getUncompressedSizeBytes(task_info.destination_uri);
        							           
        							               // This check is strict as well: with 50 MB free and
        							               // 50 MB uncompressed, the temp file is deleted
        							               // instead of installed.
        							               if(free_space_bytes > uncompressed_file_size_bytes)
        							               {
        							            	   Log.i(TAG, "Installing patch from '" + task_info.destination_uri + "'");
        							            	   
        							            	   //	Unzip and install table
        							            	   
        							            	   N.installAndLoadPatchAsync(mActivity, task_info.destination_uri, false, null);
        							               }
        							               else
        					    		        	   {
        									        	   Utils.WarningDialog(mActivity,
        									        			   Utils.getString(mActivity, R.string.table_installing),
        									        			   Utils.getString(mActivity, R.string.table_installing_error_not_enough_space) + "\n" +
        									        			   Utils.getString(mActivity, R.string.required_space) + ": " + UtilsMemory.formatSize(uncompressed_file_size_bytes),
        									        			   null);
        									        	   // Delete the temporary file, there is not enough space to unzip it
        											           Utils.fileDelete(task_info.destination_uri, false);
        					    		        	   }
        							               
        							               // The dialog closes whether the install started or
        							               // the file was deleted.
        							               mDialogCommunityPage.dismiss();
        									}
											
	        									@Override
	        									public void onDownloadStarted(ServerTaskInfo task_info)
	        									{
	        										Utils.Toast(mActivity, R.string.table_download_started);											
	        									}
	        									
	        									@Override
	        									public void onDownloadInterrupted(ServerTaskInfo task_info)
	        									{
	        										Utils.Toast(mActivity, R.string.table_download_interrupted);											
	        									}
	        	});
        	 }
        });
    }
    
    
    /**
     * Shows a list of three share targets. Whenever a row is chosen, loc.onOkPressed follows the
     * action, and cancelling calls loc.onCancelPressed; both are skipped when loc is null.
     */
    private void showShareDialog(final Context con, final WebView wv, final String share_text, final String table_url, final ListenerOkCancel loc)
    {
    	// toString supplies the row label that ArrayAdapter shows; icon is a drawable resource id.
    	class Item
    	{
          public final String text;
          public final int    icon;
          public Item(String text, Integer icon) {
              this.text = text;
              this.icon = icon;
          }
          @Override
          public String toString() {
              return text;
          }
    	} 

        // The array order matches the item_id cases in the click handler below, so reordering them
        // changes what each row does.
        final Item[] items = // define the different sharing options
        {
            new Item( "Twitter (web)",  	R.drawable.icon_twitter ),
            new Item( "Facebook (web)",     R.drawable.icon_facebook ),
            new Item( "My Android apps",    R.drawable.icon_android )
        };

    	// getView puts each item's icon to the left of the text in the stock select_dialog_item
    	// row.
    	ListAdapter adapter = new ArrayAdapter<Item>(
    			con, android.R.layout.select_dialog_item, android.R.id.text1,
    	        items){
    	    public View getView(int position, View convertView, ViewGroup parent) {
    	        View v = super.getView(position, convertView, parent);
    	        TextView tv = v.findViewById(android.R.id.text1);

    	        tv.setCompoundDrawablesWithIntrinsicBounds(items[position].icon, 0, 0, 0);

    	        // Converts 5 dp to pixels with rounding: at density 2.0 this is 5 * 2 + 0.5 =
    	        // 10.5, truncated to 10 px; at 1.5 it is 8.0, so 8 px.
    	        int dp5 = (int) (5 * con.getResources().getDisplayMetrics().density + 0.5f);
    	        tv.setCompoundDrawablePadding(dp5);
    	        return v;
    	    }
    	};

    	new AlertDialog.Builder(con)
    	        .setTitle(R.string.share)
    	        .setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						if(loc != null)
							loc.onCancelPressed();
						}
					})
    	        .setAdapter(adapter, new DialogInterface.OnClickListener() {
    	            // A new DialogMibedorWebview is created for every choice, including option 2,
    	            // which does not use it.
    	            public void onClick(DialogInterface dialog, int item_id) {
    	            	
    	            	mDialogExtraWebview = new DialogMibedorWebview();    	            	  
    	            	  
    	                switch(item_id)
    	                {					
    						// Nested share pages may follow any URL, fit their content height, and
    						// leave the audio calls alone, so the outer dialog's stop and run stay
    						// paired.
    						case 0:	//  Share on Twitter
    							String share_url_twitter = Utils.generateShareLinkTwitter(share_text, table_url);
    							mDialogExtraWebview.enableDialog(mActivity, share_url_twitter, true, true, false);
    							
    							dialog.dismiss();
    							
    							break;
    							
    						case 1:	//  Share on Facebook
    							
    							String share_url_facebook = Utils.generateShareLinkFacebook(share_text, table_url);
    							mDialogExtraWebview.enableDialog(mActivity, share_url_facebook, true, true, false);
    							
    							dialog.dismiss();
    							
    							break;
    							
    						// Hands the text and link to the system share intent; this case does
    						// not call dialog.dismiss itself.
    						case 2: //  Share on any app that will take the intent
    	                		Utils.startAndroidShareIntent(con, share_text, table_url);	
    							
    							break;
    							
    						default:
    							
    							dialog.dismiss();
    							
    							break;
    	                }
    	                
                        // Reached for every item id, including the default case.
                        if(loc != null)
                            loc.onOkPressed();
                    }
    	        }).show();
    }

    
    /**
     * Allows a URL only by exact prefix match on the scheme and host, so an https form of the same
     * address is refused. A null url throws NullPointerException.
     */
    public boolean isUrlAllowed(String url)
    {
    	return
    		url.startsWith("http://tabletop.example/")
    		||
    		url.startsWith("http://www.facebook.com/sharer.php")
    		||
    		url.startsWith("http://twitter.com/?status=");
    		
    }
    
    // WebViewClient for the Community WebView
    private class MibedorCommunityWebViewClient extends WebViewClient
    {
    	/**
    	 * Stays set until setShowProgressBox changes it; every page load checks it.
    	 */
    	private boolean mShowProgressBoxOnNextPageLoad;
    	/**
    	 * A value of -1 means no progress box is showing, so at most one box is open at a time.
    	 */
    	private int mProgressBoxId = -1;
    	
    	public void setShowProgressBox(boolean show_it)
    	{
    		mShowProgressBoxOnNextPageLoad = show_it;
    	}

    	/**
    	 * Always returns true, so the WebView never loads a URL on its own; allowed URLs are
    	 * loaded explicitly at the end.
    	 */
    	@Override
    	public boolean shouldOverrideUrlLoading(WebView view, String url)
    	{	
    		Log.i(TAG, "shouldOverrideUrlLoading() url = " + url);
    		
    		// Loads through the field rather than view; both refer to the same WebView here.
    		if(mFollowAnyUrl)
    		{
    			mWebView.loadUrl(url);
    			return true;
    		}
    		
    		//	0) Upgrade notice: requires the user to be logged in
    		if(url.compareTo("http://tabletop.example/community/app/upgrade_notice") == 0)
    		{   //	Open LOGIN dialog
    			// The upgrade notice is matched exactly, unlike the prefix matches that follow.
    			Log.e(TAG, " Upgrade URL detected = " + url);

                //  User data object from OFActivity
                final UserData user_data = mActivity.getMibedorUserData();

                // With no stored credentials, the user is asked to open the account options;
                // answering yes closes this dialog first.
                if( user_data.hasEmptyCredentials() )
                {
                	Log.w(TAG, " Empty User Credentials");

                	final String title = Utils.getString(mActivity, R.string.login);
                	
                    final String not_logged_in = Utils.getString(mActivity, R.string.not_logged_in);
                    final String question = Utils.getString(mActivity,R.string.go_to_login_settings_question);
                                    
                    Utils.YesNoCancelDialog( mActivity,
                                             title,
                                             not_logged_in + ".\n\n" + question,
                                             true,
                                             new ListenerYesNoCancel() {
												@Override
												public void onYesPressed(Context con)
												{
													//	Close WebView dialog
													mDialogCommunityPage.dismiss();
													
													//	Display "Mibedor Account Options" dialog
													mActivity.showUserAccountOptionsDialog(null);
												}
												@Override
												public void onNoPressed(Context con) {} // nothing to do when NO pressed
												@Override
												public void onCancel(Context con) {}    // nothing to do when CANCELED
                                             });
                }
                else
                {
                	//	Try to refresh the login session
                	
			        MibedorUserTransactionsManager.tryRefreshLoginSession(mActivity, OFActivity.getMibedorUserData(),
        				new ListenerUserTransactions() {
							// After a successful refresh, the user is told they are logged in and
							// the home page reloads.
							@Override public void onSuccess(String message)
							{
							    Utils.WarningDialog(mWebView.getContext(),
						        					R.string.login,
						        					R.string.logged_in,
						        					null);
							    
			                    //	Reload URL
			                    mWebView.loadUrl("http://tabletop.example/community/app");
							}
							// On failure, the cache is cleared before the home page reloads.
							@Override public void onFailure(String message)
							{
								//	Clear the WebView cache

				                mWebView.clearCache(true);
				                
			                    //	Display login error and go back to the community page
			                    
			                    final Context con =  mActivity;  
							        
			        			Utils.WarningDialog(con,
			        								R.string.login,
			        								R.string.you_are_not_currently_logged_in,
			        								null);
					        
			                    //	Reload URL
			                    mWebView.loadUrl("http://tabletop.example/community/app");
							}
			        			
			        	});
                }
                
                // Every branch of the upgrade handling has already acted, so the original URL is
                // never loaded.
                return true;
    		}

  			
    		//	1) Intercept options to share table (to Twitter, Facebook, etc...)
            else if(url.startsWith("http://tabletop.example/community/app/share_url"))
            {
                // Share links are consumed here and never shown as pages.
                Log.d(TAG, "Mibedor Community - Share URL detected: " + url );
            
                Map<String, List<String>> params = null;
                
                // If decoding fails, params stays null, no dialog is shown, and the link is still
                // consumed.
                try {
					params = Utils.getUrlParameters(url);
				} 
                catch (UnsupportedEncodingException e) {
					Log.e(TAG, e.toString());
				}
                
                if(params != null)
                {
                	//	We have all the parameters we need:
                	//      share_text  - used to post in Twitter/Facebook
                	//      image_url   - image to display for the share dialog
                	//      url         - Table download link
                	
                	List<String> l;
                	
                	final String share_text;
                	final String table_url;
                	final String image_url;

                	// Only the first value of each parameter is used, and a missing parameter
                	// becomes null. The share dialog needs a non-empty url; share_text may be
                	// null, and image_url is only logged.
                	l = params.get("share_text");
                	share_text = (l == null) ? null : l.get(0);

                	l = params.get("url");
                	table_url = (l == null) ? null : l.get(0);
                	
                	l = params.get("image_url");
                	image_url = (l == null) ? null : l.get(0);
                	
                	Log.d(TAG, "\n Extracted parameters: " +
                			   " \n  share_text = " + share_text +
                			   " \n  table_url  = " + table_url +
                			   " \n  image_url  = " + image_url);
                	
                	//	Display "Share" dialog
                	if(table_url != null  &&  table_url.length() > 0)
                		showShareDialog(mActivity, mWebView, share_text, table_url, null);
                }
                
                return true;
            }
            
    		//	2) Open YouTube links in the YouTube video viewer
            else if(url.startsWith("http://www.youtube.com/"))
            {
                // YouTube links are passed out before the allow-list check, so they are never
                // refused here.
                Utils.startYoutubeVideo(mActivity, url);
                
                return true;
            }
            
    		//	3) Don't load URLs that are not allowed
            else if( isUrlAllowed(url) == false )
            {
                // Disallowed URLs are dropped silently, with no message to the user.
                return true;
            }
            
            //		Let WebView handle URL!
            view.loadUrl(url);
            
            //	Cancel the WebView's own load, for mibedor table RTZ files too: it would request the file a second time
    		return true;
    	}

    	/**
    	 * Only delegates to the base class.
    	 */
    	@Override
    	public void onLoadResource(WebView view, String url)
    	{
    		super.onLoadResource(view, url);
    	}

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon)
        {
        	// Cookies are synchronized at the start of every page, before the progress box is
        	// shown.
        	MibedorUserTransactionsManager.syncWebViewCookie();
	        Log.d(TAG, "WebView.onPageStarted(): COOKIE SYNC, has cookies = " + CookieManager.getInstance().hasCookies());

			CookieSyncManager.getInstance().sync();
			
			// The id guard stops a redirect, which starts another page before the first finishes,
			// from stacking a second progress box.
			if(mShowProgressBoxOnNextPageLoad == true)
			{
				if(mProgressBoxId == -1)
					mProgressBoxId = OFAndroid.progressBox(Utils.getString(mActivity, R.string.loading));
			}
			
        	super.onPageStarted(view, url, favicon);
        }
        
        @Override
        public void onPageFinished(WebView view, String url)
        {
			// Clears the id back to -1, so the next onPageStarted can open a new box.
			if(mShowProgressBoxOnNextPageLoad == true)
			{
				if(mProgressBoxId != -1)
				{
					OFAndroid.dismissProgressBox(mProgressBoxId);
					mProgressBoxId = -1;
				}
			}
        	
        	super.onPageFinished(view, url);
        	
        	//	Enable back and forward buttons, on if WebView can go back/forwards
        	
        	mNavButtonBack.setEnabled(mWebView.canGoBack());
        	// The navigation buttons are refreshed after every finished page, so they show only
        	// what the current history allows.
        	mNavButtonForward.setEnabled(mWebView.canGoForward());
        }
    }
}
