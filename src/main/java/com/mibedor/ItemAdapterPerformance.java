/*
 * Binds one PatchPerformance per list row, showing its title and its duration as minutes and
 * seconds, and wires a row tap and an options button. Both handlers read the performance back from
 * the row tag. Loading, from either the row or the options dialog, starts playback using the
 * performance's relative path and then closes every performance dialog through the parent
 * DialogCurrentPatchPerformances. Deleting asks for confirmation, removes the entry, deletes the
 * file under the performances folder and refreshes the parent's list.
 */
package com.mibedor;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import cc.openframeworks.OFAndroid;

import com.mibedor.jni.N;
import com.mibedor.jni.PatchPerformance;

class ItemAdapterPerformance extends ArrayAdapter<PatchPerformance> {
	/**
	 * getView indexes this by position; a null entry returns the view without rebinding it.
	 */
	private PatchPerformance[] items;
	OFActivity mActivity;
	private DialogCurrentPatchPerformances mParentDialogCurrentPatchPerformances;
	public ItemAdapterPerformance(OFActivity activity,DialogCurrentPatchPerformances parent_dialog, 
			int textViewResourceId, PatchPerformance[] objects) {
		super(activity, textViewResourceId, objects);
		mParentDialogCurrentPatchPerformances = parent_dialog;
		this.items = objects;	
		mActivity = activity;
	}
	
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
            View v = convertView;
            if (v == null) {
                LayoutInflater vi;
                vi = (LayoutInflater)
                		mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // The layout is inflated with a null parent, so its root layout params are not
                // resolved against the list.
                v = vi.inflate(R.layout.item_layout_performance, null);
            }
            
            final PatchPerformance performance_item = items[position];
            if (performance_item != null) {
                // The performance is kept as the row's tag so the click handlers can read it back
            	v.setTag(performance_item);
            	
            	// Tapping the row loads and plays the performance
                v.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						// The clicked view is the row itself, tagged with this performance when it
						// was bound.
						PatchPerformance item = (PatchPerformance)v.getTag();

						Log.i("OF", "LOADVIEW item layout clicked for performance '"+item.performance_title+"' ["+item.performance_file_relative_path+"]");
						
						// Loading Progress Box
					    int pb = OFAndroid.progressBox(Utils.getString(mActivity,R.string.loading));

						
						Utils.Toast(mActivity, item.performance_title);					
						N.loadAndPlayPerformanceAsync(mActivity, item.performance_file_relative_path, item.performance_title);
						OFAndroid.dismissProgressBox(pb);
						
						// finally, close all performance dialogs
						mParentDialogCurrentPatchPerformances.dismissAllDialogs();
					}
				}); 		
            	
                // Text for performance name
                TextView tv_name = v.findViewById(R.id.performance_name);
                if (tv_name != null) {
                	tv_name.setText(performance_item.performance_title);
                }
                
                // Duration as mm:ss, hidden when unknown
                TextView tv_dur = v.findViewById(R.id.performance_duration);
                if (tv_dur != null) {
                	String dur = performance_item.getDurationMMSS();
                	// getDurationMMSS returns an empty string when the value is under one second
                	// or cannot be parsed (for example "900" or "abc"). The view is then set to
                	// GONE rather than left as blank space.
                	if (dur.length()!=0) {
                		tv_dur.setText(dur);
                		tv_dur.setVisibility(TextView.VISIBLE);
                	} else {
                		tv_dur.setText(R.string.empty);
                		tv_dur.setVisibility(TextView.GONE);
                	}
                }
                

                // Option Buttons
                ImageButton item_options_button = v.findViewById(R.id.load_performance_options_button);
                // The button is not null-checked, so item_layout_performance must contain it.
                item_options_button.setOnClickListener(new OnClickListener() {
					public void onClick(final View v){
						// This expects the button's direct parent to be the tagged row
						// LinearLayout; if the button is nested deeper, the tag read here is not
						// the performance.
						LinearLayout l = (LinearLayout) v.getParent();
						final PatchPerformance performance = (PatchPerformance)l.getTag();
						
						Log.i("OF", "LOADVIEW patch options button clicked for patch"+performance.performance_title);
						
						showOptionsDialog(performance);						
					}
				});            	
            }                       
            
            return v;
    }    
    
    
   /*
    * Performance dialog options (load / delete)
    */
	private void showOptionsDialog(final PatchPerformance performance) {

		// Because the options are built here, index 0 is load and index 1 is delete, matching the
		// switch cases below.
		String[] options = {
				mActivity.getResources().getString(R.string.menu_load),
				mActivity.getResources().getString(R.string.delete),
		};
		
		
		new AlertDialog.Builder(mActivity)
			.setTitle(R.string.performance)
				.setCancelable(true)
				.setItems(options, new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, int which) {
		
						switch (which) {						
							case 0: 
								// load the performance
								N.loadAndPlayPerformanceAsync(mActivity, performance.performance_file_relative_path, performance.performance_title);
								dialog.dismiss();
								
								// finally, close all performance dialogs
								mParentDialogCurrentPatchPerformances.dismissAllDialogs();
								
								// information toast
								Utils.Toast(mActivity,Utils.getString(mActivity,R.string.performance)+":\n" + performance.performance_title);		
								
								break;
								
							case 1:
								// Only the yes branch acts; no and cancel leave everything
								// unchanged.
								Utils.YesNoCancelDialog(mActivity, "Delete performance?", "Really delete performance?", true, new ListenerYesNoCancel() {
									
									@Override
									public void onYesPressed(Context con) {
										// remove the entry and delete the file
										N.removePerformance(performance.performance_file_relative_path);								
										dialog.dismiss();
										Utils.Toast(mActivity,
												Utils.getString(mActivity,R.string.performance)+": "+Utils.getString(mActivity,R.string.delete)+"\n" + 
														performance.performance_title);	
										Utils.fileDelete(K.mibedor_folder_performances + performance.performance_file_relative_path,false);
										mParentDialogCurrentPatchPerformances.refreshPerformancesList();
									}
									
									@Override
									public void onNoPressed(Context con) {
									}
									
									@Override
									public void onCancel(Context con) {									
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
