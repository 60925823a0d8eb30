/*
 * Lets the user upload a recording to SoundCloud with a title, tags and the patch artwork.
 * enableDialog stores the sound file path and patch, builds the dialog and calls setupDialog,
 * which fills the fields from the patch and enables Share only if MibedorSoundcloud reports a
 * login. Share checks the title, opens an OFAndroid progress box, makes sure an artwork file
 * exists and calls shareRecordingSoundCloud. That method starts the upload, lets the progress box
 * cancel it, and on success pairs the track with the patch title and shows the track URL. An
 * optional dismiss listener runs when this dialog closes.
 */
package com.mibedor;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cc.openframeworks.OFAndroid;

import java.io.File;

import com.mibedor.jni.Patch;
import com.mibedor.listeners.ListenerUserTransactions;

public class DialogShareOnSoundcloud {

	private static final String TAG = "OF";
    private Dialog  mDialogTableShareSC;
    private Button	mButtonShareTableSC;
	
	private OFActivity mActivity;
	private Patch mPatch;
	/**
	 * Full path of the file uploaded on Share; replaced on each enableDialog call.
	 */
	private String mCurrentSoundfileFullPath = "";
	
	/**
	 * Assigned in setupDialog and read later by the clear buttons, the focus handler and the Share
	 * handler.
	 */
	EditText mTrackTitleEditText;
	EditText mTrackTagsEditText;
	
	
	public void enableDialog(OFActivity activity, String soundfile, Patch related_patch, DialogInterface.OnDismissListener odl){


		mActivity = activity;
		mPatch = related_patch;
		mCurrentSoundfileFullPath = soundfile;
		
		
		mDialogTableShareSC = new Dialog(mActivity);
		mDialogTableShareSC.setContentView(R.layout.dialog_share_recording_on_soundcloud);
		mDialogTableShareSC.setCancelable(true);
		mDialogTableShareSC.setTitle(R.string.share_on_soundcloud);

		K.dialogSetDefaults(mDialogTableShareSC, false );


		// setupDialog reads mDialogTableShareSC and mPatch, so both must be assigned before this
		// call.
		setupDialog(mDialogTableShareSC);


		if(odl != null) {

			mDialogTableShareSC.setOnDismissListener(odl);

		}
		mDialogTableShareSC.show();
		mDialogTableShareSC.getWindow().setWindowAnimations(R.style.DialogFade);
		
	}


	private void setupDialog(final Dialog d) {


		// Looked up through the field rather than the parameter d; when called from enableDialog
		// both refer to the same dialog.
		mTrackTitleEditText = mDialogTableShareSC.findViewById(R.id.table_share_soundcloud_title_edit_text);
		mTrackTagsEditText = mDialogTableShareSC.findViewById(R.id.table_share_soundcloud_tags_edit_text);

		mTrackTagsEditText.setText(mPatch.tags);

		mTrackTitleEditText.setText(mPatch.getTitle());

		final ImageView artwork = d.findViewById(R.id.table_share_soundcloud_screenshot);

		File imgFile = mPatch.getArtworkFile();

		// The artwork is decoded and shown only when its file exists; otherwise the ImageView
		// keeps whatever the layout gives it.
		if(imgFile.exists()){

			Bitmap bmp = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
			artwork.setImageBitmap(bmp);
		}
			
		// The activity's SoundCloud user data must not be null here, since its user name is read
		// directly and shown as the author.
		String sc_username = mActivity.getSoundcloudUserData().mUserName;

		((TextView)d.findViewById(R.id.table_share_soundcloud_author_text)).setText(sc_username);

		d.findViewById(R.id.table_share_soundcloud_title_edit_text_cancel).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				mTrackTitleEditText.setText("");
			}
		});

		d.findViewById(R.id.table_share_soundcloud_tags_edit_text_cancel).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				mTrackTagsEditText.setText("");
			}
		});

		// Runs on both gaining and losing focus, so the tags are rewritten by sanitizeTagsString
		// whenever the user enters or leaves the field.
		mTrackTagsEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {

				String tags_string = mTrackTagsEditText.getText().toString();

				mTrackTagsEditText.setText(Utils.sanitizeTagsString(tags_string, true));
			}
		});
		
		
		d.findViewById(R.id.table_share_soundcloud_button_cancel).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mDialogTableShareSC.dismiss();
			}
		});

		mButtonShareTableSC = d.findViewById(R.id.table_share_soundcloud_button_share);
		// The login state is read once, when the dialog is built, so logging in while the dialog
		// is open does not enable Share.
		if(MibedorSoundcloud.isLoggedIn()){

			mButtonShareTableSC.setEnabled(true);
		}
		else{
			mButtonShareTableSC.setEnabled(false);
		}
		
		mButtonShareTableSC.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				String title_string = mTrackTitleEditText.getText().toString();

				// Only an empty title is rejected; a title made only of spaces passes.
				if (title_string.length() == 0) {

					Utils.WarningDialog(mActivity, R.string.error, R.string.title_must_not_be_empty, null);

				} else {

					String tags_string = mTrackTagsEditText.getText().toString();			
					
					String share_sc = Utils.getString(mActivity, R.string.share_on_soundcloud);

					// The returned id identifies the progress box; it is dismissed here on early
					// exits, or handed to shareRecordingSoundCloud, which dismisses it when the
					// upload ends.
					final int pb = OFAndroid.progressBox(share_sc + "\nUploading '" + title_string + "'");

					UserData scud = mActivity.getSoundcloudUserData();

					// Heuristic: only the Soundcloud user name is checked
					if (scud.mUserName.length() == 0) {
						// With an empty user name the progress box just closes and no message is
						// shown, so the share ends silently.
						OFAndroid.dismissProgressBox(pb);

					} else {

						// If no artwork file exists at that path, one is generated from the patch
						// icon before the same path is passed to the upload.
						File current_artwork_file = new File(mPatch.getArtworkExpectedFilePath(true));
						if (!current_artwork_file.exists()) {
							mPatch.GenerateAndSetArtworkFile(mPatch.getIconFile());
						}
						boolean is_all_ok = true;

						if (!is_all_ok) {
							Utils.WarningDialog(mActivity, R.string.error, R.string.error, null);

							OFAndroid.dismissProgressBox(pb);
						} else {

							String tags = tags_string;
							// Example: "drums" becomes "drums, mibedor mobile", and tags already
							// containing the phrase are left as they are. The test is
							// case-sensitive, so "Mibedor Mobile" still gets the suffix.
							if (!tags.contains("mibedor mobile")){
								tags += ", mibedor mobile";
							}

							// All commas are removed, so "a, b, mibedor mobile" is passed as "a
							// b mibedor mobile".
							shareRecordingSoundCloud(d, pb, mPatch.getTitle(), mCurrentSoundfileFullPath, title_string, mPatch.getArtworkExpectedFilePath(true), tags.replace(",", ""));

						}
					}					

				}
			}
			
		});


	}



	/**
	 * Registers the cancel behaviour on the progress box before starting the upload, so a cancel
	 * during the upload is always handled; the progress box for ofandroid_pb must already exist.
	 */
	public void shareRecordingSoundCloud(final Dialog calling_dialog,
			final int ofandroid_pb,
			final String table_title,
			String sound_file_full_path, String  track_title, String artwork_image_full_path, String tags) {


		// Cancelling the progress box stops the upload task and shows a cancel toast, while the
		// share dialog stays open.
		OFAndroid.getProgressBox(ofandroid_pb).setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				
				MibedorSoundcloud.stopUploadSCAsyncTask();
				
				Utils.Toast(mActivity, android.R.string.cancel);
				
			}
		});
		

		// Both callbacks dismiss the progress box first, so it closes whatever the upload's
		// outcome.
		MibedorSoundcloud.upload(mActivity, track_title, sound_file_full_path, artwork_image_full_path, tags, new ListenerUserTransactions(){

			@Override
			public void onSuccess(String track_url) {

				OFAndroid.dismissProgressBox(ofandroid_pb);

				String title = Utils.getString(mActivity, R.string.soundcloud);


				String msg = Utils.getString(mActivity, R.string.soundcloud_track_sharing_ok);


				String user_email = mActivity.getMibedorCommunityUserEmail();

				// The track is paired with the patch title rather than the track title, and both
				// callbacks are empty, so the pairing result never changes what the user sees.
				MibedorUserTransactionsManager.tryPairTableWithSCTrack(user_email, table_title, track_url, new ListenerUserTransactions(){

					@Override
					public void onSuccess(String msg) {

					}

					@Override
					public void onFailure(String msg) {

					}

				});

				
				// The share dialog closes only after the user dismisses this message, which shows
				// the localized text with the track URL on the next line.
				Utils.WarningDialog(mActivity, title, msg + "\n" + track_url, new ListenerDialogDismissed(){
					
					@Override
					public void onDialogFinished() {
						
						calling_dialog.dismiss();
					}}  );




			}

			@Override
			public void onFailure(String msg) {

				OFAndroid.dismissProgressBox(ofandroid_pb);
				// On failure the share dialog stays open, and the listener's message is not shown;
				// the fixed sharing_canceled text is shown instead.
				Utils.WarningDialog(mActivity, R.string.error, R.string.sharing_canceled, null);



			}


		});

	}

	

}
