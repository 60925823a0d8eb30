/*
 * Lists the current patch's performances in a dialog opened from a FragmentCurrentPatchProperties
 * parent. enableDialog must run first: it stores the parent, reads the performances from N and
 * binds an ItemAdapterPerformance that is handed this object. refreshPerformancesList refreshes
 * the parent's lists and then rebuilds this list, closing the dialog once no performances remain.
 * dismissAllDialogs closes both dialogs and clears the parent reference, after which
 * refreshPerformancesList does nothing.
 */
package com.mibedor.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.widget.ListView;

import com.mibedor.OFActivity;
import com.mibedor.R;
import com.mibedor.jni.N;
import com.mibedor.jni.PatchPerformance;

public class DialogCurrentPatchPerformances {

	private Dialog mDialogCurrentPatchPerformances;
	private ListView mPerformancesListView;
	private ItemAdapterPerformance mPerformanceItemsAdapter;

	private PatchPerformance[] mPatchPerformances;

	private FragmentCurrentPatchProperties mParentDialogTableProperties;

	public void enableDialog(OFActivity activity, FragmentCurrentPatchProperties parent_dialog) {
		mParentDialogTableProperties = parent_dialog;

		// The array is read once here and again on every refresh, so the adapter always reflects
		// N's state at the last read.
		mPatchPerformances = N.getCurrentPatchPerformances();

		mDialogCurrentPatchPerformances = new Dialog(activity);
		final Dialog d = mDialogCurrentPatchPerformances; // alias
		d.setContentView(R.layout.dialog_current_performances_list);
		d.setTitle(R.string.performances_list);
		d.setCancelable(true);

		d.show();
		d.getWindow().setWindowAnimations(R.style.DialogFade);


		mPerformancesListView = d.findViewById(R.id.current_performances_listview);

		mPerformanceItemsAdapter = new ItemAdapterPerformance(
				activity,
				this,
				R.layout.item_layout_performance,
				mPatchPerformances
				);
		mPerformancesListView.setAdapter(mPerformanceItemsAdapter);

	}

	/**
	 * Rebuilds rather than updates: a new adapter over a fresh array replaces the old one; e.g.
	 * deleting the last of one performance gives length 0 and the dialog closes instead.
	 */
	private void refreshDialog(Activity activity){

		mPatchPerformances = N.getCurrentPatchPerformances();
		if ( mPatchPerformances.length == 0 ){ // No more performances, so leave
			mDialogCurrentPatchPerformances.dismiss();
		} else { // Update the adapter
			// update the ORIGINAL listview because we are overwriting its adapter contents
			mPerformancesListView = mDialogCurrentPatchPerformances.findViewById(R.id.current_performances_listview);
			mPerformanceItemsAdapter = new ItemAdapterPerformance(
					activity,
					this,
					R.layout.item_layout_performance,
					mPatchPerformances
					);
			mPerformancesListView.setAdapter(mPerformanceItemsAdapter);
		}

	}

	/**
	 * Requires enableDialog to have run, since both fields are dereferenced; a second call would
	 * fail on the now-null parent.
	 */
	public void dismissAllDialogs() {

		mDialogCurrentPatchPerformances.dismiss(); 	// Us!
		mParentDialogTableProperties.dismissDialog (); 	// Our Parent!
		mParentDialogTableProperties = null; 		// Remove reference to avoid memory leaks

	}

	/**
	 * The null test on the parent is what stops refreshes after dismissAllDialogs.
	 */
	public void refreshPerformancesList(Activity activity) {
		// nothing to refresh once the dialogs were dismissed
		if (mParentDialogTableProperties != null) {
			// refresh parent dialog
			mParentDialogTableProperties.refreshCurrentPatchLists();
			// refresh this dialog
			refreshDialog(activity);
		}
	}

}
