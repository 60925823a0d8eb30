/*
 * Opens a translucent, cancelable dialog listing the patches returned by N.getPatches through an
 * ItemAdapterPatch, with one button that calls N.loadDefaultEmptyTable and a Back button that
 * dismisses it. enableDialog builds and shows the dialog and then fills the list, so
 * refreshContents needs enableDialog to have run first.
 */
package com.mibedor;

import android.app.Dialog;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import cc.openframeworks.OFAndroid;

import com.mibedor.jni.N;
import com.mibedor.jni.Patch;

//=========================================================================================================
public class DialogMyTables {

	OFActivity 						mActivity;
	/**
	 * Created anew on each enableDialog call; refreshContents looks up the list view inside it.
	 */
	Dialog 							mDialogMyTables;	// The My Tables dialog

	//==========================================================================
	public void enableDialog(OFActivity activity) {

		mActivity = activity;
		mDialogMyTables = new Dialog(mActivity,android.R.style.Theme_Translucent);
		mDialogMyTables.setContentView(R.layout.dialog_my_tables);
		mDialogMyTables.setTitle(R.string.tables);
		// The fade style is set before show, and applied again afterwards, so the dialog fades in
		// and closing it fades out.
		mDialogMyTables.getWindow().getAttributes().windowAnimations = R.style.DialogFade;
		mDialogMyTables.setCancelable(true);

		final Button button_load_default_empty_table  = mDialogMyTables.findViewById(R.id.dialog_my_tables_button_load_default_empty_table);
		button_load_default_empty_table.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v){ N.loadDefaultEmptyTable(); }
		});

		final Button button_back  = mDialogMyTables.findViewById(R.id.dialog_my_tables_button_back);
		button_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v){ mDialogMyTables.dismiss(); }
		});

		K.dialogSetDefaults(mDialogMyTables, true);
		mDialogMyTables.show();
		mDialogMyTables.getWindow().setWindowAnimations(R.style.DialogFade);
		refreshContents();		
	}

	//===============================
	public void refreshContents() {
		// Scan and get Patches
		int pb = OFAndroid.progressBox(Utils.getString(mActivity, R.string.loading));
		// Runs between the progress box opened above and its dismissal by the same handle; the
		// adapter is also given this object along with the patch array.
		Patch[] patches = N.getPatches();
		ListView patchListView = mDialogMyTables.findViewById(R.id.load_view);
		patchListView.setAdapter(new ItemAdapterPatch(mActivity, this, R.layout.item_layout_patch, patches));
		OFAndroid.dismissProgressBox(pb);
	}
}
