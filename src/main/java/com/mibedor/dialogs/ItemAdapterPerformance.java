/*
 * Binds an array of PatchPerformance entries to list rows for the parent performances dialog.
 * getView inflates or reuses a row, stores the entry as the row's tag, and fills in the title and
 * duration. Tapping a row closes the parent's dialogs and starts loading the performance through
 * N. The row's options button asks for confirmation, then removes the performance through N,
 * deletes its file and has the parent dialog rebuild the list. Click handlers read the entry back
 * from view tags, so a recycled row acts on whichever entry it was last bound to.
 */
package com.mibedor.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mibedor.K;
import com.mibedor.R;
import com.mibedor.jni.N;
import com.mibedor.jni.PatchPerformance;
import com.mibedor.listeners.ListenerYesNoCancel;
import com.mibedor.utils.Utils;

class ItemAdapterPerformance
	extends ArrayAdapter <PatchPerformance>
{
	/**
	 * Used as the context for inflating rows, showing dialogs and toasts, and as the argument
	 * passed to N.
	 */
	Activity mActivity;
	private DialogCurrentPatchPerformances mParentDialogCurrentPatchPerformances;
	/**
	 * The same array handed to super. getView indexes it directly by position, so every position
	 * the list asks for must be within its length.
	 */
	private PatchPerformance[] items;

	/// Constructor, use this in place of ArrayAdapter constructor
	public ItemAdapterPerformance(final Activity activity, final DialogCurrentPatchPerformances parent_dialog, final int textViewResourceId, final PatchPerformance[] objects) {
		// The resource id only goes to super. getView always inflates item_layout_performance
		// itself.
		super(activity, textViewResourceId, objects);
		mParentDialogCurrentPatchPerformances = parent_dialog;
		items = objects;
		mActivity = activity;
	}

	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
		View v = convertView;
		if (v == null) {
			final LayoutInflater vi =
				(LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.item_layout_performance, null);
		}
		
		final PatchPerformance performance_item = items[position];
		
		// A null entry returns the view as it is, either recycled or freshly inflated, without
		// setting a tag, listeners or text here.
		if (performance_item != null) {
			// Both click handlers read the entry from this tag, so it must be set on every bind to
			// match the current position.
			v.setTag(performance_item);
			v.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) {
					final PatchPerformance item = (PatchPerformance) v.getTag();
					// The parent's dialogs are closed first, then the asynchronous load and play
					// is started for the tapped entry.
					mParentDialogCurrentPatchPerformances.dismissAllDialogs();
					N.loadAndPlayPerformanceAsync(mActivity, item.performance_file_relative_path, item.performance_title);
				}
			});

			final TextView tv_name = v.findViewById(R.id.performance_name);
			if (tv_name != null) tv_name.setText(performance_item.performance_title);
			final TextView tv_dur = v.findViewById(R.id.performance_duration);
			if (tv_dur != null) {
				final String dur = performance_item.getDurationMMSS();
				// An empty duration string is treated as having no duration. The text is cleared
				// so a recycled row does not keep the previous entry's duration, and GONE hides
				// the view so it takes no space.
				if (dur.length() != 0) {
					tv_dur.setText(dur);
					tv_dur.setVisibility(View.VISIBLE);
				} else {
					tv_dur.setText(R.string.empty);
					tv_dur.setVisibility(View.GONE);
				}
			}
			
			/// Performance options button
			final ImageButton item_options_button = v.findViewById(R.id.load_performance_options_button);
			item_options_button.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(final View v) {
					// The button's direct parent must be the row root that carries the tag set
					// above. Otherwise the cast fails or no entry is found.
					final LinearLayout l = (LinearLayout)v.getParent();
					final PatchPerformance performance = (PatchPerformance)l.getTag();
					Log.i("OF", "LOADVIEW patch options button clicked for patch" + performance.performance_title);
					askDeletePerformance(performance);
				}
			});
		}
		
		return v;
	}
	
	/**
	 * Only Yes acts; No and cancel leave everything unchanged. On Yes, the performance is removed
	 * through N, a toast names it, its file is deleted, and finally the parent reloads the list so
	 * the row disappears.
	 */
	private void askDeletePerformance(final PatchPerformance performance) {
		Utils.YesNoCancelDialog(mActivity, "Delete performance?", "Really delete performance?", true, new ListenerYesNoCancel() {
			@Override
			public void onYesPressed(Context con) {
				N.removePerformance(performance.performance_file_relative_path);
				Utils.Toast(mActivity, Utils.getString(mActivity, R.string.performance) + ": " + Utils.getString(mActivity, R.string.delete) + "\n" + performance.performance_title);
				// The file path is the performances folder constant followed directly by the
				// relative path; no separator is added here.
				Utils.fileDelete(K.mibedor_folder_performances + performance.performance_file_relative_path, false);
				mParentDialogCurrentPatchPerformances.refreshPerformancesList(mActivity);
			}
			@Override
			public void onNoPressed(Context con) {
			}
			@Override
			public void onCancel(Context con) {
			}
		});
	}
	
	private void showOptionsDialog(final PatchPerformance performance) {
		final String[] options = {
			mActivity.getResources().getString(R.string.menu_load),
			mActivity.getResources().getString(R.string.delete)
		};
		AlertDialog.Builder build = new AlertDialog.Builder(mActivity);
		build
			.setTitle(R.string.performance)
			.setCancelable(true)
			.setItems(options, new DialogInterface.OnClickListener() {
				public void onClick(final DialogInterface dialog, final int which) {
					switch (which) {
					case 0: /// Load the performance in the current patch
						dialog.dismiss();
						mParentDialogCurrentPatchPerformances.dismissAllDialogs();
						N.loadAndPlayPerformanceAsync(mActivity, performance.performance_file_relative_path, performance.performance_title);
						break;
					case 1: /// Delete the performance
						Utils.YesNoCancelDialog(mActivity, "Delete performance?", "Really delete performance?", true, new ListenerYesNoCancel() {
							@Override
							public void onYesPressed(Context con) {
								N.removePerformance(performance.performance_file_relative_path);
								dialog.dismiss();
								Utils.Toast(mActivity, Utils.getString(mActivity, R.string.performance) + ": " + Utils.getString(mActivity, R.string.delete) + "\n" + performance.performance_title);
								Utils.fileDelete(K.mibedor_folder_performances + performance.performance_file_relative_path, false);
								mParentDialogCurrentPatchPerformances.refreshPerformancesList(mActivity);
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
			}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
				}
			}).show();
	}

}
