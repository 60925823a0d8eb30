/*
 * Lets the user share the current patch through a dialog that shows its artwork, title and author
 * and lets the user edit tags and comment. enableDialog builds the dialog and calls setupDialog,
 * which reads the patch from N.getCurrentPatch and wires the controls. The share button is enabled
 * only once the login check reports success. Pressing it exports the patch and checks the exported
 * file and artwork. It then refreshes the login session and calls tryUploadTable. Every outcome
 * dismisses the progress box, and the exported file is deleted after any upload attempt.
 */
package com.mibedor;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cc.openframeworks.OFAndroid;

import java.io.File;

import com.mibedor.jni.N;
import com.mibedor.jni.Patch;
import com.mibedor.listeners.ListenerUserTransactions;
import com.mibedor.utils.UtilsMemory;

public class DialogCurrentPatchShare
{

	private static final String	TAG	= "OF";
	private Dialog				mDialogTableShare;
	private Patch				mPatch;
	private OFActivity			mActivity;
	private MibedorUserTransactionsManager mUserTransactionsManager;
	private Button mButtonShareTable;
	
	// Dialog objects	
	EditText		mPatchTagsEditText;
	EditText		mPatchCommentEditText;

	public void enableDialog(OFActivity activity, DialogInterface.OnDismissListener odl)
	{
		mActivity = activity;
		mUserTransactionsManager = activity.mUserTransactionsManager;
		mDialogTableShare = new Dialog(mActivity);
		mDialogTableShare.setContentView(R.layout.dialog_table_share);
		mDialogTableShare.setCancelable(true);
		mDialogTableShare.setTitle(R.string.share_table);
		K.dialogSetDefaults(mDialogTableShare, false);
		setupDialog(mDialogTableShare);
		// The caller's listener runs whenever this dialog closes, whether by cancel, back press or
		// after a successful share.
		if(odl != null)
			mDialogTableShare.setOnDismissListener(odl);
		mDialogTableShare.show();
		mDialogTableShare.getWindow().setWindowAnimations(R.style.DialogFade);
	}

	/**
	 * Runs before show(); it loads the patch that every click handler below reads and sets the
	 * starting state of each control.
	 */
	private void setupDialog(Dialog d)
	{
		mPatch = N.getCurrentPatch();

		mPatchTagsEditText = mDialogTableShare.findViewById(R.id.table_share_tags_edit_text);
		mPatchCommentEditText = mDialogTableShare.findViewById(R.id.table_share_comment_edit_text);
		mPatchTagsEditText.setText(mPatch.tags);
		mPatchCommentEditText.setText(mPatch.description);

		ImageView screenshot = d.findViewById(R.id.table_share_screenshot);
		File imgFile = mPatch.getArtworkFile();
		// Without an artwork file the image view keeps whatever its layout gives it.
		if (imgFile.exists())
		{
			Bitmap bmp = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
			screenshot.setImageBitmap(bmp);
		}

		TextView author = d.findViewById(R.id.table_share_author_text);
		author.setText(mPatch.getAuthor());
		TextView title = d.findViewById(R.id.table_share_table_title_text_view);
		title.setText(mPatch.getTitle());

		ImageView tags_cancel_button = d.findViewById(R.id.table_share_tags_edit_text_cancel);
		tags_cancel_button.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				mPatchTagsEditText.setText("");
			}
		});
		
		ImageView comments_cancel_button = d.findViewById(R.id.table_share_comment_text_cancel);
		comments_cancel_button.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				mPatchCommentEditText.setText("");
			}
		});
		
		// automatically sanitize user input tags when focus changes
		mPatchTagsEditText.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
			// Fires both when the field gains focus and when it loses it, replacing the text with
			// the sanitized tags each time.
			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				String tags_string = mPatchTagsEditText.getText().toString();
				mPatchTagsEditText.setText(Utils.sanitizeTagsString(tags_string, true));
			}
		});

		Button button_cancel = d.findViewById(R.id.table_share_button_cancel);
		button_cancel.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				mDialogTableShare.dismiss();
			}
		});
		
		// The enabled state comes from the asynchronous login check below, so until that check
		// answers the button keeps its layout default.
		mButtonShareTable = d.findViewById(R.id.table_share_button_share);
		// update the enabled/disabled state of the button
		MibedorUserTransactionsManager.isLoggedIn(mActivity, new ListenerUserTransactions()
		{
			@Override
			public void onSuccess(String msg) { mButtonShareTable.setEnabled(true); }
			@Override
			public void onFailure(String msg) { mButtonShareTable.setEnabled(false);	}
		});
		
		mButtonShareTable.setOnClickListener(new View.OnClickListener()
		{		
			/**
			 * Exports the current patch and uploads it to the server.
			 * 
			 * @param v
			 */
			@Override
			public void onClick(View v)
			{
				String tags_string = mPatchTagsEditText.getText().toString();
				String comment_string = mPatchCommentEditText.getText().toString();
				String msg = "Exporting '"+mPatch.getPatchString()+"'\n["+mPatch.getPatchFilepath(true)+ "]\ninto folder:\n"+mPatch.getExportRtpFilePath(true);
				Log.i(TAG, msg);
				Utils.Toast(mActivity,"Exporting...");
						
				// show the progressBox
				final int pb = OFAndroid.progressBox("Uploading '"+mPatch.getTitle()+"'");

				// The progress box is already showing at this point; every branch below ends by
				// dismissing it.
				UserData user_data = mActivity.getMibedorUserData();
				// With an empty user name nothing is exported and only the progress box is closed.
				if(user_data.mUserName.length() > 0)
				{
					// The author is overwritten with the user's name before export, so the shared
					// patch carries the uploader's name.
					mPatch.setAuthor(user_data.mUserName);
					// generate the artwork file if it is missing
					File current_artwork_file = new File(mPatch.getArtworkExpectedFilePath(true));
					// Artwork is generated from the patch icon only when no file exists at the
					// expected path.
					if(current_artwork_file.exists() == false)
						mPatch.GenerateAndSetArtworkFile(mPatch.getIconFile());
					
					mPatch.exportAsync(mActivity, tags_string, comment_string, mActivity.getMibedorCommunityUserName());
					final File exported_rtp_file = mPatch.getExportRtpFile();
					final File artwork_file = mPatch.getArtworkFile();
					
					// All three checks run before anything is acted on, so each problem logs its
					// own message and a single error dialog follows.
					boolean is_all_ok = true;
					
					if(exported_rtp_file == null || exported_rtp_file.exists() == false)
					{
						Log.d(TAG, "Exported RTP file is null");
						is_all_ok = false;
					}
					if(artwork_file == null || artwork_file.exists() == false)
					{
						Log.d(TAG, "RTP Artwork file not found");
						is_all_ok = false;
					}
					// exported table must not exceed 20 MB
					if(exported_rtp_file != null && exported_rtp_file.length() > 20971520L)
					{
						// The limit is 20 × 1024 × 1024 = 20971520 bytes; a 21000000-byte export
						// fails here, and the toast reports both sizes.
						is_all_ok = false;
						Utils.Toast(mActivity, "Error: exported table cannot exceed "+
								UtilsMemory.formatSize(20971520L)+"\n" +
								"currently exported table occupies "+UtilsMemory.formatSize(exported_rtp_file.length()));
					}
					if(is_all_ok == false)
					{
						Utils.WarningDialog(mActivity, R.string.error, R.string.error, null);
						OFAndroid.dismissProgressBox(pb);
					}
					else
					// push the patch to server transaction and do the upload
					{
						// must be logged in
						MibedorUserTransactionsManager.tryRefreshLoginSession(mActivity, OFActivity.getMibedorUserData(), new ListenerUserTransactions()
						{
							// Runs only after the session refresh succeeds; the upload is handed
							// the progress box looked up from pb.
							@Override
							public void onSuccess(String msg)
							{
								final int number_of_performances = mPatch.getPerformancesCount();
								mUserTransactionsManager.tryUploadTable(
										OFAndroid.getProgressBox(pb),
										mPatch.getTitle(), 
										exported_rtp_file.getAbsolutePath(), 
										exported_rtp_file.length(),
										artwork_file.getAbsolutePath(), 
										"",
										comment_string, 
										tags_string,
										number_of_performances,
										new ListenerUserTransactions()
										{
											@Override
											public void onSuccess(String msg)
											{
												OFAndroid.dismissProgressBox(pb);
												Utils.WarningDialog(mActivity,
														Utils.getString(mActivity, R.string.share),
														mPatch.getPatchString()+"\n" + Utils.getString(mActivity, R.string.table_sharing_ok),
														new ListenerDialogDismissed()
														{ 
															// The share dialog closes only after the user
															// dismisses the success message.
															@Override
															public void onDialogFinished(){ mDialogTableShare.dismiss(); } });
												// The exported file is deleted after the upload
												// whether it succeeded or failed, while the artwork
												// file is kept.
												Utils.fileDelete(exported_rtp_file.getAbsolutePath(), false);
											}
											// in case of failure of uploading the exported table to server
											@Override
											public void onFailure(String msg)
											{
												OFAndroid.dismissProgressBox(pb);
												Utils.WarningDialog(mActivity,
														Utils.getString(mActivity, R.string.upload_error),
														mPatch.getPatchString()+"\n" + Utils.getString(mActivity, R.string.upload_error_blabla),
														null);
												Utils.fileDelete(exported_rtp_file.getAbsolutePath(), false);
											}
										});
							}
							@Override
							public void onFailure(String msg)
							{ 
								// When the session refresh fails nothing is uploaded, and the
								// exported file stays on disk.
								OFAndroid.dismissProgressBox(pb);
								Utils.WarningDialog(mActivity, R.string.error, R.string.login_error, null);
							}
						});

					}
				}
				else
					OFAndroid.dismissProgressBox(pb);
			}
		});

	}

}
