/*
 * Shows the offline manual as a fullscreen Dialog holding a WebView with back, forward, home,
 * minimize and close buttons. A separate "show" button in the activity layout restores the manual
 * after it is minimized. enableDialog must be called first: it builds the Dialog, configures the
 * WebView, wires the buttons, loads the index page and shows it. The native audio engine is
 * stopped whenever the manual is shown and restarted whenever it is minimized, closed or
 * dismissed.
 */
package com.mibedor.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import com.mibedor.K;
import com.mibedor.OFActivity;
import com.mibedor.R;
import com.mibedor.jni.N;
import com.mibedor.utils.Utils;

public class DialogOfflineMibedorManual {
	private OFActivity mActivity;
	private Dialog mManualDialog;
	/**
	 * All of these buttons live in the Dialog except mBShowHide, which belongs to the activity
	 * layout.
	 */
	private ImageButton mBBack, mBForward, mBHome, mBMinimize, mBClose, mBShowHide;
	
	WebView mWebView;
	
	public DialogOfflineMibedorManual( OFActivity activity ) {
		mActivity = activity;
	}
		
	/**
	 * The listeners read mWebView only when clicked, so they work once setupMibedorManulaWebView
	 * has set it.
	 */
	void setupButtons( Dialog d ) {
		mBBack = d.findViewById( R.id.webview_button_back );
		mBForward = d.findViewById( R.id.webview_button_forward );
		mBHome = d.findViewById( R.id.webview_button_home );
		mBMinimize = d.findViewById( R.id.webview_button_minimize );
		mBClose = d.findViewById( R.id.webview_button_close );
		
		mBHome.setOnClickListener( new View.OnClickListener() {
			public void onClick(View v) {
				mWebView.loadUrl( K.mibedor_path_manual_index_file );
			}
		});
		mBBack.setOnClickListener( new View.OnClickListener() {
			public void onClick(View v) {
				if( mWebView.canGoBack() ) mWebView.goBack();
			}
		});
		mBForward.setOnClickListener( new View.OnClickListener() {
			public void onClick(View v) {
				if( mWebView.canGoForward() ) mWebView.goForward();
			}
		});
		mBMinimize.setOnClickListener( new View.OnClickListener() {
			public void onClick(View v) {
				minimizeManual();
			}
		});	
		
		mBClose.setOnClickListener( new View.OnClickListener() {
			public void onClick(View v) { disableDialog(); }
		});		
		
		// Taken from the activity rather than the Dialog, so it stays reachable while the manual
		// is dismissed.
		mBShowHide = (ImageButton) mActivity.findViewById( R.id.webview_button_show );
		mBShowHide.setOnClickListener( new View.OnClickListener() {
			public void onClick(View v) {
				showManualHideMini();
			}
		});
	}
	

	
	
	/**
	 * JavaScript is off, and file access is on so the local manual pages can load. MyWebViewClient
	 * keeps followed links inside this view.
	 */
	void setupMibedorManulaWebView( Dialog d ) {
		mWebView = d.findViewById( R.id.mibedor_manual_webview );
		WebSettings ws = mWebView.getSettings();
		ws.setJavaScriptEnabled( false );
		ws.setAllowFileAccess( true );
		ws.setLoadsImagesAutomatically( true );
		ws.setSavePassword( false );
		ws.setSaveFormData( false );
		ws.setLightTouchEnabled( false );
		ws.setRenderPriority( WebSettings.RenderPriority.NORMAL );
		ws.setSupportZoom( true );
		ws.setBuiltInZoomControls( true );
		ws.setPluginState( WebSettings.PluginState.ON );
		ws.setLoadWithOverviewMode( true ); 		// View/"glimpse" all content
		ws.setUseWideViewPort( true );

		mWebView.setHorizontalScrollBarEnabled( true );
		mWebView.setVerticalScrollBarEnabled( true );
		mWebView.setScrollbarFadingEnabled( false );
		mWebView.setVerticalFadingEdgeEnabled( true );
		mWebView.setFadingEdgeLength( 8 );
		mWebView.setWebViewClient(  new MyWebViewClient() );
	}	
	
	/**
	 * Each call builds a new Dialog. Because it is cancelable, leaving it with the back key runs
	 * the dismiss listener, which restarts audio.
	 */
	public void enableDialog() {
		Log.i( "OF", "Enabling ShowMibedorManualView()" );
			
		mManualDialog = new Dialog( mActivity, android.R.style.Theme_Black_NoTitleBar_Fullscreen );
		mManualDialog.setContentView( R.layout.dialog_offline_manual );
		mManualDialog.setCancelable( true );
		mManualDialog.setOnDismissListener( new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss( DialogInterface dialog ) {
				enableAudio();
			}
		});	

		setupMibedorManulaWebView( mManualDialog );
		setupButtons( mManualDialog );
		mWebView.loadUrl( K.mibedor_path_manual_index_file );
		showManualHideMini();
	}
	
	/**
	 * Switches to the "off" icons when there is no history in that direction. Runs after each page
	 * finishes loading.
	 */
	void refreshHistoryButtons() {
		int res_id = R.drawable.nav_back;
		if( mWebView.canGoBack() ) res_id = R.drawable.nav_back;
		else					   res_id = R.drawable.nav_back_off;
		if( mBBack != null )	
			mBBack.setImageResource( res_id );
		
		if( mWebView.canGoForward() ) res_id = R.drawable.nav_forward;
		else						  res_id = R.drawable.nav_forward_off;
		if( mBForward != null )
			mBForward.setImageResource( res_id );
	}	
	
    // Web Client
    private class MyWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading( WebView view, String url ) {
			if( url.startsWith( "http://www.youtube.com/" ) )
				Utils.startYoutubeVideo( mActivity, url );
			else
				view.loadUrl( url );
			return true;
		}
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			refreshHistoryButtons();
		}
    }
	
	void minimizeManual() {
		hideManualShowMini();
	}
	
	public void disableDialog() {
		hideManualHideMini();
	}
	
	private void disableAudio() {
		N.mibedorStop();
	}
	
	private void enableAudio() {
		N.mibedorRun();
	}
	
	/**
	 * Reopens the same Dialog object and hides the restore button, then stops audio for as long as
	 * the manual is visible.
	 */
	private void showManualHideMini() {
		mManualDialog.show();
		mActivity.findViewById( R.id.webview_button_show ).setVisibility( View.GONE );
		disableAudio();
	}
	
	/**
	 * dismiss() also fires the listener set in enableDialog, which calls enableAudio as well.
	 */
	private void hideManualHideMini() {
		mActivity.findViewById( R.id.webview_button_show ).setVisibility( View.GONE );
		mManualDialog.dismiss();
		enableAudio();
	}
	
	/**
	 * Minimizing keeps the Dialog object for showManualHideMini and makes the restore button
	 * visible.
	 */
	private void hideManualShowMini() {
		mActivity.findViewById( R.id.webview_button_show ).setVisibility( View.VISIBLE );
		mManualDialog.dismiss();
		enableAudio();
	}
}
