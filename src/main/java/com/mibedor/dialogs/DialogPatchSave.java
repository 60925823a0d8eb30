/*
 * Shows a save-as dialog with the patch's title and a given user name filled into two text views.
 * The OK and cancel buttons each call the matching method of the supplied listener and then
 * dismiss the dialog. Neither callback receives the text in the views; that text stays reachable
 * only through the patchName and authorName fields.
 */
package com.mibedor.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.mibedor.R;
import com.mibedor.jni.Patch;
import com.mibedor.listeners.ListenerOkCancel;

public class DialogPatchSave
{
  private Patch mPatch = null;
  private Dialog mDialogThis = null;

  private TextView patchName = null;
  private TextView authorName = null;

  void enableDialog(Context context, Patch patch, String target_user_name, final ListenerOkCancel loc)
  {
    mPatch = patch;

    final String table_author = target_user_name;
    String table_title  = mPatch.getTitle();

    mDialogThis = new Dialog(context);
    // Backing out with the back key dismisses the dialog without calling loc, because only the two
    // buttons reach the listener.
    mDialogThis.setCancelable(true);
    mDialogThis.setTitle(R.string.save_as_message);
    mDialogThis.setContentView( R.layout.dialog_save_table);

    patchName = mDialogThis.findViewById(R.id.save_table_name);
    authorName = mDialogThis.findViewById(R.id.save_user_name);

    patchName.setText(table_title);
    authorName.setText(table_author);

    Button button_save = mDialogThis.findViewById(R.id.save_view_button_ok);
    button_save.setOnClickListener
        (
            new View.OnClickListener()
            {
              public void onClick(View v)
              {
                // The listener runs before dismiss, so the dialog is still showing while it works.
                loc.onOkPressed();
                mDialogThis.dismiss();
              }
            }
        );

    Button button_cancel = mDialogThis.findViewById(R.id.save_view_button_cancel);
    button_cancel.setOnClickListener
        (
            new View.OnClickListener()
            {
              public void onClick(View v)
              {
                loc.onCancelPressed();
                mDialogThis.dismiss();
              }
            }
        );
    mDialogThis.show();
  }
}
