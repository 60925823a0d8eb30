/*
 * Shows a dialog for uploading a recorded sound file to SoundCloud with a title, tags and the
 * patch's artwork, then pairs the uploaded track with the patch title. enableDialog must run
 * first: it stores the activity, patch and file path in fields that setupDialog and every click
 * handler read later. The share button checks the title, opens an OFAndroid progress box, builds
 * artwork from the patch icon when the expected file is missing, adds the app tag and passes
 * everything to shareRecordingSoundCloud. That method ties cancelling the progress box to stopping
 * the upload, and reports success or failure through warning dialogs.
 */
package com.mibedor.dialogs;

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

import com.mibedor.OFActivity;
import com.mibedor.R;
import com.mibedor.MibedorSoundcloud;
import com.mibedor.MibedorUserTransactionsManager;
import com.mibedor.UserData;
import com.mibedor.jni.Patch;
import com.mibedor.listeners.ListenerDialogDismissed;
import com.mibedor.listeners.ListenerUserTransactions;
import com.mibedor.utils.Utils;

import java.io.File;

public class DialogShareOnSoundcloud {
	
	
	
	private static final String TAG = "DialogShareOnSoundcloud";
    EditText mTrackTitleEditText;
    EditText mTrackTagsEditText;
    private String mCurrentSoundfileFullPath = "";
    private Button mButtonShareTableSC;
    private Dialog mDialogTableShareSC;
    private OFActivity mActivity;
    private Patch mPatch;
    
    /**
     * Builds a fresh Dialog on every call and overwrites the stored fields, so the latest call's
     * activity, patch and sound file are what the share button uses; setupDialog runs before
     * show() so the views are filled in when the dialog appears.
     */
    public void enableDialog(OFActivity activity, String soundfile, Patch related_patch, DialogInterface.OnDismissListener odl)
    {
    	mActivity = activity;
    	mPatch = related_patch;
    	mCurrentSoundfileFullPath = soundfile;
    			
			mDialogTableShareSC = new Dialog(mActivity);
			mDialogTableShareSC.setContentView(R.layout.dialog_share_recording_on_soundcloud);
			mDialogTableShareSC.setCancelable(true);
			mDialogTableShareSC.setTitle(R.string.share_on_soundcloud);
			setupDialog(mDialogTableShareSC);

			if (odl != null)
				mDialogTableShareSC.setOnDismissListener(odl);

			mDialogTableShareSC.show();
			mDialogTableShareSC.getWindow().setWindowAnimations(R.style.DialogFade);
    }
    
    private void setupDialog(Dialog d)
    {
    	
		// Views are looked up through the stored dialog rather than the parameter d; both are the
		// same object when called from enableDialog. The fields are prefilled from the patch's
		// tags and title.
		mTrackTitleEditText = mDialogTableShareSC.findViewById(R.id.table_share_soundcloud_title_edit_text);
    	mTrackTagsEditText = mDialogTableShareSC.findViewById(R.id.table_share_soundcloud_tags_edit_text);
    	mTrackTagsEditText.setText(mPatch.tags);
    	mTrackTitleEditText.setText(mPatch.getTitle());
        
		// Display preset artwork:
		ImageView artwork = d.findViewById(R.id.table_share_soundcloud_screenshot);
		File imgFile = mPatch.getArtworkFile();
		// When no artwork file exists, the image view keeps whatever the layout gives it.
		if(imgFile.exists()){
			Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
			artwork.setImageBitmap(myBitmap);
		}
		
		
		// The author label shows the SoundCloud user name from the activity's user data.
		String sc_username = mActivity.getSoundcloudUserData().mUserName;
		((TextView)d.findViewById(R.id.table_share_soundcloud_author_text)).setText(sc_username);
    	
		
		d.findViewById(R.id.table_share_soundcloud_title_edit_text_cancel).setOnClickListener (new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mTrackTitleEditText.setText("");
			}
		});
		
		d.findViewById(R.id.table_share_soundcloud_tags_edit_text_cancel).setOnClickListener (new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mTrackTagsEditText.setText("");
			}
		});
		
		// Runs on both gaining and losing focus, and each time replaces the text with its
		// sanitized form.
		mTrackTagsEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {   
		    @Override
		    public void onFocusChange(View v, boolean hasFocus) {
		        String tags_string = mTrackTagsEditText.getText().toString();
		        mTrackTagsEditText.setText(Utils.sanitizeTagsString(tags_string, true));
		    }
		});
		
		
		
		d.findViewById(R.id.table_share_soundcloud_button_cancel).setOnClickListener(new View.OnClickListener() {				
			@Override
			public void onClick(View v) {
				mDialogTableShareSC.dismiss();
			}
		});
		
		mButtonShareTableSC = d.findViewById(R.id.table_share_soundcloud_button_share);
		// Login state is read once while the dialog is built, so the button's enabled state does
		// not follow a later login or logout while the dialog is open.
		if (MibedorSoundcloud.isLoggedIn()){
			mButtonShareTableSC.setEnabled(true);
		} else {
			mButtonShareTableSC.setEnabled(false);
		}
		
		mButtonShareTableSC.setOnClickListener(new View.OnClickListener() {				
			@Override
			public void onClick(View v) {
				
				String title_string = mTrackTitleEditText.getText().toString();
				// Only an empty title is rejected; a title of two spaces has length 2 and passes.
				if(title_string.length()==0){
					Utils.WarningDialog(mActivity, R.string.error, R.string.title_must_not_be_empty, null);
				} else {
		    		
		        	String tags_string = mTrackTagsEditText.getText().toString();
		        	
		        	String share_sc = Utils.getString(mActivity, R.string.share_on_soundcloud);
		    		// progressBox returns an int id, which is what later code uses to fetch,
		    		// cancel or dismiss that box.
		    		int pb = OFAndroid.progressBox(share_sc + "\nUploading '" + title_string + "'");
		    		
		    		UserData scud = mActivity.getSoundcloudUserData();
		    		// With no SoundCloud user name the progress box is simply closed and nothing
		    		// is uploaded.
		    		if(scud.mUserName.length() == 0){
		    			OFAndroid.dismissProgressBox(pb);
		    		} else {
		    						    			
		    			// Generate the artwork from the table icon if it is missing:
		    			File current_artwork_file = new File(mPatch.getArtworkExpectedFilePath(true));
		    			if(!current_artwork_file.isFile())
		    			{
		    				mPatch.GenerateAndSetArtworkFile(mPatch.getIconFile());
		    			}
		    			
		    			boolean is_all_ok = true;
		    			
		    			if(!is_all_ok){
		    				Utils.WarningDialog(mActivity, R.string.error, R.string.error, null);
		    				OFAndroid.dismissProgressBox(pb);
		    			} else {
		        			
		    				// add mibedor tag if not present:
		    				if(!tags_string.contains("mibedor mobile"))
		    				{
		    					tags_string += ", mibedor mobile";
		    				}
		    				// All commas are stripped before upload, so "drums, live, mibedor
		    				// mobile" becomes "drums live mibedor mobile". The patch title, not
		    				// the edited track title, is used for pairing.
		    				shareRecordingSoundCloud(d,
		    						pb,
		    						mPatch.getTitle(),
		    						mCurrentSoundfileFullPath,
		    						title_string,
		    						mPatch.getArtworkExpectedFilePath(true) ,
		    						tags_string.replace(",", ""));
		    			}
		    			
		    		}
				}
				
			}
		});
		
		
    	
    }
    
    
    
    /**
     * Shares a given file to Soundcloud
     * 
     * @param calling_dialog			Dialog dismissed once the upload succeeded
     * @param ofandroid_pb OFAndroid Progressbox ID
     * @param table_title				Title of the table paired with the uploaded track
     * @param sound_file_full_path		The soundfile to upload
     * @param track_title
     * @param artwork_image_full_path	The artwork image to upload
     * @param tags
     */
    public void shareRecordingSoundCloud(final Dialog calling_dialog, final int ofandroid_pb, final String table_title, String sound_file_full_path, String track_title, String artwork_image_full_path, String tags)
    {
    	// Cancelling the progress box stops the upload task and shows a toast; the share dialog
    	// stays open.
    	OFAndroid.getProgressBox(ofandroid_pb).setOnCancelListener(new DialogInterface.OnCancelListener() {			
			@Override
			public void onCancel(DialogInterface dialog) {
				MibedorSoundcloud.stopUploadSCAsyncTask();
				Utils.Toast(mActivity, android.R.string.cancel);
			}
		});
    	
    	MibedorSoundcloud.upload(mActivity, track_title, sound_file_full_path, artwork_image_full_path, tags, new ListenerUserTransactions() {
				
				@Override
				public void onSuccess(final String track_url) {
					// The progress box is closed before any result dialog is shown.
					OFAndroid.dismissProgressBox(ofandroid_pb);
					
					String title = Utils.getString(mActivity, R.string.soundcloud);
					String msg = Utils.getString(mActivity, R.string.soundcloud_track_sharing_ok);
					// Pairing uses the community account email, not the SoundCloud account, and
					// both pairing callbacks are empty, so the pairing result never changes what
					// the user sees.
					String user_email = mActivity.getMibedorCommunityUserEmail();
					
					//Pair the Table with the Soundcloud track:
					MibedorUserTransactionsManager.tryPairTableWithSCTrack(user_email, table_title, track_url, new ListenerUserTransactions() {
						
						@Override
						public void onSuccess(String msg) {
							
						}
						
						@Override
						public void onFailure(String msg) {
							
						}
					});
					
					
					// The share dialog is dismissed only when the user closes this success
					// message, which includes the track URL.
					Utils.WarningDialog(mActivity, title, msg + "\n" + track_url, new ListenerDialogDismissed(){
	                    @Override
	                    public void onDialogFinished(){
	                        calling_dialog.dismiss();
	                     }
		            });
					
				}
				
				@Override
				public void onFailure(String msg) {
					// On failure the share dialog stays open, so the user can edit and try again.
					OFAndroid.dismissProgressBox(ofandroid_pb);
					Utils.WarningDialog(mActivity, R.string.error, R.string.sharing_canceled, null);
				}
			});
		
    	
    }

}
