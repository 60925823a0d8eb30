/*
 * Robolectric tests of SoundCloud login, logout and sharing a recording, run against the
 * in-process CommunityServer. A logged-in session is marked by the wrapper.ser file in the
 * preferences folder, so each test checks its existence rather than its content. Login and upload
 * run asynchronously, so results are polled with AppHost.waitFor. The sharing test first builds a
 * community table, a recorded take and a session, then uploads through the share dialog.
 */
package com.mibedor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.widget.EditText;
import android.widget.ListView;

import com.mibedor.jni.N;
import com.mibedor.jni.Patch;
import com.mibedor.listeners.ListenerUserTransactions;

import community.CommunityServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SoundcloudTest {

	/**
	 * No launch happens here, because the sharing test must store a community login before the
	 * activity starts.
	 */
	@Before
	public void setUp() {
		AppHost.newDevice();
	}

	private static File session() {
		return new File(K.mibedor_folder_preferences + "wrapper.ser");
	}

	@Test
	public void loginWritesTheSessionFileAndLogoutDeletesIt() {
		OFActivity activity = AppHost.launch();
		Dialog options = AppHost.openAccountOptions(activity);
		Dialog login = AppHost.logIn(options, R.id.user_account_options_button_soundcloud_login_logout, "", "");
		// Both validation messages are joined with no separator, and the login dialog stays open.
		assertEquals("invalid user nameinvalid password", AppHost.shownMessage());
		assertTrue(login.isShowing());

		AppHost.logIn(options, R.id.user_account_options_button_soundcloud_login_logout, "ann-sc", "sc-password");
		// The single-argument waitFor polls until the condition holds; it is needed because the
		// session file is written after the login call returns.
		assertTrue(AppHost.waitFor(session()::exists));
		assertTrue(AppHost.waitFor(() -> activity.getString(R.string.logged_in).equals(AppHost.text(options, R.id.user_account_options_soundcloud_login_status))));
		assertEquals("User name: ann-sc", AppHost.text(options, R.id.user_account_options_soundcloud_login_details_username));
		assertEquals("SoundCloud: Logout", AppHost.text(options, R.id.user_account_options_button_soundcloud_login_logout));

		// Logout acts at once: the file is gone and the status is reset with no wait needed.
		options.findViewById(R.id.user_account_options_button_soundcloud_login_logout).performClick();
		assertFalse(session().exists());
		assertEquals(activity.getString(R.string.not_logged_in), AppHost.text(options, R.id.user_account_options_soundcloud_login_status));
		assertEquals("", OFActivity.getSoundCloudUserName());
	}

	// the server refuses a blank user name
	@Test
	public void aRefusedLoginLeavesNoSessionFile() {
		OFActivity activity = AppHost.launch();
		Dialog options = AppHost.openAccountOptions(activity);
		// A name of only spaces passes the local check, reaches the server and is refused there.
		Dialog login = AppHost.logIn(options, R.id.user_account_options_button_soundcloud_login_logout, "   ", "sc-password");
		// The refusal toast is the login title and the error joined by a newline.
		String refused = activity.getString(R.string.login) + "\n" + activity.getString(R.string.login_error);
		assertTrue(AppHost.waitFor(() -> refused.equals(ShadowToast.getTextOfLatestToast())));
		assertFalse(session().exists());
		assertTrue(login.isShowing());
		assertEquals(activity.getString(R.string.not_logged_in), AppHost.text(options, R.id.user_account_options_soundcloud_login_status));
	}

	@Test
	public void aRecordingIsSharedOnSoundcloudAndPairedWithTheTable() {
		// The account is registered and its login stored before launch, so the activity logs in by
		// itself at start.
		CommunityServer.register("ann@example.org", "Ann", "secret-pw1");
		AppHost.storeCommunityLogin("ann@example.org", "secret-pw1");
		OFActivity activity = AppHost.launch();
		assertTrue(AppHost.waitFor(() -> "Ann".equals(OFActivity.getMibedorCommunityUserName())));

		// earlier: the table shared on the community, a recording of it, the SoundCloud login
		Patch table = N.getCurrentPatch();
		table.exportAsync(activity, null, null, "Ann");
		File rtz = table.getExportRtpFile();
		assertTrue(AppHost.waitFor(rtz::exists));
		// The callbacks do nothing, so the upload's result is observed only through
		// CommunityServer.tables() below.
		activity.mUserTransactionsManager.tryUploadTable(new ProgressDialog(activity), table.getTitle(), rtz.getPath(), rtz.length(),
				K.mibedor_filepath_default_artwork, "", "", "", 0, new ListenerUserTransactions() {
					public void onSuccess(String msg) {
					}

					public void onFailure(String msg) {
					}
				});
		String take = K.mibedor_folder_recordings_for_sharing + "take1.wav";
		N.startRecording(take);
		// Recording for 200 units gives the take a non-empty file.
		AppHost.waitFor(() -> false, 200);
		N.stopRecording();
		table.appendAudioRecording("take1.wav");
		// The media player shadow needs a registered duration (200) for this data source, or
		// preparing the take would fail.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(take), new ShadowMediaPlayer.MediaInfo(200, 0));
		MibedorSoundcloud.loginSoundCloud(activity, "ann-sc", "sc-password", null, null, null);
		// Sharing needs both a SoundCloud session and exactly one community table, so the wait
		// covers both.
		assertTrue(AppHost.waitFor(() -> session().exists() && CommunityServer.tables().size() == 1));

		activity.findViewById(R.id.button_settings).performClick();
		AppHost.waitFor(() -> false, 100);
		activity.findViewById(R.id.table_properties_button_manage_and_share_recordings).performClick();
		ListView list = (ListView) activity.findViewById(R.id.dialog_manage_recordings_listview);
		// Clicking the first row selects the take, which the share button then acts on.
		list.getAdapter().getView(0, null, list).performClick();
		activity.findViewById(R.id.dialog_manage_recordings_button_share).performClick();
		Dialog share = ShadowDialog.getLatestDialog();
		EditText title = share.findViewById(R.id.table_share_soundcloud_title_edit_text);
		// The share dialog pre-fills the title with the table title.
		assertEquals("Loopdemo", title.getText().toString());

		// An empty title is rejected locally, before any upload starts.
		title.setText("");
		share.findViewById(R.id.table_share_soundcloud_button_share).performClick();
		assertEquals(activity.getString(R.string.title_must_not_be_empty), AppHost.shownMessage());
		title.setText("First take");
		share.findViewById(R.id.table_share_soundcloud_button_share).performClick();
		// The wait covers both the uploaded track and the table's track list, which is updated as
		// a separate step.
		assertTrue(AppHost.waitFor(() -> CommunityServer.tracks().size() == 1 && !CommunityServer.tables().get(0).tracks.isEmpty()));
		CommunityServer.Track track = CommunityServer.tracks().get(0);
		assertEquals("First take", track.title);
		assertEquals("demo loop mibedor mobile", track.tags);
		// The uploaded audio has the same length as the recorded wav file.
		assertEquals(new File(take).length(), track.audio.length());
		assertTrue(track.artwork != null);
		// The table's first track entry is the track's permalink, which is what pairs the
		// recording with its table.
		assertEquals(track.permalinkUrl, CommunityServer.tables().get(0).tracks.get(0));
		assertTrue(AppHost.waitFor(() -> AppHost.shownMessage().endsWith("\n" + track.permalinkUrl)));

		// the login before the next upload is refused (the stored password no longer taken): the share ends with the error
		UserData changed = OFActivity.getSoundcloudUserData();
		// A blank stored password makes the next login fail. The share then ends with
		// sharing_canceled, and the server still holds only one track.
		changed.mPassword = "";
		OFActivity.setSoundcloudUserData(changed);
		share.findViewById(R.id.table_share_soundcloud_button_share).performClick();
		assertTrue(AppHost.waitFor(() -> activity.getString(R.string.sharing_canceled).equals(AppHost.shownMessage())));
		assertEquals(1, CommunityServer.tracks().size());
	}
}
