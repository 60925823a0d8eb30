/*
 * Lists the tables the user can load, either as this fragment's view or as a Dialog built by
 * enableDialog. setupDialog hooks the settings and default-table buttons, then refreshContents
 * cancels any pending FetchDataTask, shows a progress dialog and starts a new task. The task
 * builds the patch list off the UI thread from N.getPatches() plus the .rtz files in the sessions
 * folder. It reuses the cached list unless the folder observer flagged a change. onPostExecute
 * then binds an ItemAdapterPatch to the list view, and onComplete closes the progress dialog. The
 * fragment also owns the thumbnail cache that the adapter fills.
 */
package com.mibedor.dialogs;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.FileObserver;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockFragment;
import com.mibedor.BitmapWithFileTimestamp;
import com.mibedor.K;
import com.mibedor.MyCallback;
import com.mibedor.OFActivity;
import com.mibedor.R;
import com.mibedor.jni.N;
import com.mibedor.jni.Patch;
import com.mibedor.utils.Utils;
import com.mibedor.utils.UtilsFileObserver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class FragmentTablesLibrary extends SherlockFragment implements MyCallback {

	private static final String TAG = "FragmentTablesLibrary";
	/**
	 * Null until the first task run; each rebuild replaces the whole list, which onPostExecute
	 * then reads on the UI thread.
	 */
	ArrayList<Patch> mPatches;
	/**
	 * Lets the inner task pass the fragment to the adapter; set in onCreateView and enableDialog.
	 */
	FragmentTablesLibrary mThisClass;
    /**
     * Filled by ItemAdapterPatch: keyed by the artwork's absolute path, holding a scaled bitmap
     * and the file's lastModified at decode time; it outlives the adapters, which are recreated on
     * each load.
     */
    public HashMap<String, BitmapWithFileTimestamp> mBitmapsBySourceFilepath;
	
	/** Initialized in setupDialog() */
	View mRootView;

	/** Flags the patches list for reload whenever session files are created, deleted or moved */
	private MyFileObserver mPatchFolderObserver = 
		new MyFileObserver(K.mibedor_folder_sessions,
				FileObserver.MOVED_FROM | FileObserver.MOVED_TO | FileObserver.CREATE | FileObserver.DELETE);

	/** If a Dialog is returned, this is not null so after calling enableDialog(), @see dismissDialog() will dismiss the dialog */
	Dialog mDialogMyTables;
	/**
	 * Shown at the start of each load and closed by onComplete.
	 */
	ProgressDialog mLoadListProgressDialog;
	
	public FragmentTablesLibrary()
	{
		super();
		// Watching starts at construction; the first load ignores the flag anyway because mPatches
		// is still null.
		mPatchFolderObserver.startWatching();				
		mBitmapsBySourceFilepath = new HashMap<String, BitmapWithFileTimestamp>();
	}
	
	/**
	 * Finds files with the rtz extension in the sessions folder as relative paths and wraps each
	 * in a Patch; an empty folder gives an empty list.
	 */
	ArrayList<Patch> getRtzPatches() 
	{
		boolean get_full_filepath = false;
		List<String> rtz_filepaths = Utils.findFilesInFolder(K.mibedor_folder_sessions, get_full_filepath, new String[] { "rtz" });
		ArrayList<Patch> rtz_patches = new ArrayList<Patch>();
		for (String filepath : rtz_filepaths)
		{
			Patch p = new Patch();
			p.setRtzRelativeFilepath(filepath);
			rtz_patches.add(p);
		}
		
		return rtz_patches;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		View v;		
		mThisClass = this;
		
		v = inflater.inflate(R.layout.dialog_my_tables, container, false);
		setupDialog(v);
		
		return v;
	}

	protected void dismissDialog()
	{
		// In dialog mode the Dialog is closed; otherwise the activity is asked to hide its custom
		// menu.
		if (mDialogMyTables != null)
			mDialogMyTables.dismiss();
		else
		{
			OFActivity act = (OFActivity) getActivity();
			if (act != null)
				act.hideCustomMenu();
		}
			
	}
	
	public void enableDialog(OFActivity activity)
	{
		mThisClass = this;
		
		mDialogMyTables = new Dialog(activity, R.style.MibedorDialog_Translucent);
		mDialogMyTables.setContentView(R.layout.dialog_my_tables);
		mDialogMyTables.setTitle(R.string.tables);
		// The fade style is the window animation style for this dialog.
		mDialogMyTables.getWindow().getAttributes().windowAnimations = R.style.DialogFade;
		mDialogMyTables.setCancelable(true);
		
		setupDialog(mDialogMyTables.findViewById(android.R.id.content));

		mDialogMyTables.show();
	}
	
	private void setupDialog(View v)
	{
		mRootView = v;
		OFActivity act = (OFActivity) getActivity();
		// When the fragment is not attached, getActivity() is null and the settings button is left
		// unhooked.
		if (act != null)
			act.hookSettingsButton(mRootView);
		
		// Default table button
		Button button = v.findViewById(R.id.dialog_my_tables_button_load_default_empty_table);
		button.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View view) {
				N.loadDefaultEmptyTable();
				dismissDialog();
			}
		});
			
		// Every setup starts a list load.
		refreshContents();
	}
	
	public void refreshContents()
	{
		loadListViewAsync();
	}
	
	/**
	 * The most recent load; an older unfinished one is cancelled before a new one starts.
	 */
	private FetchDataTask mFetchListDataTask;
	private void loadListViewAsync()
	{
		// To remove pending outdated requests
		if (mFetchListDataTask != null && mFetchListDataTask.getStatus() != AsyncTask.Status.FINISHED)
			mFetchListDataTask.cancel(true);
		// a cancelled task doesn't complete, so its progress dialog is closed here
		onComplete(false);
		
		// With no attached activity there is no progress dialog, but the task still runs.
		Context con = getActivity();
		if (con != null)
			mLoadListProgressDialog = ProgressDialog.show(con, "Loading...", "loading tables list", true, false);
			
		mFetchListDataTask = (FetchDataTask) new FetchDataTask().execute();
	}
	    
    
    class FetchDataTask extends AsyncTask<Void, Object, Boolean> 
    {
		@Override
		protected Boolean doInBackground(Void... params) 
		{
	    	boolean r;
	    	// A task cancelled before it starts does no work and reports false.
	    	if (isCancelled())
	    	{
	    		r = false;
	    	}
	    	else
	    	{
	    		if (mPatches == null)
	    		{
	    			Log.d(TAG, "N.getPatches()...");
	    			// Native patches come first, then the .rtz files; the adapter reorders them
	    			// anyway.
	    			mPatches = new ArrayList<Patch>(Arrays.asList(N.getPatches()));
	    			mPatches.addAll(getRtzPatches());
	    		}
	    		else if (mPatchFolderObserver.isContentChanged())
	    		{
	    			Log.d(TAG, "N.getPatches()... (folder contents changed)");
	    			mPatches = new ArrayList<Patch>(Arrays.asList(N.getPatches()));
	    			mPatches.addAll(getRtzPatches());
	    		}
	    		else
	    		{
	    			Log.d(TAG, "Using cached Patches list");
	    		}
	    		
	    		r = true;
	    	}
	    	
	    	return r;
		}
		
		@Override
		protected void onPostExecute(Boolean result) 
		{
			super.onPostExecute(result);
			// Runs on the UI thread; the list is not rebound if the fragment has been detached
			// meanwhile.
			OFActivity act = (OFActivity) getActivity();
			if (act != null)
			{
				ListView patchListView = mRootView.findViewById(R.id.load_view);
				Patch[] patches_array = mPatches.toArray(new Patch[mPatches.size()]);	
				ItemAdapterPatch iap = new ItemAdapterPatch(act, mThisClass, R.layout.item_layout_patch, patches_array, false);
				patchListView.setAdapter(iap);
			}
			
			// Called whether or not the adapter was set, so the progress dialog is always closed.
			onComplete(result);
		}
    }

	@Override
	public void onComplete(Boolean was_execution_successful) 
	{
		// The isShowing check makes repeated calls, such as the one in loadListViewAsync, do
		// nothing extra.
		if (mLoadListProgressDialog != null && mLoadListProgressDialog.isShowing())
			mLoadListProgressDialog.dismiss();
	}
	
	/**
	 * Events arrive on the observer's own thread while the task reads the flag on a worker thread,
	 * so both methods synchronize on the observer.
	 */
	private class MyFileObserver extends FileObserver
	{
		String mMonitoredPath;
		
		public MyFileObserver(String path, int flags)
		{
	        super(path, flags);
	        mMonitoredPath = path;
	        Log.d(TAG, "Creating FileObserver for path: '" + mMonitoredPath + "'");
		}

		private boolean mIsContentChanged;

		/**
		 * @see UtilsFileObserver for more observable events
		 */
		@Override
		public synchronized void onEvent(int event, String path)
		{
			// Joined only for the log line; only the flag below affects behaviour.
			String affected_path = mMonitoredPath + path;
			
			String event_name = UtilsFileObserver.getEventName(event) + " (" + event + ")";
			Log.d(TAG, "FileObserver: onEvent() event: " + event_name + ", affected path: '" + affected_path + "'");

			// Any event in the mask set at construction marks the list stale; which file changed
			// is not kept.
			mIsContentChanged = true;
		}
		
		/** Read and reset contents changed flag (atomic) */
		public synchronized boolean isContentChanged()
		{
			// Reading and clearing happen under one lock, so an event arriving in between is not
			// lost.
			boolean ret = mIsContentChanged;
			mIsContentChanged = false;
			
			return(ret);
		}
	}
}
