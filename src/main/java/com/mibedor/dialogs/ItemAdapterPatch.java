/*
 * Supplies the table-list rows. The constructor splits the patches into user and demo tables,
 * sorts the user ones case-insensitively by name and appends the demos. getView reads positions
 * from that merged list. Each row shows a thumbnail, the title, a performance overlay, a recording
 * count and a size estimate. The thumbnail comes from the fragment's cache, which is keyed by file
 * path and checked against the file's timestamp. Tapping a row loads the patch, going through
 * install first for .rtz files, and closes the library on success. The options button asks to
 * confirm removal and reloads the list on OK.
 */
package com.mibedor.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.mibedor.BitmapWithFileTimestamp;
import com.mibedor.OFActivity;
import com.mibedor.R;
import com.mibedor.jni.N;
import com.mibedor.jni.Patch;
import com.mibedor.listeners.ListenerOkCancel;
import com.mibedor.listeners.ListenerUserTransactions;
import com.mibedor.utils.Utils;
import com.mibedor.utils.UtilsMemory;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

class ItemAdapterPatch extends ArrayAdapter<Patch> 
{
	private static final String TAG = "ItemAdapterPatch";

	/**
	 * Orders by display name ignoring case, so "apple" sorts before "Banana".
	 */
	private Comparator<Patch> mPatchComparator = new Comparator<Patch>() {
		@Override
		public int compare(Patch p1, Patch p2) {
			return p1.getPatchString().compareToIgnoreCase(p2.getPatchString());
		}
	};

	/** Demo tables are kept apart so only the user tables get sorted; they are shown first, demos after */
	private ArrayList<Patch> mPatchItemsUser = new ArrayList<Patch>();
	private ArrayList<Patch> mPatchItemsExamples = new ArrayList<Patch>();
	private OFActivity mActivity;
	private FragmentTablesLibrary mDialogMyTables;
	/**
	 * The row last tapped; its highlight is cleared on the next tap so only one row stays
	 * selected.
	 */
	private View mLastSelected;
	
	
	/**
	 * Kept in each row's tag so a recycled row skips the findViewById lookups.
	 */
	class ViewHolder
	{
		public ImageView mPatchScreenshot;
		public TextView mPatchTitle;
		public ImageView mPatchScreenshotPerformanceOverlay;
		public TextView mPatchAudioRecordings;
		public TextView mPatchEstimatedSize;
		public ImageButton mOptionsButton;
	}

	public ItemAdapterPatch(OFActivity activity, FragmentTablesLibrary ftl, 
			int textViewResourceId, Patch[] patch_items, boolean is_examples)
	{
		// The superclass keeps the array in its given order and supplies the row count; since
		// mPatchItemsUser ends up holding every patch, every position maps into it.
		super(activity, textViewResourceId, patch_items);		
		
		mDialogMyTables = ftl;
		for (Patch p : patch_items)
		{
			// For [demoA, "zeta", "Alpha"] the result is Alpha, zeta, demoA; demos keep their
			// input order.
			if (p.isDemoTable())
				mPatchItemsExamples.add(p);
			else
				mPatchItemsUser.add(p);
		}
		
		Collections.sort(mPatchItemsUser, mPatchComparator);
		mPatchItemsUser.addAll(mPatchItemsExamples);
		this.mActivity = activity;
	}
	
	@Override
	public View getView(int position, View cv, ViewGroup parent) 
	{
		ViewHolder view_holder;
				
		if (cv != null) 
		{
			view_holder = (ViewHolder) cv.getTag();
		}
		else 
		{
			view_holder = new ViewHolder();
			LayoutInflater vi = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			cv = vi.inflate(R.layout.item_layout_patch, null);
			
			view_holder.mPatchScreenshot = cv.findViewById(R.id.patch_list_item_screenshot);
			view_holder.mPatchTitle = cv.findViewById(R.id.patch_list_item_name);
			view_holder.mPatchScreenshotPerformanceOverlay = cv.findViewById(R.id.patch_list_item_has_performance);
			view_holder.mPatchAudioRecordings = cv.findViewById(R.id.patch_list_item_audio_recordings);
			view_holder.mPatchEstimatedSize = cv.findViewById(R.id.patch_list_item_estimated_size);
			view_holder.mOptionsButton = cv.findViewById(R.id.patch_list_item_options_button);
			cv.setTag(view_holder);
		}

		Patch patch_item;
		if (position < mPatchItemsUser.size())
			patch_item = mPatchItemsUser.get(position);
		else
			patch_item = null;
		
		if (patch_item != null)
		{
			final Patch patch_item_final = patch_item;
			// a recycled row shows another patch than the one tapped
			cv.setSelected(false);
			
			cv.setOnClickListener(new View.OnClickListener() 
			{
		    	public void onClick(View v)
		    	{
		    		Patch patch = patch_item_final;
		    		
		    		// Both branches close the library only on success, while failure shows an
		    		// error toast and leaves it open; only the non-rtz branch also toasts the
		    		// patch name.
		    		if (patch.isRtzFile())
		    		{
		    			N.installAndLoadPatchAsync(mActivity, patch.getPatchFilepath(true), true, new ListenerUserTransactions() {
		    				@Override
		    				public void onSuccess(String msg) {
		    					mDialogMyTables.dismissDialog();
		    				}
		    				
		    				@Override
		    				public void onFailure(String msg) {
		    					Utils.Toast(mActivity, R.string.error);
		    				}
		    			});
		    		}
		    		else
		    		{			
						N.loadPatchAsync(mActivity, patch.getPatchFilepath(false), false, new ListenerUserTransactions() {
		    				@Override
		    				public void onSuccess(String msg) {
		    					mDialogMyTables.dismissDialog();
		    					Utils.Toast(mActivity, patch_item_final.getPatchString());
		    				}
		    				
		    				@Override
		    				public void onFailure(String msg) {
		    					Utils.Toast(mActivity, R.string.error);
		    				}
		    			});
		    		}
		    		
		    		// Highlight selected item
		    		if (mLastSelected != null)
		    			mLastSelected.setSelected(false);
		    		v.setSelected(true);
		    		mLastSelected = v;
		    	}
		    });
	
			ImageView iv = view_holder.mPatchScreenshot;		
			if (iv != null)
			{
		        File imgFile = patch_item.getArtworkFile();
		        String img_file_path = imgFile.getAbsolutePath();
		        Bitmap bmp = null;
		        
		        HashMap<String, BitmapWithFileTimestamp> bmp_cache = mDialogMyTables.mBitmapsBySourceFilepath;
		        
		        // Check if already loaded whether its contents are updated or not  
		        if (bmp_cache.containsKey(img_file_path))
		        {
		        	BitmapWithFileTimestamp bmpt = bmp_cache.get(img_file_path);
		        	
					// The cached bitmap is reused only when the file's modification time matches
					// the stored one; otherwise the decode below runs and its entry overwrites
					// this key.
					if (imgFile.lastModified() == bmpt.mLastModifiedTimestamp)
					{
						Log.d(TAG, "thumbnail: no change, go on with the cached version");
						bmp = bmp_cache.get(img_file_path).mBitmap;
					}
		        }
		        
		        if (bmp == null)
		        {
		        	Log.d(TAG, "thumbnail: loading bitmap [" + bmp_cache.size() + "]");
		            // A missing or undecodable file gives null, so nothing is cached and the next
		            // bind tries again.
		            bmp = BitmapFactory.decodeFile(img_file_path);
                    
                    if (bmp != null)
                    {
                        // Only the 64x64 copy is cached with the timestamp; bmp stays the full
                        // decode, which is what this bind displays.
                        Bitmap bmp_scaled = Bitmap.createScaledBitmap(bmp, 64, 64, true);
                        BitmapWithFileTimestamp bmpt = new BitmapWithFileTimestamp(bmp_scaled, imgFile.lastModified());
                        bmp_cache.put(img_file_path, bmpt);
                    }
               }
		        		        
		        // null too, so a recycled row shows no thumbnail of the patch it showed before
		        iv.setImageBitmap(bmp);
			}
	
			TextView tv_patch_title = view_holder.mPatchTitle;
			if (tv_patch_title != null)
				tv_patch_title.setText(patch_item.getPatchString());
			
			ImageView patch_list_item_performances = view_holder.mPatchScreenshotPerformanceOverlay;	   			
			// The overlay shows when the patch has at least one performance.
			if (patch_item.getPerformancesCount() > 0)
				patch_list_item_performances.setVisibility(View.VISIBLE);
			else
				patch_list_item_performances.setVisibility(View.GONE);
			
			TextView tv_patch_audio_recordings = view_holder.mPatchAudioRecordings;
			if (tv_patch_audio_recordings != null)
			{
				// With 3 recordings the text is the audio_recordings string plus ": 3"; at zero
				// the view is hidden.
				int num_recordings = patch_item.getAudioRecordings().size();
				String recs = Utils.getString(mActivity, R.string.audio_recordings) + ": " + num_recordings;
				tv_patch_audio_recordings.setText(recs);
				if (num_recordings == 0)
					tv_patch_audio_recordings.setVisibility(View.GONE);
				else
					tv_patch_audio_recordings.setVisibility(View.VISIBLE);
			}
			
			TextView tv_patch_estimated_size = view_holder.mPatchEstimatedSize;
			if (tv_patch_estimated_size != null)
			{
				long estimated_size = patch_item.getEstimateSize();
				// INVISIBLE keeps the view's space, so rows keep their layout when no estimate
				// exists.
				if (estimated_size == 0)
					tv_patch_estimated_size.setVisibility(View.INVISIBLE);
				else
				{
					tv_patch_estimated_size.setVisibility(View.VISIBLE);
					String size_string = UtilsMemory.formatSize(estimated_size);
					tv_patch_estimated_size.setText(size_string);
					
					int color;
					// The threshold is 20 * 1024 * 1024 = 20,971,520 bytes: smaller sizes get
					// darker_gray, and this size or more gets the fixed opaque ARGB colour.
					if (estimated_size < 20 * 1024 * 1024)
						color = mActivity.getResources().getColor(android.R.color.darker_gray);
					else
						color = 0xffffbf6f;
					
					tv_patch_estimated_size.setTextColor(color);					
				}
			}
			
			final Patch patch_final = patch_item;
			final ImageButton item_options_button = view_holder.mOptionsButton;
			// Set on every bind, so a recycled row's button acts on its current patch.
			item_options_button.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					OFActivity.showConfirmRemovePatchDialog(mActivity, patch_final, new ListenerOkCancel() {
						@Override
						public void onOkPressed() 
						{
							// refreshContents reruns the fetch task, which rebuilds the list only
							// if the folder observer saw a change.
							mDialogMyTables.refreshContents();
						}
						
						@Override
						public void onCancelPressed() 
						{
						}
					});
				}
            });
		}
			
		return cv;
	}
	
	/**
	 * Maps an item of R.array.table_options by position: 0 loads the patch with no listener, 1
	 * asks to confirm removal, and any other index does nothing.
	 */
	private void showOptionsDialog(final Patch patch)
	{
		String[] options = mActivity.getResources().getStringArray(R.array.table_options);
		
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity)
            .setTitle(patch.getPatchString())
            .setCancelable(true)
            .setItems(options,
                new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which) 
                    {
                    	final DialogInterface dialog_final = dialog;
                    	
                        switch(which)
                        {
                        case 0: // load
                        	N.loadPatchAsync(mActivity, patch.getPatchFilepath(false), false, null);
                        	dialog.dismiss();
                        	break;

                        case 1: // remove
                        	OFActivity.showConfirmRemovePatchDialog(mActivity, patch, new ListenerOkCancel() 
                                {
                                    @Override
                                    public void onOkPressed() 
                                    {
            							// The list is reloaded before the options dialog is
            							// closed.
            							mDialogMyTables.refreshContents();
                                        dialog_final.dismiss();
                                    }

                                    @Override
                                    public void onCancelPressed()
                                    {
                                        dialog_final.dismiss();
                                    }

                                });
                        	break;

                        default:
                        	break;
                        }                                                    
                    }
                })
            .setNegativeButton(android.R.string.cancel,
                new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {                      
                        dialog.dismiss();
                    }
                });
        
        builder.show();
	}
}
