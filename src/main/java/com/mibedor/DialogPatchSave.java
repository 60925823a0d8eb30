/*
 * Shows a cancelable save dialog with the patch title and the given user name filled into two text
 * fields, and reports OK or Cancel to the caller's ListenerOkCancel before dismissing. Nothing is
 * saved here; the listener decides what each choice does.
 */
package com.mibedor;

import android.app.Dialog;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.mibedor.jni.Patch;
import com.mibedor.listeners.ListenerOkCancel;

public class DialogPatchSave {

	/**
	 * Rebuilt on every enableDialog call, so each call shows a fresh dialog.
	 */
	private Dialog 							mDialogThis;
	private TextView 						patchName;
	private TextView 						authorName;
	private OFActivity 						mActivity;
	private Patch 							mPatch;

	//======================================================
	void enableDialog(OFActivity activity, Patch patch, String target_user_name, final ListenerOkCancel psaListener) {

		mActivity = activity;
		mPatch = patch;
		String table_author = target_user_name;
		String table_title = mPatch.getTitle(); 

		mActivity = activity;
		mDialogThis = new Dialog(mActivity);
		mDialogThis.setCancelable(true);
		mDialogThis.setTitle(R.string.save_as_message);
		mDialogThis.setContentView(R.layout.dialog_save_table);
		Log.i("OF","Enabling SaveView()");
		// The views can only be found after setContentView has installed the layout.
		patchName = mDialogThis.findViewById(R.id.save_table_name);
		authorName = mDialogThis.findViewById(R.id.save_user_name);

		
		patchName.setText(table_title);
		authorName.setText(table_author);
		
		Button buttonOk = mDialogThis.findViewById(R.id.save_view_button_ok);
		buttonOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// On both buttons the listener is called before dismiss; psaListener must be
				// non-null, since neither button checks it.
				psaListener.onOkPressed();
				mDialogThis.dismiss();
			}
		});
		Button buttonCancel = mDialogThis.findViewById(R.id.save_view_button_cancel);
		buttonCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				psaListener.onCancelPressed();
				mDialogThis.dismiss();
			}
		});
		
		mDialogThis.show();
	}
}
