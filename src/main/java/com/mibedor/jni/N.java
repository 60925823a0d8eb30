/*
 * Connects Android UI code to the native framework through static methods only. Events from the
 * native side reach one shared listener. Slow native calls are wrapped in *Async methods: each
 * builds an AsyncNativeTask from a NativeCallbackAsync, which makes the native call, and a
 * ProgressDialogWrapper. The task shows the dialog, runs the callback on a worker thread and
 * dismisses the dialog when done, while any success listener is posted back to the UI thread.
 * Feature purchase state is rebuilt from a products cache. The current patch can be saved to, and
 * reloaded from, one fixed file in the preferences folder.
 */
package com.mibedor.jni;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;

import com.mibedor.K;
import com.mibedor.iab.InAppProduct;
import com.mibedor.iab.ProductsCache;
import com.mibedor.listeners.ListenerUserTransactions;

import java.io.File;
import java.util.ArrayList;

/**
 * Static bridge between Java and the native Mibedor framework. All state is static, so there is
 * one listener and one native instance per process.
 */
public class N {
    
    private static final String TAG = "MibedorJNI";
    
    private static final boolean DEBUG = false;

    /**
     * Stays null until setMibedorNativeListener is called. Every callback below checks for null,
     * so events raised before then are dropped.
     */
    private static MibedorNativeListener cMibedorNativeListener = null;

    /**
     * Replaces any earlier listener; passing null stops all forwarding.
     */
    public static void setMibedorNativeListener(MibedorNativeListener listener)
    {
    	cMibedorNativeListener = listener;
    }
    
    /**
     * Forwards to the listener if one is set, otherwise does nothing.
     */
    public static void showLowVersionWarning() {
    	if (cMibedorNativeListener != null) {
    		cMibedorNativeListener.showLowVersionWarning();
    	}
    }
    
    /**
     * Disabling everything first matters: without it, a feature enabled earlier would stay on
     * after its product left the cache or stopped being purchased. Example: the cache holds A
     * (purchased) and B (not), so the native side ends with only A enabled, whatever was enabled
     * before.
     */
    public static void refreshFeaturesPurchaseStateFromCache(ProductsCache cache) {
    	
    	ArrayList<InAppProduct> all_products = cache.getAllCachedInAppProducts();
    	
    	disableAllFeatures();
    	
    	for (InAppProduct p : all_products) {
    		if (p.isPurchased()) {
    			enableFeature(p.getSku());
    		}
    	}
    }
    
    /**
     * Dumps the native SKU lists in order: all features with their icon file, unpurchased packs,
     * all unpurchased features, only the visible unpurchased ones, and purchased ones. The header
     * is logged at error level and the entries at debug level.
     */
    private static void logIapStats() {
    	Log.e(TAG, "----------- logIapStats() ---------------");
        Log.d(TAG, "** List of *ALL* SKUs  (NATIVE) ***");
    	for (String sku : N.getAllFeaturesSKUs()) {
    		Log.d(TAG, sku + ", icon: " + N.getIconFilenameForFeature(sku));
    	}
    	Log.d(TAG, " - - - - - - ");
        Log.d(TAG, "** List of Non Purchased Packs SKUs (NATIVE) ***");
    	for (String sku : N.getAvailablePacksSKUs()) {
    		Log.d(TAG, sku);
    	}
    	Log.d(TAG, " - - -");
        Log.d(TAG, "** List of ALL non purchased Features SKUs (NATIVE) ***");
    	for (String sku : N.getAvailableFeaturesSKUs(false)) {
    		Log.d(TAG, sku);
    	}
    	Log.d(TAG, " - - -");
        Log.d(TAG, "** List of ALL non purchased AND visible Features SKUs (NATIVE) ***");
    	for (String sku : N.getAvailableFeaturesSKUs(true)) {
    		Log.d(TAG, sku);
    	}
    	Log.d(TAG, " = = = ");
        Log.d(TAG, "** List of ALL *purchased* SKUs (NATIVE) ***");
    	for (String sku : N.getAllPurchasedFeaturesSKUs()) {
    		Log.d(TAG, sku);
    	}
    	Log.d(TAG, "-----------------------------------------");
    }
    
    /**
     * Delegates the device check to K.
     */
    public static boolean isBlackBerry()
    {
        return K.isDeviceBlackBerry();
    }
    
    /**
     * Logs at warning level, then forwards to the listener if one is set.
     */
    public static void handleInstanceCreated() 
	{
		Log.w(TAG, "######### handleInstanceCreated() #########");
		if (cMibedorNativeListener != null) {
			cMibedorNativeListener.handleInstanceCreated();
		}
	}
    
	/**
	 * Logs at warning level, then forwards to the listener if one is set.
	 */
	public static void handleSetupComplete() 
	{
		Log.w(TAG, "######### handleSetupComplete() #########");
    	if (cMibedorNativeListener != null) {
    		cMibedorNativeListener.handleSetupComplete();
    	}
	}
	
	/**
	 * Unlike the two callbacks above, this one logs nothing before forwarding.
	 */
	public static void handleMibedorStartupComplete() 
    {
        if (cMibedorNativeListener != null)
        {
            cMibedorNativeListener.handleMibedorStartupComplete();
        }
    }

    /**
     * Runs installAndLoadPatch on a worker thread behind an "Installing..." dialog. If autoplay is
     * set, it then calls mibedorRun once on that same thread. Only after both does it post
     * lut.onSuccess to the UI thread, and a null lut skips that step. act hosts both the dialog
     * and the posted callback.
     */
    public static void installAndLoadPatchAsync(
    		final Activity act, 
    		final String rtz_path, 
    		final boolean autoplay, 
    		final ListenerUserTransactions lut) 
    {
		AsyncNativeTask nat = new AsyncNativeTask();
    	nat.execute(
    		new NativeCallbackAsync()
    		{
    			public boolean asyncCallback() 
    			{
    				// IMPORTANT: call to native method
    				installAndLoadPatch(rtz_path);	
    				if (autoplay) {
    					mibedorRun();
    				}
    				if (lut != null) {
    					// Posted to the UI thread because asyncCallback runs on the AsyncTask
    					// worker thread.
    					act.runOnUiThread(
    							new Runnable()
    							{
									public void run() {
										lut.onSuccess("");
									}
    							}
    					);
    				}
    				return true;
    			}
    		}, 
    		new ProgressDialogWrapper(act, "Installing...", "installing and loading table") 
    	);	
    }
    
    /**
     * Picks loadPatchAbsolutePath or loadPatch by is_path_absolute. loadPatch is private, so this
     * wrapper is its only route from Java. lut is notified on the UI thread after the load
     * returns.
     */
    public static void loadPatchAsync(
    		final Activity act, 
    		final String rtp_path,
    		final boolean is_path_absolute,
    		final ListenerUserTransactions lut) 
    {
		AsyncNativeTask nat = new AsyncNativeTask();
    	nat.execute(
    		new NativeCallbackAsync()
    		{
    			public boolean asyncCallback() 
    			{
    				// IMPORTANT: call to native method
    				if (is_path_absolute) {
    					loadPatchAbsolutePath(rtp_path);
    				} else {
    					loadPatch(rtp_path);
    				}
    				if (lut != null) {
    					act.runOnUiThread(
    							new Runnable()
    							{
									public void run() {
										lut.onSuccess("");
									}
    							}
    					);
    				}
    				return true;
    			}
    		}, 
    		new ProgressDialogWrapper(act, "Loading...", "loading table") 
    	);	
    }
    
    /**
     * No listener is taken, so the closing of the dialog is the only sign that loading has
     * finished. performance_title appears only in the dialog message.
     */
    public static void loadAndPlayPerformanceAsync(Activity activity, final String rtperf_relative_path, String performance_title)
    {
    	AsyncNativeTask nat = new AsyncNativeTask();
    	nat.execute(
    		new NativeCallbackAsync()
    		{
    			public boolean asyncCallback()
    			{ 
    				// IMPORTANT: call to native method
    				loadAndPlayPerformance(rtperf_relative_path);
    				
    				return true;
    				
    			}
    		}, 
    		new ProgressDialogWrapper(activity, "Loading...", "loading performance: " + performance_title)
    	);	
    }
    
    /**
     * Hands the Patch object itself to native exportPatch on the worker thread. lut.onSuccess is
     * posted to the UI thread once that call returns.
     */
    public static void exportPatchAsync(
    		final Activity a, 
    		final Patch source_patch,
    		final ListenerUserTransactions lut) 
    {
		AsyncNativeTask nat = new AsyncNativeTask();
    	nat.execute(
    		new NativeCallbackAsync()
    		{
    			public boolean asyncCallback() 
    			{
    				// IMPORTANT: call to native method
    				exportPatch(source_patch);
    				if (lut != null) {
    					a.runOnUiThread(
    							new Runnable()
    							{
    								public void run()
    								{
    									lut.onSuccess("");
    								}
    							}
    					);
    				}
    				return true;
    			}
    		}, 
    		new ProgressDialogWrapper(a, "Export Table", "exporting table...") 
    	);	
    }
    
    /**
     * Runs synchronously on the calling thread. A null current patch is saved with an empty
     * author. The target is always latest_patch.rtp in K's preferences folder, the same path
     * loadLatestPatch reads.
     */
    public static void saveLatestPatch()
    {
        Patch p = getCurrentPatch();

        String author = p == null ? "" : p.getAuthor();

        String filepath = K.mibedor_folder_preferences + "latest_patch.rtp";

        savePatchAbsolutePath(filepath, author);
    }

    /**
     * Synchronous. The saved file is loaded only if it exists as a regular file, so a missing
     * file, or a directory with that name, falls back to the default empty table.
     */
    public static void loadLatestPatch(Activity a)
    {
        String filepath = K.mibedor_folder_preferences + "latest_patch.rtp";

        File lp = new File(filepath);

        if (lp.exists() && lp.isFile())
        {
            loadPatchAbsolutePath(filepath);
        }
        else {
            loadDefaultEmptyTable();
        }

    }
    
    /**
     * Synchronous; loadDefaultEmptyTableAsync wraps it behind a dialog with an empty message.
     */
    public static void loadDefaultEmptyTable()
    {
         loadPatchAbsolutePath(K.mibedor_filepath_default_empty_table);
    }
    
    public static void loadDefaultEmptyTableAsync(Activity act)
    {
    	AsyncNativeTask nat = new AsyncNativeTask();
    	nat.execute(
    			new NativeCallbackAsync()
    			{
    				public boolean asyncCallback() 
    				{
    					// IMPORTANT: call to native method
    					loadDefaultEmptyTable();
    					return true; 	
    				}
    			},
    			new ProgressDialogWrapper(act, "Loading...", "")
    	);
    }
    
    /**
     * Runs a native callback in the background while a progress dialog is shown.
     */
    static class AsyncNativeTask extends AsyncTask<Object, Object, Boolean>
    {
        /**
         * Set in doInBackground so that onPostExecute, which runs on the UI thread, can dismiss
         * the same dialog.
         */
        private ProgressDialogWrapper mPdw;

        /**
         * params[0] must be a NativeCallbackAsync and params[1] a ProgressDialogWrapper, or the
         * casts throw. The dialog is shown from the worker thread, which works because the wrapper
         * posts to the UI thread. Cancelling the dialog calls cancel(true); this code does not
         * stop a native call already under way, and AsyncTask then runs onCancelled instead of
         * onPostExecute.
         */
        @Override
        protected Boolean doInBackground(Object... params) {
            if (isCancelled()) {
            	return false;
            } else {
                NativeCallbackAsync ncb = (NativeCallbackAsync) params[0];
	        	mPdw = (ProgressDialogWrapper) params[1];
	        	final AsyncNativeTask task = this;
	        	mPdw.show(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						task.cancel(true);
					}
	        	});
	        	ncb.asyncCallback();
	            return true;
            }
        }

        /**
         * Runs on the UI thread; the null check covers a task that was cancelled before mPdw was
         * set.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (mPdw != null) mPdw.dismiss();
        }
    }

    /**
     * One native job for AsyncNativeTask; every implementation in this class returns true.
     */
    interface NativeCallbackAsync {
    	public boolean asyncCallback();
    }

    /**
     * Lets a ProgressDialog be shown and dismissed from any thread: each operation is posted with
     * runOnUiThread, and mProgressDialog is touched only inside those posted runnables.
     */
    static class ProgressDialogWrapper {
        private Activity mActivity;
        private ProgressDialog mProgressDialog;
        private String mTitle;
        private String mMessage;

        public ProgressDialogWrapper(Activity act, String title, String message)
        {
            mActivity = act;
            mTitle = title;
            mMessage = message;
        }
        
        /**
         * Dismisses first. Both runnables are queued in order on the same UI thread, so the old
         * dialog closes before the new one is created. The new dialog is indeterminate and
         * cancelable, and a cancel reaches ocl.
         */
        public void show(final DialogInterface.OnCancelListener ocl) {
            dismiss();
            mActivity.runOnUiThread(
            	new Runnable() {
            		public void run() {
            			mProgressDialog = ProgressDialog.show(mActivity, mTitle, mMessage, true, true);
            			mProgressDialog.setOnCancelListener(ocl);
            		}
            });
        }
        
        /**
         * Clears mProgressDialog only while it is showing; a dialog the user already cancelled
         * stays referenced until the next show replaces it.
         */
        public void dismiss() {
            mActivity.runOnUiThread(
            	new Runnable() {
            		public void run() {
            			if (mProgressDialog != null && mProgressDialog.isShowing()) {
            				mProgressDialog.dismiss();
	    				    mProgressDialog=null;
            			}
            		}
            });
        }
    }

/* NATIVE METHODS */
    
    // Perform one loop of the Mibedor Framework
    public native static void mibedorRun();
    
    // Stop the Mibedor Framework
    public native static void mibedorStop();

    // Save the patch currently loaded into framework  
    public native static void savePatch(String filename, String patch_author);
    
    // Save the patch currently loaded into framework using a file path absolute
    public native static void savePatchAbsolutePath(String filepath, String name);
    
    // Whether patches can be saved or not
    public native static boolean isCurrentPatchSavingAllowed();
    
    // Load and auto play a patch file
    public native static boolean loadAndAutoplay(String pathOfPatchFile);
    
    // Load a patch file
    private native static void loadPatch(String pathOfPatchFile);
    
    // Install the contents of a RTZ file, and then load the patch contained
    private native static void installAndLoadPatch(String rtz_path);

    // Load a patch file using an absolute path
    public native static void loadPatchAbsolutePath(String pathOfPatchFile);
    
    // Export the patch currently loaded into the framework
    public native static void exportPatch(Patch source_patch);
    
    // Remove a patch file 
    public native static void removePatch(String pathOfPatchFile);
    
    // Returns the mibedor framework dock position
    public native static int getDockPosition();
    
    // Set the docking position of the reactables framework 
    public native static void setDockPosition(int new_position);

    // Retrieve ALL the patches (RTP files) actually on the filesystem
    public native static Patch[] getPatches();
    
    // Sets whether the rotation handle is enabled
    public native static void setRotationHandleEnabled(boolean enable);
    
    // Whether the rotation handle is enabled
    public native static boolean isRotationHandleEnabled();
    
    // Sets whether a long hold of the finger rotates when the rotation handle is enabled
    public native static void setLongHoldToRotateEnabled(boolean enabled);
    
    // Whether a long hold of the finger rotates when the rotation handle is enabled
    public native static boolean isLongHoldToRotateEnabled();
    
    public native static void setAzymuthMappedToX(boolean mapped);
    
    public native static boolean isAzymuthMappedToX();
    
    
    /* Audio Recording */
    public native static boolean startRecording(String fullpath);

    public native static boolean stopRecording();

    /**
     * Both take the recording's relative path and the patch file path; Patch passes its own stored
     * relative patch path.
     */
    public native static void appendAudioRecording(String recording_relative_filepath, String patch_file_path);
    
    public native static void removeAudioRecording(String recording_relative_filepath, String patch_file_path);
    
    /**
     * Patch.getAudioRecordings calls this with its relative patch path and wraps each result.
     */
    public native static PatchRecording[] getAudioRecordings(String RTP_filepath);

    public native static boolean isRecordingQuantized();

    public native static void setRecordingQuantized(boolean quantized);

    public native static boolean isRecordingQuantizedToBar();

    public native static void setRecordingQuantizedToBar(boolean in_quantized_bar);

    /* Performances */

    public native static void loadPerformance(String full_path);
    
    /**
     * Private, so Java reaches it only through loadAndPlayPerformanceAsync.
     */
    private native static void loadAndPlayPerformance(String relative_path);

    public native static void playPerformance();

    public native static void stopPerformance();

    public native static void pausePerformance();

    public native static boolean isPerformancePlaying();

    public native static void removePerformance(String relative_path);

    public native static void startRecordingPerformance();

    public native static void stopRecordingPerformanceAndSave(String performance_title);

    public native static void setPerformanceStopTime();

    public native static PatchPerformance[] getCurrentPatchPerformances();


    /* Other */

    public native static long getCurrentPatchEstimatedSizeBytes();
    
    /**
     * Patch.setArtworkRelativeFilePath calls this right after updating its own field.
     */
    public native static void setPatchArtworkFilePath(String desired_artwork_relative_filepath);
    
    public native static void setMibedorVersionString(String s);

    /**
     * saveLatestPatch treats a null result as a patch with an empty author.
     */
    public native static Patch getCurrentPatch();

    public native static String[] getAllFeaturesSKUs();
    
    public native static String[] getAllPurchasedFeaturesSKUs();

    public native static String[] getAvailablePacksSKUs();
    
    public native static String[] getAvailableFeaturesSKUs(boolean only_visible);

    public native static String[] getNonPurchasedFeaturesForCurrentPatch();
    
    public native static void disableAllFeatures();
    
    public native static boolean enableFeature(String sku);

    public native static String getPARSEChannelNameFromGenericSku(String sku);

    public native static String getIconFilenameForFeature(String sku);

    public native static void setDockVerticalOffset(float offset);

    public native static void clearTable();

	public native static boolean isInstanceCreated();
}
