/*
 * Shows a dialog for sharing the current patch, prefilled with its tags, comment, artwork, author
 * and title. The share button checks connectivity and the stored user name, sets the author,
 * generates artwork if missing, then exports asynchronously. The export callback checks that the
 * exported file and artwork exist and that the file is at most 20971520 bytes, refreshes the login
 * session and uploads through the transactions manager. A progress box opened on share is
 * dismissed on every path that ends the attempt.
 */
package com.mibedor.dialogs;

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

import com.mibedor.OFActivity;
import com.mibedor.R;
import com.mibedor.MibedorUserTransactionsManager;
import com.mibedor.UserData;
import com.mibedor.jni.N;
import com.mibedor.jni.Patch;
import com.mibedor.listeners.ListenerDialogDismissed;
import com.mibedor.listeners.ListenerUserTransactions;
import com.mibedor.utils.Utils;
import com.mibedor.utils.UtilsMemory;

import java.io.File;

public class DialogCurrentPatchShare {

	private static final String TAG = "OF";
	private Dialog mDialogTableShare;
	private OFActivity mActivity;
	private Patch mPatch;
	private MibedorUserTransactionsManager mUserTransactionsManager;
	private Button mButtonShareTable;
	
	EditText mPatchTagsEditText;
	EditText mPatchCommentEditText;
	


	/**
	 * The dismiss callback may be null; the activity and its transactions manager are kept in
	 * fields for the click and upload listeners.
	 */
	public void enableDialog(OFActivity activity, DialogInterface.OnDismissListener onDismissCallback) {

		mActivity = activity;

		mUserTransactionsManager = activity.mUserTransactionsManager;

		mDialogTableShare = new Dialog(mActivity, R.style.MibedorDialog);
		mDialogTableShare.setContentView(R.layout.dialog_table_share);
		mDialogTableShare.setCancelable(true);
		mDialogTableShare.setTitle(R.string.share_table);

		// setupDialog reads views through the mDialogTableShare field, so the field must be
		// assigned before this call.
		setupDialog( mDialogTableShare );

		// notify the caller when this dialog is dismissed
		if( onDismissCallback!=null  ){
			mDialogTableShare.setOnDismissListener(onDismissCallback);
		}

		mDialogTableShare.show();
		mDialogTableShare.getWindow().setWindowAnimations(R.style.DialogFade);


	}



	private void setupDialog(final Dialog d) {

		// The patch is captured once at setup; the share click exports and uploads this same
		// object even if the current patch changes later.
		mPatch = N.getCurrentPatch();

		mPatchTagsEditText = mDialogTableShare.findViewById(R.id.table_share_tags_edit_text);
		mPatchCommentEditText = mDialogTableShare.findViewById(R.id.table_share_comment_edit_text);

		mPatchTagsEditText.setText(mPatch.tags);
		mPatchCommentEditText.setText(mPatch.description);


		// ------------------------------------------
		// fill patch info
		// ------------------------------------------
		// screenshot
		ImageView screenshot = d.findViewById(R.id.table_share_screenshot);
		File imgFile = mPatch.getArtworkFile();
		// When no artwork file exists the ImageView keeps whatever the layout gives it.
		if(imgFile.exists()){
			Bitmap bmp = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
			screenshot.setImageBitmap(bmp);
		}
		// ------------------------------------------

		// author
		((TextView)d.findViewById(R.id.table_share_author_text)).setText(mPatch.getAuthor());
		// title
		((TextView)d.findViewById(R.id.table_share_table_title_text_view)).setText(mPatch.getTitle());

		// ------------------------------------------


		ImageView buttonCancelText = d.findViewById(R.id.table_share_tags_edit_text_cancel);
		buttonCancelText.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mPatchTagsEditText.setText("");
			}
		});
		buttonCancelText = d.findViewById(R.id.table_share_comment_text_cancel);
		buttonCancelText.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mPatchCommentEditText.setText("");
			}
		});


		// ------------------------------------------
		// Fix input text
		// ------------------------------------------
		mPatchTagsEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {  
			// Runs on both gaining and losing focus, each time replacing the tags text with its
			// sanitized form.
			public void onFocusChange(View v, boolean hasFocus) { 
				String tags_string = mPatchTagsEditText.getText().toString();
				mPatchTagsEditText.setText( Utils.sanitizeTagsString( tags_string, true ) );
			}
		});



		// ------------------------------------------
		// Cancel button
		// ------------------------------------------
		final Button buttonCancel = d.findViewById(R.id.table_share_button_cancel);
		buttonCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mDialogTableShare.dismiss();

			}
		});

		// ------------------------------------------
		// Share button
		// ------------------------------------------

		mButtonShareTable = d.findViewById(R.id.table_share_button_share);


		// We check if we are logged in. If so, we enable the button,
		// if not we disable it.

		MibedorUserTransactionsManager.isLoggedIn( mActivity, new ListenerUserTransactions(){
			public void onSuccess(String msg) {
				// The enabled state set by isLoggedIn's callbacks is what keeps clicks from
				// reaching the share listener when not logged in.
				mButtonShareTable.setEnabled(true);
			}
			public void onFailure(String msg) { 
				mButtonShareTable.setEnabled(false); 
			}
		} );


		mButtonShareTable.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				// Offline, the user is only asked to set up connectivity; no progress box is
				// opened on this path.
				if(!OFAndroid.isOnline()){
					Utils.askConnectivitySetup( mActivity );
				}else{

					// Read at click time and made final so the export and upload callbacks send
					// exactly what was in the fields then.
					final String tags_string    = mPatchTagsEditText.getText().toString();
					final String comment_string = mPatchCommentEditText.getText().toString();

					// ---------------------------
					// Share 
					// set -> serialize and export -> zip the new rtp
					// ---------------------------

					String msg;
					// The message is only logged, listing the patch, its full file path and the
					// full export path.
					msg = 
							"Exporting '"          + 
									mPatch.getPatchString() + "'\n" +
									"["       +
									mPatch.getPatchFilepath(true) +    // true -> full path
									"]\ninto folder:\n" +
									mPatch.getExportRtpFilePath(true);  // true -> full path

					Log.i(TAG,msg);


					Utils.Toast( mActivity, "Exporting..." );

					// pb identifies the progress box; later steps close it with
					// dismissProgressBox(pb) or hand OFAndroid.getProgressBox(pb) to the upload.
					final int pb = OFAndroid.progressBox( "Uploading '" + mPatch.getTitle() + "'" );


					final UserData user_data = OFActivity.getMibedorUserData();    // from our custom object UserData
					// nothing to upload without a user name
					if (user_data.mUserName.length() <= 0) {
						// With an empty user name the box is closed and nothing is exported or
						// reported to the user.
						OFAndroid.dismissProgressBox(pb);
					
					}
					else{

						// Update author information using stored user data	
						mPatch.setAuthor( user_data.mUserName );

						// --------------------------------------> EXPORT

						// ----------------------------
						// Save the ICON if the ARTWORK does not exist yet
						// ----------------------------

						File current_artwork_file = new File (  mPatch.getArtworkExpectedFilePath( true ) );   // true -> full path
						// Generating artwork from the icon before export lets the later
						// artwork-file check pass for patches that had none.
						if (! current_artwork_file.exists() ){
							// Get current icon, generate an artwork and set it to the current patch
							mPatch.GenerateAndSetArtworkFile ( mPatch.getIconFile() );
						}
						
						// The files are checked and uploaded once the export has written them.
						mPatch.exportAsync(mActivity, tags_string, comment_string,  OFActivity.getMibedorCommunityUserName(), new Runnable() { public void run() { // Start local export to a new rtp1 file


						// ------------------------------------------
						// Sanity check for export then upload
						// ------------------------------------------
						// get exported file to check if it is available and has the right size
						final File exported_rtp_file = mPatch.getExportRtpFile(); // -> java file object
						final File artwork_file      = mPatch.getArtworkFile();

						// check properly and report
						boolean is_all_ok = true;
						// Each check clears is_all_ok independently, so every failing condition is
						// logged before the single decision below.
						if (! ( (exported_rtp_file!= null) && exported_rtp_file.exists() ) ){
							Log.d(TAG, "Exported RTP file is null");
							is_all_ok = false;
						}

						if (! ( (artwork_file!= null) && artwork_file.exists() ) ){
							Log.d(TAG, "RTP Artwork file not found");
							is_all_ok = false;
						}

						// SIZE CHECK HERE
						if (exported_rtp_file != null && exported_rtp_file.length()>20971520L){
							// Reached when the export exceeds 20971520 bytes (20 × 1024 × 1024); a
							// 25,000,000-byte file fails, while one of exactly 20971520 passes
							// because the test is strictly greater.
							is_all_ok = false;
							Utils.Toast( mActivity, "Error: exported table cannot exceed "+ UtilsMemory.formatSize(20971520L)+
									"\ncurrently exported table occupies "+UtilsMemory.formatSize(exported_rtp_file.length()) );
						}

						// Any failed check shows a generic error dialog and closes the box; the
						// exported file is not deleted on this path.
						if(!is_all_ok){
							Utils.WarningDialog( mActivity, R.string.error, R.string.error, null );
							OFAndroid.dismissProgressBox(pb);
						}else{
							// ------------------------------------------
							// EVERYTHING GOES WELL => UPLOAD
							// ------------------------------------------
							// Upload!!!


							MibedorUserTransactionsManager.tryRefreshLoginSession( mActivity, user_data, new ListenerUserTransactions(){

								// A failed session refresh closes the box and reports a login
								// error; no upload is attempted.
								public void onFailure(String msg) {
									OFAndroid.dismissProgressBox(pb);
									Utils.WarningDialog( mActivity, R.string.error, R.string.login_error, null );

								}
								public void onSuccess(String msg) {

									// The size is taken from the file on disk at upload time,
									// after the existence and size checks above.
									int number_of_performances =  mPatch.getPerformancesCount();
									long size_in_bytes = exported_rtp_file.length();
									Log.d("qq","rtz path = '" + exported_rtp_file.getAbsolutePath() + "' size in Bytes = " + size_in_bytes );
									mUserTransactionsManager.tryUploadTable( 
											OFAndroid.getProgressBox(pb), 
											mPatch.getTitle (),                         // title
											exported_rtp_file.getAbsolutePath(),        // filepath
											size_in_bytes,
											artwork_file.getAbsolutePath(),              // previews_filepath
											"",
											comment_string, 
											tags_string,     
											number_of_performances,
											new ListenerUserTransactions(){
												public void onSuccess(String msg) {

													// The share dialog closes only when the user
													// dismisses the confirmation dialog, through
													// onDialogFinished.
													OFAndroid.dismissProgressBox(pb);
													Utils.WarningDialog( mActivity, 
															Utils.getString( mActivity, R.string.share ), 
															mPatch.getPatchString() + "\n" + Utils.getString( mActivity, R.string.table_sharing_ok ),
															new ListenerDialogDismissed(){
														public void onDialogFinished() {
															mDialogTableShare.dismiss(); 
														} 
													});

													// remove export rtp file because now it is uploaded
													Utils.fileDelete( exported_rtp_file.getAbsolutePath(), false );      
												}
												public void onFailure(String msg)
												{
													// The server message is appended to the localized
													// upload error; the exported file is deleted here
													// too, as on success.
													OFAndroid.dismissProgressBox(pb);
													Utils.WarningDialog( mActivity, Utils.getString( mActivity, R.string.upload_error ), mPatch.getPatchString() + "\n" + Utils.getString( mActivity, R.string.upload_error_blabla ) + "\n" + msg, null );
													Utils.fileDelete( exported_rtp_file.getAbsolutePath(), false );  
												}
											}
											);
								}
							});



						}
						}});
					}


				}// isOnline

			}
		});


	}// setupDialog



}
