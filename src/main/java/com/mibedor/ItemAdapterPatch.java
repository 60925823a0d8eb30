/*
 * Fills each list row with one patch's artwork, name, performance count and audio recording count,
 * and wires two touch handlers per row. Both handlers read the patch back from the row's tag
 * rather than from the position, so they act on the patch that row was last bound to. A row tap
 * loads the patch and moves the single selection highlight, held in mLastSelected, to that row.
 * The options button opens a load/remove dialog, and its remove path asks the owning
 * DialogMyTables to refresh once the removal is confirmed.
 */
package com.mibedor;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

import com.mibedor.jni.N;
import com.mibedor.jni.Patch;
import com.mibedor.listeners.ListenerOkCancel;

class ItemAdapterPatch extends ArrayAdapter<Patch> {
	/**
	 * This is the same array given to the superclass, and getView indexes it directly; a null
	 * entry returns the row as it is, possibly still showing a recycled patch.
	 */
	private Patch[] patch_items;
    private OFActivity mActivity;
    private DialogMyTables mDialogMyTables;
	public ItemAdapterPatch(OFActivity activity,
			DialogMyTables dmt,
			int textViewResourceId, Patch[] objects) {
		super(activity, textViewResourceId, objects);
		mDialogMyTables = dmt;
		this.patch_items = objects;	
		mActivity = activity;
	}
	
	/**
	 * This is the one row view that currently shows the highlight, shared by all rows. Because row
	 * views are recycled, it refers to a view, not to a patch.
	 */
	private View mLastSelected;
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            if (v == null) {
                LayoutInflater vi;
                vi = (LayoutInflater)
                		mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // The layout is inflated with a null parent, so its root layout params are not
                // resolved against the list.
                v = vi.inflate(R.layout.item_layout_patch, null);
            }
            
            final Patch patch_item = patch_items[position];
            if (patch_item != null) {
                // The patch is kept as the row's tag so the click handlers can read it back
            	// A recycled row stays selected only if it shows the same patch again
            	v.setSelected(v == mLastSelected && v.getTag() == patch_item);
            	v.setTag(patch_item);
            	
            	// Tapping the row loads the patch and marks the row as selected
                v.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						// The clicked view is the row itself, whose tag was set to this patch when
						// the row was bound.
						Patch patch = (Patch)v.getTag();
						Log.i("OF", "LOADVIEW item layout clicked for patch '"+patch.getPatchString()+"'");
						Toast toast = Toast.makeText(mActivity, patch.getPatchString(), Toast.LENGTH_SHORT);
						toast.setGravity(Gravity.TOP, 0, 0);
						toast.show();
						// This passes the relative path (false), not the path joined with the
						// sessions folder.
						N.loadPatchAsync(mActivity, patch.getPatchFilepath(false), false, null);
						
						// Only one row is highlighted at a time: the previous row is cleared
						// before the tapped row is marked and remembered.
						if(mLastSelected!=null){
							mLastSelected.setSelected(false);
						}
						v.setSelected(true);
						mLastSelected = v;
					}
				}); 		
            	
                // Screenshot
                ImageView iv = v.findViewById(R.id.patch_list_item_screenshot);
                if (iv != null){
                	// Loads the artwork file if it exists,
                	// otherwise uses the default image
                	File imgFile = patch_item.getArtworkFile();
                	if (imgFile.exists()){
                  	     Bitmap bmp = android.graphics.BitmapFactory.decodeFile(imgFile.getAbsolutePath());
                  	     iv.setImageBitmap(bmp);
                  	}
                	else {
                		 // decodeFile returns null if the default artwork cannot be read, and
                		 // setImageBitmap(null) then leaves the ImageView empty.
                		 Bitmap bmp = android.graphics.BitmapFactory.decodeFile(K.mibedor_filepath_default_artwork);
                         iv.setImageBitmap(bmp);
                	}
                }

                // Text for patch name
                TextView tv_patch_title = v.findViewById(R.id.patch_list_item_name);
                if (tv_patch_title != null) {
                	tv_patch_title.setText(patch_item.getPatchString());
                }
                
                // Text for patch performances
                TextView tv_patch_performances = v.findViewById(R.id.patch_list_item_performances);
                if (tv_patch_performances != null){
                	// For example, a patch with 3 performances shows the performance_plural label
                	// followed by ": 3" in the non-zero colour.
                	int num_performances = patch_item.getPerformancesCount();
                	
                	// final string "performances: [N]"
                	String perfs = Utils.getString(mActivity, R.string.performance_plural) + ": " + num_performances;
                	
                	tv_patch_performances.setText(perfs);
                	
                	// grey when there are no performances
                	if (num_performances == 0){
                		tv_patch_performances.setTextColor(0xFF9F9F9F);
                	} else {
                		tv_patch_performances.setTextColor(0xFF9FFF9F);
                	}
                }
                
                // Text for patch audio recordings
                
                TextView tv_patch_audio_recordings = v.findViewById(R.id.patch_list_item_audio_recordings);
                if (tv_patch_audio_recordings != null){
                	// Only the size of the returned list is used here.
                	int num_recordings = patch_item.getAudioRecordings().size();
                	
                	// final string "audio recordings: [N]"
                	String recs = Utils.getString(mActivity, R.string.audio_recordings) + ": " + num_recordings;
                	
                	tv_patch_audio_recordings.setText(recs);
                	
                	// grey when there are no recordings
                	if (num_recordings == 0){
                		tv_patch_audio_recordings.setTextColor(0xFF9F9F9F);
                	} else {
                		tv_patch_audio_recordings.setTextColor(0xFFFF9F9F);
                	}
                }

                // Option Buttons
                ImageButton item_options_button = v.findViewById(R.id.patch_list_item_options_button);
                // Unlike the text and image views above, the button is not null-checked, so the
                // row layout must contain it.
                item_options_button.setOnClickListener(new OnClickListener() {
					public void onClick(final View v){
						// This expects the button's direct parent to be the tagged row
						// LinearLayout. If the button is nested deeper, the tag read here is not
						// the patch.
						LinearLayout l = (LinearLayout) v.getParent();
						final Patch patch = (Patch)l.getTag();
						
						Log.i("OF", "LOADVIEW patch options button clicked for patch"+patch.getPatchString());
						
						showOptionsDialog(patch);
						
					}
				});
            	
            }                       
            
            return v;
    }
    
    /**
     * Options dialog for a single patch (load / remove)
     */
	private void showOptionsDialog(final Patch patch) {

		// The order of the table_options array matters: index 0 is handled as load and index 1 as
		// remove, and any further entries do nothing.
		String[] options = mActivity.getResources().getStringArray(R.array.table_options); 
		
		new AlertDialog.Builder(mActivity)
			.setTitle(patch.getPatchString())
				.setCancelable(true)
				.setItems(options, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
		
						// A final copy is kept so the confirm listener below can dismiss this
						// options dialog after the removal dialog closes.
						final DialogInterface dialog_final = dialog;
						switch (which) {
					
						case 0:
							// This is the same relative-path load as a row tap, followed by a
							// toast showing the patch string.
							N.loadPatchAsync(mActivity, patch.getPatchFilepath(false), false, null);
							dialog.dismiss();
							Utils.Toast(mActivity,patch.getPatchString());
							break;
						case 1: 
							
							// Delete Patch Dialog
							mActivity.showConfirmRemovePatchDialog(mActivity, patch, new ListenerOkCancel() {
								@Override
								public void onOkPressed() {
									// The list is refreshed before dismissing so it no longer
									// shows the removed patch; the removal itself is left to
									// showConfirmRemovePatchDialog.
									mDialogMyTables.refreshContents();
									dialog_final.dismiss();
								}
								@Override
								public void onCancelPressed() {
									dialog_final.dismiss();
								}
							});
							
							break;
						}
					}
				})
				.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				})
				.show();		
	}
	
}
