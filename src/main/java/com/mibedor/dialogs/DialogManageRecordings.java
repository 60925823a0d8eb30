/*
 * Shows an in-layout panel that lists a patch's audio recordings. Tapping a row plays that
 * recording through a MediaPlayer with an on-screen MediaController, and the panel also offers
 * share, delete and set-as-ringtone actions. enableDialog must run first: it stops the native
 * audio engine, makes the panel visible, builds the player and controller, and fills the ListView
 * from mPatch.getAudioRecordings(). Row taps set mCurrentSoundfileFullPath, which the share and
 * delete paths read. dismissDialog undoes enableDialog: it notifies the caller's dismiss listener,
 * releases the player, restarts the engine and hides the panel.
 */
package com.mibedor.dialogs;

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

import com.mibedor.K;
import com.mibedor.OFActivity;
import com.mibedor.R;
import com.mibedor.MibedorSoundcloud;
import com.mibedor.jni.N;
import com.mibedor.jni.Patch;
import com.mibedor.jni.PatchRecording;
import com.mibedor.jni.PatchRecordingWrapper;
import com.mibedor.listeners.ListenerYesNoCancel;
import com.mibedor.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class DialogManageRecordings {

	/**
	 * Log tag shared by every log call in this class, including the inner classes.
	 */
	private static final String TAG = "OF";
	private OFActivity mActivity; // Caller
	private ListView mListViewRecordings;
	/**
	 * Panel view taken from the activity's own layout rather than a real Dialog. It is non-null
	 * only between enableDialog and dismissDialog, and dismissDialog uses that to decide whether
	 * there is anything to tear down.
	 */
	LinearLayout mDialogManageRecordingsHACK;
	DialogInterface.OnDismissListener mOdl;

	DialogShareOnSoundcloud mDialogShareOnSoundcloud;

	private TextView mTextViewNowPlaying;

	private MediaController mMediaController;
	MyMediaControllerHandler mMediaControllerHandler;
	private MediaPlayer mMediaPlayer;
	/**
	 * Null means no recording is selected. Share then shows a toast, and deleteRecording skips the
	 * player reset.
	 */
	private String mCurrentSoundfileFullPath = null;
	private Patch mPatch;

	private String mCurrentSoundTitle = "";

	/**
	 * Full paths are built by plain string concatenation with a recording's relative path, so no
	 * separator is inserted between the two.
	 */
	private String mMibedorRecordingsFolder = K.mibedor_folder_recordings_for_sharing;

	List< String > mWavFilesList = new ArrayList<>();

	/**
	 * Does nothing if no player was created yet. stop() followed by reset() returns the player to
	 * its idle state, which setDataSource requires before a new file can be loaded.
	 */
	private void stopMediaPlayer() {
		if( mMediaPlayer != null ) {
			mMediaPlayer.stop();
			mMediaPlayer.reset(); // so we can load a new datasource
		}
	}

	/**
	 * With only_load true the file is prepared but not started. prepare() is synchronous here. On
	 * IOException the error is only logged, and the player is left in the reset state from
	 * stopMediaPlayer.
	 */
	private void playSoundFile( String audio_file_path, boolean only_load ) {
		if( mMediaPlayer == null) {
			Log.w( TAG, "mediaPlayer == null" );
		} else {
			try {
				stopMediaPlayer();
				mMediaPlayer.setDataSource( audio_file_path );
				mMediaPlayer.prepare();
				if( ! only_load )
					mMediaPlayer.start();
			} catch (IOException e) {
				Log.e(TAG, e.getMessage());
			}
		}		
	}

	/**
	 * Builds a fresh adapter on each call from the patch's current recordings. This is how a
	 * deletion shows up in the list, and it also drops the adapter's remembered selected row.
	 */
	void refreshRecordingsList( ListView listview ) {
		AudioRecordingItemsAdapter listview_adapter = new AudioRecordingItemsAdapter( mActivity, R.layout.item_layout_recording, mPatch );
		listview.setAdapter( listview_adapter );
	}

	/**
	 * Each call replaces mMediaPlayer and the controller with new instances. dismissDialog
	 * releases the player, so enable and dismiss are meant to alternate.
	 */
	void enableDialog(OFActivity activity, Patch related_patch, DialogInterface.OnDismissListener odl ) {
		mActivity = activity;
		mPatch = related_patch;
		mOdl = odl;
		mDialogShareOnSoundcloud = new DialogShareOnSoundcloud();

		// Stops the audio engine so it does not play over the recording preview. dismissDialog()
		// restarts it with N.mibedorRun().
		N.mibedorStop();	

		// The panel is an existing view in the activity layout, so making it visible is what
		// "opens" it.
		mDialogManageRecordingsHACK = (LinearLayout) mActivity.findViewById( R.id.dialog_manage_recordings_linear_layout );
		mDialogManageRecordingsHACK.setVisibility( View.VISIBLE );

		mTextViewNowPlaying = mDialogManageRecordingsHACK.findViewById( R.id.dialog_manage_recordings_now_playing_text );

		Log.d( TAG, "Manage and Share recordings Dialog: Created" );

		// A single handler object serves as the prepared and completion listener and as the
		// controller's player control.
		mMediaController = new MediaController( mActivity );
		mMediaControllerHandler = new MyMediaControllerHandler( mMediaController );
		mMediaPlayer = new MediaPlayer();
		mMediaPlayer.setOnCompletionListener( mMediaControllerHandler );
		mMediaPlayer.setOnPreparedListener( mMediaControllerHandler );

		Button shareButton = mDialogManageRecordingsHACK.findViewById( R.id.dialog_manage_recordings_button_share );
		// The checks run in order: offline opens connectivity setup; not logged in asks whether to
		// open account options; no selected file shows a toast. Only when all pass does the share
		// dialog open with the selected full path.
		shareButton.setOnClickListener( new View.OnClickListener() {
			public void onClick( View v ) {
				Log.d( TAG, "'Share' button Clicked" );

				// If not online, show dialog to connect to WIFI
				if( ! OFAndroid.isOnline() )
					Utils.askConnectivitySetup( mActivity );
				// If not logged in to soundcloud, show dialog to login
				else if (! MibedorSoundcloud.isLoggedIn() ) {
					String title = Utils.getString(mActivity, R.string.soundcloud) + ": " + Utils.getString(mActivity, R.string.not_logged_in);
					String msg = Utils.getString(mActivity, R.string.go_to_login_settings_question);

					// Only Yes acts, opening the user account options; No and Cancel do nothing.
					Utils.YesNoCancelDialog(mActivity, title, msg, true, new ListenerYesNoCancel() {

						@Override
						public void onYesPressed(Context con ) {
							mActivity.showUserAccountOptionsDialog( null );
						}

						public void onNoPressed(Context con) { }
						public void onCancel(Context con) { }
					});
				}
				// Instantiate dialog to share
				else if (  mCurrentSoundfileFullPath == null )
					Utils.Toast( mActivity, R.string.sa_no_recording_selected );
				else
					mDialogShareOnSoundcloud.enableDialog( mActivity, mCurrentSoundfileFullPath, mPatch, null );
			}
		});

		Button backButton = mDialogManageRecordingsHACK.findViewById( R.id.dialog_manage_recordings_button_back );
		backButton.setOnClickListener( new View.OnClickListener() {
			public void onClick( View v ) {
				dismissDialog();
			}
		});

		// Paired with showCustomMenu in dismissDialog, so the custom menu is hidden exactly while
		// the panel is up.
		mActivity.hideCustomMenu(); // !Careful, location
		mListViewRecordings = mDialogManageRecordingsHACK.findViewById( R.id.dialog_manage_recordings_listview );
		refreshRecordingsList( mListViewRecordings );
	}

	/**
	 * Returns true only if the panel was open. The dismiss listener gets null because there is no
	 * DialogInterface behind this panel. The custom menu is re-shown whenever an activity was ever
	 * set, even if the panel was already closed.
	 */
	public boolean dismissDialog() {
		Log.d( TAG, "   Manage and Share recordings Dialog: dismissDialog()" );

		boolean ret = false;
		if( mDialogManageRecordingsHACK != null ) {
			if( mOdl != null )
				mOdl.onDismiss( null );

			// Must come before release(): it calls stop() and reset() on the player, which cannot
			// be used once released.
			resetCurrentFileAndMediaPlayer();
			mMediaController.hide();
			mMediaPlayer.release(); // enableDialog makes a new one
			N.mibedorRun();
			mDialogManageRecordingsHACK.setVisibility( View.GONE );
			mDialogManageRecordingsHACK = null;
			ret = true;
		}
		if( mActivity != null ) 
			mActivity.showCustomMenu();// !Careful, location

		return ret;
	}

	/**
	 * Returns the .wav files in folder_path, as full paths or names according to get_full_path. If
	 * the folder cannot be read, it shows an error alert and returns an empty list. It also
	 * alerts, showing the folder path, when no recordings are found.
	 */
	List<String> getSoundFilesList( String folder_path, boolean get_full_path ) {
		List< String > found_files =  new ArrayList<>();
		File recordings_folder = new File( folder_path );

		if( ! recordings_folder.exists() ) {
			AlertDialog.Builder ad = new AlertDialog.Builder( mActivity );
			ad.setTitle( R.string.sa_directory_error );
			ad.setPositiveButton(android.R.string.ok, null);
			ad.show();
		}

		if( ! recordings_folder.canRead() ) {
			AlertDialog.Builder ad = new AlertDialog.Builder( mActivity );
			ad.setTitle( R.string.sa_directory_error );
			ad.setPositiveButton(android.R.string.ok, null);
			ad.show();
		}
		else {
			found_files = Utils.findFilesInFolder( folder_path, get_full_path, new String[]{"wav"} );
			if( found_files.size() < 1 ) {
				AlertDialog.Builder ad = new AlertDialog.Builder( mActivity );
				ad.setTitle( R.string.sa_empty_recordings );
				ad.setMessage( folder_path );
				ad.setPositiveButton(android.R.string.ok, null);
				ad.show();
				Log.e( TAG, "No recordings found." );
			}
		}

		return found_files;
	}

	/**
	 * Shows "none" as the now-playing title. This needs mTextViewNowPlaying, which enableDialog
	 * sets.
	 */
	private void resetCurrentFileAndMediaPlayer() {
		stopMediaPlayer();
		mCurrentSoundfileFullPath = null;
		mCurrentSoundTitle = "none";
		mTextViewNowPlaying.setText( mCurrentSoundTitle );
	}

	/**
	 * The order of the options array must match the switch below: index 0 is delete (after
	 * confirmation), index 1 is set as ringtone.
	 */
	void showOptionsDialog( final PatchRecording recording, final String absolute_filepath ) {
		final String []options =  {
				Utils.getString(mActivity, R.string.delete),
				Utils.getString(mActivity, R.string.set_as_ringtone)  };

		// creating dialog
		final String rec_title = recording.recording_title;

		new AlertDialog.Builder( mActivity )
		.setTitle( rec_title )
		.setCancelable( true )
		.setItems( options, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch( which ) {
				case 0:
					showConfirmDeleteDialog( absolute_filepath );
					break;
				case 1:
					Utils.setRingtone( mActivity, new File( absolute_filepath ));
					break;
				default:
					break;
				}
			}
		})
		.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		})
		.show();
	}


	/**
	 * OK is placed on the neutral button. The list is refreshed only when the file was actually
	 * deleted.
	 */
	void showConfirmDeleteDialog( final String abs_filepath ) {
		new AlertDialog.Builder(mActivity)
		.setTitle( R.string.delete_recording_question )
		.setCancelable(true)
		.setMessage( abs_filepath )
		.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				boolean was_deleted = deleteRecording( abs_filepath );
				if( was_deleted )
					refreshRecordingsList( mListViewRecordings );
			}
		})
		.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		})
		.show();
	}

	/**
	 * On success, the recording is removed from the patch by file name only; for example,
	 * ".../take1.wav" removes "take1.wav". If the deleted file is the current selection, playback
	 * and the selection are cleared. The warning dialog is shown for success and failure alike.
	 */
	boolean deleteRecording( final String recording_abs_filepath ) {
		String msg = null;
		String target_file_path =  recording_abs_filepath;
		File file_to_remove = new File( target_file_path );

		boolean delete_ok = file_to_remove.delete();
		if( delete_ok ) {
			mPatch.removeAudioRecording( file_to_remove.getName() ); // the table lists it no more
			msg = '\'' + recording_abs_filepath + "' " + Utils.getString( mActivity, R.string.delete_successful );
			if( mCurrentSoundfileFullPath != null && mCurrentSoundfileFullPath.equals( target_file_path ) )
				resetCurrentFileAndMediaPlayer();
		}
		else
			msg = "Unable to delete '" + recording_abs_filepath + "'";

		Utils.WarningDialog( mActivity, Utils.getString( mActivity, R.string.delete_recording ), msg, null );
		return delete_ok;
	}

	/**
	 * One adapter exists per refresh, so mLastSelected only tracks rows built by this adapter.
	 */
	private class AudioRecordingItemsAdapter extends ArrayAdapter<PatchRecordingWrapper> {

		View mLastSelected = null;  // Need to keep a reference to the selected row View
		private List< PatchRecordingWrapper > mPatchAudioRecordingsList;

		public AudioRecordingItemsAdapter(Context context, int layout_resource_id, Patch related_patch ) {
			super( context, layout_resource_id, mPatch.getAudioRecordings() );
			mPatchAudioRecordingsList = mPatch.getAudioRecordings();
		}

		@Override
		public View getView( int position, View convertView, ViewGroup parent ) {
			View v = convertView;
			if (v == null) {
				LayoutInflater vi = (LayoutInflater)mActivity.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
				v = vi.inflate(R.layout.item_layout_recording, null);
			}

			final PatchRecordingWrapper recording_item = mPatchAudioRecordingsList.get( position );
			if( recording_item != null ) {

				// Each item represents a sound file
				v.setTag( recording_item );

				// Setting an OnClick handler to play the soundfile
				v.setOnClickListener( new View.OnClickListener() {
					public void onClick( View v ) {
						// A null relative path clears the current selection. Otherwise the full
						// path becomes the selection and plays straight away.
						String recording_file_relative_path = ((PatchRecordingWrapper) v.getTag()).recording.recording_file_relative_path;

						if( recording_file_relative_path == null ) {
							resetCurrentFileAndMediaPlayer();
							Log.d( TAG, "mCurrentSoundfilePath = null" );
						}
						else {
							mCurrentSoundfileFullPath =  mMibedorRecordingsFolder + recording_file_relative_path;
							playSoundFile( mCurrentSoundfileFullPath, false );
							Log.d(TAG, "mCurrentSoundfileFullPath = '" + mCurrentSoundfileFullPath + "'" );
						}

						// Indicator of selection
						String txt = recording_file_relative_path;
						if( mLastSelected != null ) mLastSelected.setSelected( false );
						v.setSelected( true );
						mLastSelected = v;

						// Recording's Title
						if( txt != null ) {
							// Only a ".wav" extension is stripped: "take1.wav" shows as "take1",
							// while "take1.mp3" shows unchanged. When txt is null, the title stays
							// "none", as set by the reset above.
							if( txt.endsWith( ".wav" )) 
								mCurrentSoundTitle = txt.substring( 0, txt.lastIndexOf( '.' ));
							else
								mCurrentSoundTitle = txt;
							mTextViewNowPlaying.setText( mCurrentSoundTitle );
						}
					}
				});

				// Item description

				TextView tv = null;
				tv = v.findViewById( R.id.item_recording_list_entry_name );
				if (tv != null )
					tv.setText( recording_item.recording.recording_title );

				tv = v.findViewById( R.id.item_recording_list_entry_duration );
				if (tv != null ) {
					// An empty duration string hides the field instead of showing a blank.
					String dur = recording_item.recording.getDurationMMSS();
					if( dur.length() != 0 ) {
						tv.setText( dur );
						tv.setVisibility( View.VISIBLE );
					} 
					else {
						tv.setText( R.string.empty );
						tv.setVisibility( View.GONE );
					}
				}

				ImageButton item_options_button = v.findViewById( R.id.item_recording_list_entry_options_button );
				item_options_button.setOnClickListener( new View.OnClickListener() {
					public void onClick( View v ) {
						// The row's LinearLayout is taken as the button's direct parent, because
						// the wrapper tag is set on that row view.
						LinearLayout l = (LinearLayout) v.getParent();
						PatchRecordingWrapper prw = (PatchRecordingWrapper) l.getTag();
						String recording_abs_filepath = mMibedorRecordingsFolder + prw.recording.recording_file_relative_path;
						Log.i( TAG, "LOADVIEW recording options button clicked for item '" + prw.recording.recording_title + "'");
						showOptionsDialog( prw.recording, recording_abs_filepath );
					}
				});
			}

			return v;
		}
	}

	/**
	 * Bridges the MediaController to the outer mMediaPlayer. Every call reads the outer field, so
	 * it always follows the current player. Buffering is reported as 0, and pause and seek are
	 * always allowed.
	 */
	private class MyMediaControllerHandler implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
	MediaPlayer.OnErrorListener, MediaController.MediaPlayerControl {

		private MediaController mc;
		private Handler handler = new Handler();

		MyMediaControllerHandler( MediaController mc ) {
			this.mc = mc;
		}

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
		public void seekTo(int position) {
			mMediaPlayer.seekTo(position);
		}

		@Override
		public boolean isPlaying() {
			return mMediaPlayer.isPlaying();
		}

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
		public void onPrepared( MediaPlayer mediaPlayer ) {
			Log.d( TAG, "MyMediaControllerHandler.onPrepared()" );
			mc.setAnchorView( mDialogManageRecordingsHACK.findViewById( R.id.dialog_manage_recordings_listview ) );
			mc.setMediaPlayer( this);
			handler.post(new Runnable()

			{
				public void run() {
					mc.show( 0 );
					mc.setEnabled( true );
				}
			});
		}

		/**
		 * Re-shows the controller with no timeout whenever this method is called.
		 */
		public void onControllerHide() {
			mc.show( 0 );
			Log.i( TAG, "Kindle FIRE: MediaPlayer.onControllerHide()" );
		}

		@Override
		public void onCompletion( MediaPlayer mediaPlayer ) {
			// Hides the controller once playback reaches the end.
			mc.hide();
			Log.i( TAG, "MediaPlayer.onCompletion()" );
		}

		@Override
		public boolean onError( MediaPlayer mp, int what, int extra ) {
			Log.e( TAG, "MediaPlayer.onError(): what = " + what + "  extra = " + extra );
			return false;
		}

		@Override
		public int getAudioSessionId() {
			return 0;
		}
	}

}
