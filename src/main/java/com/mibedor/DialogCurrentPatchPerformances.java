/*
 * Lists the current patch's performances in a dialog opened from a DialogCurrentPatchProperties
 * dialog. enableDialog must run first: it stores the activity and the parent dialog, then fetches
 * the array from N.getCurrentPatchPerformances. It binds that array to an ItemAdapterPerformance
 * that is handed this object. refreshPerformancesList refreshes the parent and then rebuilds the
 * list, and dismissAllDialogs closes both dialogs.
 */
package com.mibedor;

import android.app.Dialog;
import android.widget.ListView;

import com.mibedor.jni.N;
import com.mibedor.jni.PatchPerformance;

public class DialogCurrentPatchPerformances
{
	
	OFActivity		mActivity;
	private Dialog	mDialogCurrentPatchPerformances;
	private DialogCurrentPatchProperties mParentDialogTableProperties;
	private ItemAdapterPerformance mPerformanceItemsAdapter;
	private ListView mPerformancesListView;
	private PatchPerformance[] mPatchPerformances;
	
	private void refreshDialog()
	{
		mPerformancesListView = mDialogCurrentPatchPerformances.findViewById(R.id.current_performances_listview);
	    // Fetches the array again and builds a new adapter instead of updating the old one, so the
	    // list shows the patch as it is now.
	    mPatchPerformances = N.getCurrentPatchPerformances();
	    mPerformanceItemsAdapter = new ItemAdapterPerformance(mActivity, this, R.layout.item_layout_performance, mPatchPerformances);
	    mPerformancesListView.setAdapter(mPerformanceItemsAdapter);
	}
	
	public void enableDialog(OFActivity activity, DialogCurrentPatchProperties parent_dialog)
	{
		mActivity = activity;
		mParentDialogTableProperties = parent_dialog;
	    mPatchPerformances = N.getCurrentPatchPerformances();
	    mDialogCurrentPatchPerformances = new Dialog(mActivity);
	    Dialog d = mDialogCurrentPatchPerformances;
	    d.setContentView(R.layout.dialog_current_performances_list);
	    d.setTitle(R.string.performances_list);
	    // The fade style is set before show() for opening, then applied again after show() for
	    // closing.
	    d.getWindow().getAttributes().windowAnimations = R.style.DialogFade;
	    d.setCancelable(true);
	    K.dialogSetDefaults(d, false);
	    d.show();
	    d.getWindow().setWindowAnimations(R.style.DialogFade);

	    mPerformancesListView = d.findViewById(R.id.current_performances_listview);
	    mPerformanceItemsAdapter = new ItemAdapterPerformance(mActivity, this, R.layout.item_layout_performance, mPatchPerformances);
	    mPerformancesListView.setAdapter(mPerformanceItemsAdapter);
	}
	
    public void dismissAllDialogs()
    {
    	mDialogCurrentPatchPerformances.dismiss();
    	mParentDialogTableProperties.mDialogPatchProperties.dismiss();
    	// Clearing the parent makes any later refreshPerformancesList call return early instead of
    	// touching dialogs that are already closed.
    	mParentDialogTableProperties = null;
    }
    
	public void refreshPerformancesList()
	{
		// The parent is null before enableDialog and after dismissAllDialogs, and in both cases
		// nothing is refreshed.
		if(mParentDialogTableProperties == null) return;
		mParentDialogTableProperties.refreshCurrentPatchDialog();
		refreshDialog();
	}
	    
}
