/*
 * Shows one Patch's recordings in a panel that is part of the activity's layout, and lets the user
 * play, share, delete a recording or set it as a ringtone. enableDialog wires up the panel, makes
 * a fresh MediaPlayer and MediaController, and fills the list. Tapping a row stores the row's full
 * path and plays it, and MyMediaControllerHandler then shows the on-screen controls. Share passes
 * the stored path to DialogShareOnSoundcloud, and each row's options button opens a
 * Delete/Ringtone menu whose delete can rebuild the list. dismissDialog tears the player down,
 * reopens the parent properties dialog and hides the panel; most methods use views or the player
 * that enableDialog creates, so it must run first.
 */
package com.mibedor;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.MediaController;
import android.widget.TextView;

import cc.openframeworks.OFAndroid;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import com.mibedor.jni.N;
import com.mibedor.jni.Patch;
import com.mibedor.jni.PatchRecording;
import com.mibedor.jni.PatchRecordingWrapper;

public class DialogManageRecordings {

	private static final String 					TAG = "OF";

	private OFActivity 								mActivity;
	private Patch 									mPatch; 
	private TextView 								mTextViewNowPlaying;
	private ListView 								mListViewRecordings;

	/**
	 * Full path of the row last tapped, or null when nothing is selected; Share and
	 * deleteRecording both check it.
	 */
	private String 									mCurrentSoundfileFullPath = null;
	/**
	 * Text shown in the now-playing view; it is reset to "none" whenever the selection is cleared.
	 */
	private String 									mCurrentSoundTitle = "";
	/**
	 * Created in enableDialog and released in dismissDialog, so it is only usable between those
	 * two calls.
	 */
	private MediaPlayer 							mMediaPlayer;
	private MediaController 						mMediaController;
	MyMediaControllerHandler 						mMediaControllerHandler;

	private DialogCurrentPatchProperties			mDialogCurrentPatchProperties;
	DialogShareOnSoundcloud							mDialogShareOnSoundcloud;
	
	/**
	 * Prefix joined to each recording's relative path by plain string concatenation, with no
	 * separator added, so the two must fit together as they are.
	 */
	private String 									mMibedorRecordingsFolder = K.mibedor_folder_recordings_for_sharing;

	List<String>									mWavFilesList = new ArrayList<String>();
	LinearLayout									mDialogManageRecordingsHACK;		// layout embedded in the activity, shown in place of a real dialog

	//==============================================================
	private void stopMediaPlayer()
	{
		// stop() then reset() puts the player back in the idle state, which setDataSource in
		// playSoundFile needs before a new file can be loaded.
		if (mMediaPlayer!=null)
		{
			mMediaPlayer.stop();
			mMediaPlayer.reset();
		}
	}

	//==============================================================
	private void playSoundFile(String audio_file_path, boolean only_load)
	{
		if (mMediaPlayer==null)
		{
			Log.w(TAG,"mediaPlayer == null");
		}else
		{
			// prepare() here is synchronous, so a bad or missing file shows up as an IOException
			// that is only logged, and playback does not start.
			try {
				this.stopMediaPlayer();
				mMediaPlayer.setDataSource(audio_file_path);
				mMediaPlayer.prepare();
				// only_load lets a caller prepare a file without starting it; the row click passes
				// false, so a tap starts playback at once.
				if (!only_load)
					mMediaPlayer.start();
			} catch (IOException e) {
				Log.e(TAG,e.getMessage());
			}
		}
	}

	//==================================================
	void refreshRecordingsList(ListView listview)
	{
		// A new adapter is built on each call, so after a delete the list reflects whatever
		// mPatch.getAudioRecordings() returns at that moment.
		final AudioRecordingItemsAdapter listview_adapter = new AudioRecordingItemsAdapter(mActivity, R.layout.item_layout_recording, mPatch);
		listview.setAdapter(listview_adapter);
	}

	//==========================================================================
	void enableDialog(OFActivity activity, Patch related_patch, DialogCurrentPatchProperties parent_dialog)
	{
		mActivity = activity;
		mPatch = related_patch;
		mDialogShareOnSoundcloud = new DialogShareOnSoundcloud();
		mDialogCurrentPatchProperties = parent_dialog;
		// Paired with the N.mibedorRun call in dismissDialog.
		N.mibedorStop();
		
		// The panel is a view in the activity made visible, not a real dialog; the field being
		// non-null is what marks the panel as open for dismissDialog.
		mDialogManageRecordingsHACK = (LinearLayout) mActivity.findViewById(R.id.dialog_manage_recordings_linear_layout);
		mDialogManageRecordingsHACK.setVisibility(View.VISIBLE);
		mTextViewNowPlaying = mDialogManageRecordingsHACK.findViewById(R.id.dialog_manage_recordings_now_playing_text);
		Log.d(TAG, "Manage and Share recordings Dialog: Created");
		
		// A new controller and player are made on every enable because dismissDialog releases the
		// previous player; the handler object is both the player's listener and the controller's
		// player interface.
		mMediaController = new MediaController(mActivity);
		mMediaControllerHandler = new MyMediaControllerHandler(mMediaController);
		mMediaPlayer = new MediaPlayer();
		mMediaPlayer.setOnCompletionListener(mMediaControllerHandler);
		mMediaPlayer.setOnPreparedListener(mMediaControllerHandler);

		final Button buttonShare = mDialogManageRecordingsHACK.findViewById(R.id.dialog_manage_recordings_button_share);
		buttonShare.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				Log.d(TAG,"'Share' button Clicked");
				// Checks run in order: offline shows a toast, not logged in offers the account
				// settings, and only then must a recording be selected before the share dialog
				// opens.
				if (!OFAndroid.isOnline())
					Utils.Toast(mActivity, R.string.not_connected_to_internet);
				else
				if (!MibedorSoundcloud.isLoggedIn())
				{
					String title = Utils.getString(mActivity, R.string.soundcloud)+": "+Utils.getString(mActivity,R.string.not_logged_in);
					String msg = Utils.getString(mActivity, R.string.go_to_login_settings_question);
					Utils.YesNoCancelDialog(mActivity, title, msg, true, new ListenerYesNoCancel() {
						@Override
						public void onYesPressed(Context con) {
							// Yes opens the account options; No and Cancel do nothing and leave
							// this panel as it was.
							mActivity.showUserAccountOptionsDialog(null);
						}

						@Override
						public void onNoPressed(Context con) {
						}

						@Override
						public void onCancel(Context con) {
						}
					});
				}
				else
				{	//Share to Soundcloud...
					// Null here means no row has been tapped yet, or the selection was cleared by
					// a row with no file, by a delete or by a dismiss.
					if (mCurrentSoundfileFullPath==null)
						Utils.Toast(mActivity, R.string.sa_no_recording_selected);
					else
						mDialogShareOnSoundcloud.enableDialog(mActivity, mCurrentSoundfileFullPath, mPatch, null);
				}
			}	
		});		

		final Button buttonBack = mDialogManageRecordingsHACK.findViewById(R.id.dialog_manage_recordings_button_back);
		buttonBack.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				DialogManageRecordings.this.dismissDialog();
			}	
		});		

		mListViewRecordings = mDialogManageRecordingsHACK.findViewById(R.id.dialog_manage_recordings_listview);
		refreshRecordingsList(mListViewRecordings);
	}

	//========================================================
	public boolean dismissDialog()
	{
		Log.d(TAG, "   Manage and Share recordings Dialog: dismissDialog()");
		// Returns false when the panel is not open, so calling it again does nothing; nulling the
		// field at the end is what makes that hold.
		if (mDialogManageRecordingsHACK!=null)
		{
			if (mDialogCurrentPatchProperties!=null)
				mDialogCurrentPatchProperties.enableDialog(mActivity);
			resetCurrentFileAndMediaPlayer();					// stop the current mediaplayer file
			mMediaController.hide();
			mMediaPlayer.release();								// enableDialog makes a new one
			N.mibedorRun();
			mDialogManageRecordingsHACK.setVisibility(View.GONE);
			mDialogManageRecordingsHACK = null;
			return true;
		}
		return false;
	}
	
	//============================================================
	List<String> getSoundFilesList(String folder_path, boolean get_full_path)
	{
		// Returns an empty list when the folder cannot be read, and the caller also sees an alert
		// in that case and when no .wav files are found.
		List<String> found_files = new ArrayList<String>();
		File recordings_folder = new File(folder_path);
		if (!recordings_folder.exists()) {
			AlertDialog.Builder ad = new AlertDialog.Builder(mActivity);
			ad.setTitle(R.string.sa_directory_error);
			ad.setPositiveButton(android.R.string.ok, null);
			ad.show();
		}
		if (!recordings_folder.canRead()) {
			AlertDialog.Builder ad = new AlertDialog.Builder(mActivity);
			ad.setTitle(R.string.sa_directory_error);
			ad.setPositiveButton(android.R.string.ok, null);
			ad.show();
		} else {
			// Only the "wav" extension is matched; get_full_path is passed through and chooses
			// between full paths and bare names.
			found_files = Utils.FindFiles(folder_path, get_full_path, new String[] {
					"wav"
			});
			if (found_files.size() < 1) {
				AlertDialog.Builder ad = new AlertDialog.Builder(mActivity);
				ad.setTitle(R.string.sa_empty_recordings);
				ad.setMessage(folder_path);
				ad.setPositiveButton(android.R.string.ok, null);
				ad.show();
				Log.e(TAG, "No recordings found.");
			}
		}
		return found_files;
	}

	//======================================
	private void resetCurrentFileAndMediaPlayer()
	{
		// Stops playback and clears the selection, so the now-playing text reads "none" and Share
		// asks for a selection again.
		stopMediaPlayer();
		mCurrentSoundfileFullPath = null;
		mCurrentSoundTitle = "none";
		mTextViewNowPlaying.setText(mCurrentSoundTitle);
	}
	
	//=========================================================
	private class MyMediaControllerHandler implements
	MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
	MediaPlayer.OnErrorListener, MediaController.MediaPlayerControl
	{
		/**
		 * Bound to the looper of the thread that constructs this object in enableDialog;
		 * onPrepared posts its show step to it.
		 */
		private Handler handler = new Handler();
		private MediaController mc;

		MyMediaControllerHandler(MediaController mc)
		{
			this.mc = mc;
		}

		/**
		 * These MediaPlayerControl methods forward to the outer mMediaPlayer field rather than a
		 * stored reference, so they always act on the player enableDialog most recently made.
		 */
		@Override
		public void start() {
			mMediaPlayer.start();
		}

		@Override
		public void pause() {
			mMediaPlayer.pause();
		}

		@Override
		public int getDuration() {
			return mMediaPlayer.getDuration();
		}

		@Override
		public int getCurrentPosition() {
			return mMediaPlayer.getCurrentPosition();
		}

		@Override
		public void seekTo(int pos) {
			mMediaPlayer.seekTo(pos);
		}

		@Override
		public boolean isPlaying() {
			return mMediaPlayer.isPlaying();
		}

		/**
		 * Recordings are local files, so no buffer progress is reported; pausing and seeking both
		 * ways are always allowed.
		 */
		@Override
		public int getBufferPercentage() {
			return 0;
		}

		@Override
		public boolean canPause() {
			return true;
		}

		@Override
		public boolean canSeekBackward() {
			return true;
		}

		@Override
		public boolean canSeekForward() {
			return true;
		}

		@Override
		public int getAudioSessionId() {
			return mMediaPlayer.getAudioSessionId();
		}

		@Override
		public void onPrepared(MediaPlayer mediaPlayer) {
			Log.d(TAG, "MyMediaControllerHandler.onPrepared()");
			// The controls are anchored over the recordings list and attached to this object;
			// showing goes through the handler so it runs after the current callback returns, and
			// show(0) keeps them up until hide() is called.
			mc.setAnchorView(mDialogManageRecordingsHACK.findViewById(R.id.dialog_manage_recordings_listview));
			mc.setMediaPlayer(this);
			handler.post(new Runnable()
			{
				@Override
				public void run() {
					mc.show(0);
					mc.setEnabled(true);
				}
			});
		}

		public void onControllerHide() {
			// Shows the controls again with no timeout instead of letting them stay hidden.
			mc.show(0);
			Log.i(TAG, "Kindle FIRE: MediaPlayer.onControllerHide()");
		}

		@Override
		public void onCompletion(MediaPlayer mediaPlayer) {
			// Controls are hidden when playback reaches the end and come back on the next prepare.
			mc.hide();
			Log.i(TAG, "MediaPlayer.onCompletion()");
		}

		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			Log.e(TAG, "MediaPlayer.onError(): what = " +what+"  extra = "+extra);
			return false;
		}

	}

	//=====================================================================
	private class AudioRecordingItemsAdapter extends ArrayAdapter<PatchRecordingWrapper> {
		/**
		 * The same list given to the superclass, read by position in getView.
		 */
		private List<PatchRecordingWrapper>		mPatchAudioRecordingsList;
		/**
		 * Row view last highlighted; a tap deselects it before selecting the new row, so one row
		 * at a time appears selected.
		 */
		View mLastSelected = null;

		public AudioRecordingItemsAdapter(Context context, int layout_resource_id, Patch related_patch) {
			// Items are read from the outer mPatch field, which enableDialog sets before this
			// adapter is made.
			super(context, layout_resource_id, mPatch.getAudioRecordings());
			mPatchAudioRecordingsList = mPatch.getAudioRecordings();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			// Recycled rows are reused; a row is inflated only when convertView is null.
			if (v == null) {
				//Create a new view
				LayoutInflater vi = (LayoutInflater)mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.item_layout_recording, null);
			}

			PatchRecordingWrapper recording_item = mPatchAudioRecordingsList.get(position);
			if (recording_item != null) {

				// The item is stored as the row's tag and read back from the view at click time,
				// so a recycled row acts on the item it currently shows.
				v.setTag(recording_item);
				v.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						String recording_file_relative_path = ((PatchRecordingWrapper)v.getTag()).recording.recording_file_relative_path;
						// A recording with no file clears the selection and stops playback;
						// otherwise its file is played at once.
						if (recording_file_relative_path==null)
						{
							resetCurrentFileAndMediaPlayer();
							Log.d(TAG,"mCurrentSoundfilePath = null");
						}
						else
						{
							mCurrentSoundfileFullPath = mMibedorRecordingsFolder+recording_file_relative_path;
							playSoundFile(mCurrentSoundfileFullPath, false);
							Log.d(TAG,"mCurrentSoundfileFullPath = '"+mCurrentSoundfileFullPath+"'");
						}
						String txt = recording_file_relative_path;

						if (mLastSelected!=null)
							mLastSelected.setSelected(false);
						v.setSelected(true);
						mLastSelected = v;

						if (txt != null)
						{
							// The title is the relative path without a trailing .wav: "take1.wav"
							// becomes "take1", while "take1.mp3" is kept whole. For a null path
							// the title stays "none", as set by the reset above.
							if (txt.endsWith(".wav")) 
								mCurrentSoundTitle = txt.substring(0, txt.lastIndexOf('.'));
							else mCurrentSoundTitle = txt;
						}
						mTextViewNowPlaying.setText(mCurrentSoundTitle);
					}
				});
				TextView tv = v.findViewById(R.id.item_recording_list_entry_name);
				if (tv != null) {
					tv.setText(recording_item.recording.recording_title);
				}
				TextView tv_dur = v.findViewById(R.id.item_recording_list_entry_duration);
				if (tv_dur!=null)
				{
					String dur = recording_item.recording.getDurationMMSS();
					// An empty duration hides the field with GONE, so the row keeps no space for
					// it.
					if (dur.length()!=0)
					{
						tv_dur.setText(dur);
						tv_dur.setVisibility(View.VISIBLE);
					}
					else
					{
						tv_dur.setText(R.string.empty);
						tv_dur.setVisibility(View.GONE);
					}
				}

				ImageButton item_options_button = v.findViewById(R.id.item_recording_list_entry_options_button);
				item_options_button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Relies on the options button being a direct child of the row root, whose
						// tag getView set to the item.
						LinearLayout l = (LinearLayout) v.getParent();
						PatchRecordingWrapper prw = (PatchRecordingWrapper) l.getTag();
						String recording_abs_filepath = mMibedorRecordingsFolder+prw.recording.recording_file_relative_path;
						Log.i(TAG,"LOADVIEW recording options button clicked for item '"+prw.recording.recording_title+"'");
						showOptionsDialog(prw.recording, recording_abs_filepath);
					}
				});
			}
			return v;
		}
	}
	
	//=============================================================
    void showOptionsDialog(PatchRecording recording, final String absolute_filepath) {
		// Array order fixes the indexes handled below: 0 is Delete and 1 is Set as ringtone, so
		// the two must change together.
		String options[] = {
				Utils.getString(mActivity,R.string.delete), 
				Utils.getString(mActivity,R.string.set_as_ringtone) 
		};
		String rec_title = recording.recording_title;

		new AlertDialog.Builder(mActivity)
		.setTitle(rec_title)
		.setCancelable(true)
		.setItems(options, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0:	// Delete
					showConfirmDeleteDialog(absolute_filepath);
					break;
				case 1: // Set as Ringtone
					Utils.setRingtone(mActivity, new File(absolute_filepath));
					break;
				}
			}
		})
		.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
	        }
		)
		.show();
	}
    
	//===========================================================================
	void showConfirmDeleteDialog(final String abs_filepath)
	{
		// OK sits on the neutral button, and the list is rebuilt only when the file was really
		// removed.
		new AlertDialog.Builder(mActivity)
		.setTitle(R.string.delete_recording_question)
		.setCancelable(true)
		.setMessage(abs_filepath)
		.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				boolean was_deleted = deleteRecording(abs_filepath);
				if (was_deleted)
					refreshRecordingsList(mListViewRecordings);
			}
		})
		.setNegativeButton(android.R.string.cancel, 
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}
		)
		.show();

	}

	//===========================================================================
	boolean deleteRecording(final String recording_abs_filepath)
	{
		String target_file_path = recording_abs_filepath;
		File file_to_remove = new File(target_file_path);
		// File.delete returns false rather than throwing when the file is missing or cannot be
		// removed.
		boolean delete_ok = file_to_remove.delete();
		String msg;
		if (delete_ok)
		{
			msg = "'"+recording_abs_filepath+"' "+Utils.getString(mActivity, R.string.delete_successful);
			// Both paths are built the same way, from mMibedorRecordingsFolder plus the relative
			// path, so an exact string match finds the file being played.
			if (mCurrentSoundfileFullPath!=null)
			if (mCurrentSoundfileFullPath.equals(target_file_path))
				resetCurrentFileAndMediaPlayer(); 	// if the deleted file was the one currently being played
		}
		else
			msg = "Unable to delete '"+recording_abs_filepath+"'";
		// A result dialog is shown whether or not the delete worked.
		Utils.WarningDialog(mActivity, Utils.getString(mActivity, R.string.delete_recording), msg , null);
		return delete_ok;
	}
	
}
