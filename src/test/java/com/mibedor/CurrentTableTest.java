/*
 * Drives the app's current-table tab under Robolectric on a throwaway table file, checking what
 * the tab shows and what its buttons do: save, export, delete, clear, share, the table page,
 * recordings and performances. Each test first calls start, which writes a table into the sessions
 * folder, launches the activity, optionally stores community credentials, and loads the table from
 * the library. The helpers then find views in whatever tab is shown now, so any step that closes
 * or rebuilds the tab is followed by openTab. Dialog helpers always act on the latest dialog, so a
 * test must open the dialog it means just before using them.
 */
package com.mibedor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.MediaController;
import android.widget.TextView;

import com.mibedor.dialogs.FragmentMibedorWebView;
import com.mibedor.jni.N;
import com.mibedor.jni.PatchPerformance;

import community.CommunityServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.zip.ZipFile;

/** The current-table tab on a table made for the test, loaded through the library. */
@RunWith(RobolectricTestRunner.class)
public class CurrentTableTest {

	/**
	 * Set by start and read by every helper, so each test calls start before anything else.
	 */
	private OFActivity mActivity;

	/** A new device with "Night Ride" by the given author; Ann's stored credentials when logged_in; the tab open on it. */
	private void start(String author, boolean logged_in) throws IOException {
		AppHost.newDevice();
		MibedorSharedPreferences prefs = new MibedorSharedPreferences(RuntimeEnvironment.getApplication());
		// Stored before launch, since the activity is created only later in start.
		prefs.setIsFirstRun(false);
		if (logged_in) {
			// The account is registered on the server before the app gets the same credentials, so
			// the app's login check against that server can succeed.
			CommunityServer.register("ann@example.com", "Ann", "ann-secret");
			UserData ann = new UserData();
			ann.mEmailAddress = "ann@example.com";
			ann.mPassword = "ann-secret";
			prefs.setUserDataMibedorCommunity(ann);
		}
		// A table file is plain key=value lines; objects lists its objects separated by '|'.
		writeTable("Night Ride", "title=Night Ride\nauthor=" + author + "\ndescription=Slow pads\ntags=ambient, night\nobjects=loop|output\n");
		mActivity = AppHost.launch();
		if (logged_in)
			assertTrue(AppHost.waitFor(() -> OFActivity.getMibedorCommunityUserName().equals("Ann")));
		load(" - Night Ride");
	}

	/**
	 * Writes a table file as given, so tests can add tables or overwrite the current one between
	 * loads.
	 */
	private static void writeTable(String name, String text) throws IOException {
		// The folder is made first because FileWriter cannot create missing folders; the name is
		// appended directly, so the folder path must end in a separator.
		new File(K.mibedor_folder_sessions).mkdirs();
		try (FileWriter w = new FileWriter(K.mibedor_folder_sessions + name + ".rtp")) {
			w.write(text);
		}
	}

	/** Library: tap the row that ends so ("author - title"); then the current table tab. */
	private void load(String row_end) {
		AppHost.tapMenuItem(mActivity, R.string.library);
		ListView list = (ListView) mActivity.findViewById(R.id.load_view);
		// The list may fill after the tap on the library, so the row is polled for until it
		// appears.
		assertTrue(AppHost.waitFor(() -> row(list, row_end) != null));
		// The row is fetched again because the lambda's result is not kept.
		row(list, row_end).performClick();
		// The engine's current patch string ending in the same "author - title" text shows the
		// load is done before the tab is opened on it.
		assertTrue(AppHost.waitFor(() -> N.getCurrentPatch().getPatchString().endsWith(row_end)));
		openTab();
	}

	/**
	 * Builds each row afresh through the adapter and returns the first whose name text ends with
	 * row_end; null if there is no adapter yet or no row matches.
	 */
	private static View row(ListView list, String row_end) {
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (((TextView) row.findViewById(R.id.patch_list_item_name)).getText().toString().endsWith(row_end))
				return row;
		}
		return null;
	}

	/** Back to the table, then the current table tab, built anew. */
	private void openTab() {
		AppHost.tapMenuItem(mActivity, R.string.table);
		AppHost.tapMenuItem(mActivity, R.string.current_table);
	}

	/**
	 * Looked up on every call, since the tab's views change each time openTab rebuilds it.
	 */
	private View tab() {
		return AppHost.shownTab(mActivity).getView();
	}

	private TextView text(int id) {
		return tab().findViewById(id);
	}

	private void tap(int id) {
		tab().findViewById(id).performClick();
		// The condition is never met, so this only pauses after the click for its effects to land.
		AppHost.waitFor(() -> false, 100);
	}

	/**
	 * Cast to AlertDialog, so callers must have just opened an alert; the share and recording
	 * dialogs are read through ShadowDialog directly instead.
	 */
	private static AlertDialog latest() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private static String message() {
		// String.valueOf turns a missing message into "null" instead of throwing.
		return String.valueOf(shadowOf(latest()).getMessage());
	}

	private static String title() {
		return String.valueOf(shadowOf(latest()).getTitle());
	}

	/** Types into the latest text dialog and presses its button. */
	private static void enter(String text, int button) {
		AlertDialog dialog = latest();
		((EditText) shadowOf(dialog).getView()).setText(text);
		dialog.getButton(button).performClick();
		AppHost.waitFor(() -> false, 100);
	}

	private static void press(int button) {
		latest().getButton(button).performClick();
		AppHost.waitFor(() -> false, 100);
	}

	/** Rec, a while, stop (the tab closes while recording): the save options show. */
	private void record(long millis) throws InterruptedException {
		// The first tap starts recording; the sleep sets how long the take runs.
		tap(R.id.table_properties_button_start_stop_recording);
		Thread.sleep(millis);
		// The tab has closed by now, so it is reopened before the second tap stops the recording
		// and the save options appear.
		openTab();
		tap(R.id.table_properties_button_start_stop_recording);
	}

	/**
	 * Records 1100 ms, picks the second save option and saves; the kept file is the first entry of
	 * the sharing folder, which on a new device holds only this one.
	 */
	private File keepForSharing() throws InterruptedException {
		record(1100);
		// Item 1 leads to the save-for-sharing dialog; item 0 would keep the take as a sample.
		shadowOf(latest()).clickOnItem(1);
		AppHost.waitFor(() -> false, 100);
		ShadowDialog.getLatestDialog().findViewById(R.id.save_recording_for_sharing_button_save).performClick();
		return new File(K.mibedor_folder_recordings_for_sharing).listFiles()[0];
	}

	/**
	 * Same start, sleep, reopen, stop order as record, then names the performance in the text
	 * dialog that follows.
	 */
	private void recordPerformance(String name, long millis) throws InterruptedException {
		tap(R.id.table_properties_button_start_stop_recording_performance);
		Thread.sleep(millis);
		openTab();
		tap(R.id.table_properties_button_start_stop_recording_performance);
		enter(name, AlertDialog.BUTTON_POSITIVE);
	}

	private ListView performancesList() {
		tap(R.id.table_properties_button_performances_list);
		// The list lives in the dialog the button opens, not in the tab.
		return ShadowDialog.getLatestDialog().findViewById(R.id.current_performances_listview);
	}

	/** Save under the same name: the table becomes Ann's, as sharing needs. */
	private void saveAsAnn() {
		// The confirmation is accepted with the name already in the box, so the title stays the
		// same while the author becomes the logged-in user.
		tap(R.id.table_properties_button_table_save);
		press(AlertDialog.BUTTON_POSITIVE);
		openTab();
	}

	/** Share button of the tab (enabled once the login check is back), then the dialog's share button. */
	private Dialog share() {
		// The share button is disabled until the login check returns, so it is polled for before
		// the tap.
		assertTrue(AppHost.waitFor(() -> tab().findViewById(R.id.table_properties_button_table_share).isEnabled()));
		tap(R.id.table_properties_button_table_share);
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The dialog's own button also starts disabled, so it is waited for in the same way.
		assertTrue(AppHost.waitFor(() -> dialog.findViewById(R.id.table_share_button_share).isEnabled()));
		((TextView) dialog.findViewById(R.id.table_share_comment_edit_text)).setText("Late night pads");
		// The returned dialog lets callers read its fields and check later whether it is still
		// showing.
		dialog.findViewById(R.id.table_share_button_share).performClick();
		return dialog;
	}

	// full interface; a table with a feature not bought gets the reduced one listing it
	@Test
	public void theTabShowsTheTableAndReducesItselfForFeaturesNotBought() throws IOException {
		start("Bob", false);
		assertEquals("Night Ride", text(R.id.table_properties_table_title_text).getText().toString());
		assertEquals("Bob", text(R.id.table_properties_author_text).getText().toString());
		assertEquals("Slow pads", text(R.id.table_properties_description_text).getText().toString());
		assertEquals("ambient, night", text(R.id.table_properties_tags_text).getText().toString());
		// The button's text is its label followed by the performance count in parentheses.
		assertEquals(mActivity.getString(R.string.performances_list) + " (0)", text(R.id.table_properties_button_performances_list).getText().toString());
		// With no recordings yet the manage button stays disabled.
		assertFalse(text(R.id.table_properties_button_manage_and_share_recordings).isEnabled());
		assertEquals(View.VISIBLE, tab().findViewById(R.id.table_save_export_share_section).getVisibility());
		assertEquals(View.VISIBLE, tab().findViewById(R.id.login_to_save_tables_with_your_name).getVisibility());
		assertEquals(View.GONE, tab().findViewById(R.id.missing_features_listview).getVisibility());

		// The features line names a feature this device has not bought, which should switch the
		// tab to its reduced form.
		writeTable("FM Bells", "title=FM Bells\nauthor=Bob\nobjects=fm|output\nfeatures=com.mibedor.object.fm\n");
		load(" - FM Bells");
		assertEquals(View.GONE, tab().findViewById(R.id.table_save_export_share_section).getVisibility());
		assertEquals(View.GONE, tab().findViewById(R.id.table_properties_button_start_stop_recording_performance).getVisibility());
		assertEquals(View.GONE, tab().findViewById(R.id.login_to_save_tables_with_your_name).getVisibility());
		LinearLayout missing = tab().findViewById(R.id.missing_features_listview);
		assertEquals(View.VISIBLE, missing.getVisibility());
		// before the store has set up billing a row says "-"; after, the product's name
		assertEquals("-", ((TextView) missing.getChildAt(missing.getChildCount() - 1)).getText().toString());
		AppHost.tapMenuItem(mActivity, R.string.inapp_store);
		// Opening the store sets up billing; once getInAppBilling is non-null the rebuilt tab can
		// show the product's name instead of "-".
		assertTrue(AppHost.waitFor(() -> OFActivity.getInAppBilling() != null));
		openTab();
		missing = tab().findViewById(R.id.missing_features_listview);
		assertEquals("com.mibedor.object.fm", ((TextView) missing.getChildAt(missing.getChildCount() - 1)).getText().toString());
	}

	// the table is saved under the new name by the logged-in author, with its artwork
	@Test
	public void saveWritesTheTableUnderTheNameWithTheAuthorAndArtwork() throws IOException {
		// An empty author with a logged-in user checks that saving fills in that user's name.
		start("", true);
		tap(R.id.table_properties_button_table_save);
		enter("Night Ride II", AlertDialog.BUTTON_POSITIVE);

		File saved = new File(K.mibedor_folder_sessions + "Night Ride II.rtp");
		String text = new String(Files.readAllBytes(saved.toPath()));
		// The file text is the assertion message, so a failure shows what was written.
		assertTrue(text, text.contains("author=Ann") && text.contains("tags=ambient, night"));
		// the artwork is made before the new title is set, so it bears the old one
		assertTrue(text.contains("artwork=Night Ride-artwork.png"));
		// A length above zero shows the artwork holds data and is not just an empty file.
		assertTrue(new File(K.mibedor_folder_artworks + "Night Ride-artwork.png").length() > 0);
		assertEquals("Night Ride II", text(R.id.table_properties_table_title_text).getText().toString());
		assertEquals("Ann", text(R.id.table_properties_author_text).getText().toString());
	}

	// a table whose screenshot is no readable picture is still saved, without artwork
	@Test
	public void saveKeepsATableWhoseScreenshotIsNoPicture() throws IOException {
		start("Bob", false);
		// The shadow otherwise accepts any bytes as an image.
		ShadowBitmapFactory.setAllowInvalidImageData(false); // decoded as on a device: no picture, no bitmap
		// Text bytes stand in the table's screenshot slot, so decoding it gives no bitmap.
		Files.write(new File(K.mibedor_folder_sessions + "Night Ride.png").toPath(), "no picture".getBytes());
		tap(R.id.table_properties_button_table_save);
		enter("Night Ride II", AlertDialog.BUTTON_POSITIVE);
		assertTrue(new File(K.mibedor_folder_sessions + "Night Ride II.rtp").isFile());
	}

	// a blank name, or another author's table under its own name, is refused and nothing is saved
	@Test
	public void saveRefusesABlankNameAndAnotherAuthorsTitle() throws IOException {
		start("Bob", true);
		// Read before the attempts and compared at the end, to show the file was never rewritten.
		long before = new File(K.mibedor_folder_sessions + "Night Ride.rtp").lastModified();
		tap(R.id.table_properties_button_table_save);
		AlertDialog name_dialog = latest();
		enter("   ", AlertDialog.BUTTON_POSITIVE);
		assertEquals(mActivity.getString(R.string.title_must_not_be_empty), message());
		// The name dialog stays up after the refusal, so it can be reused below.
		assertTrue(name_dialog.isShowing());

		// Dismisses the error message, after which the name dialog is again the one to type into.
		press(AlertDialog.BUTTON_POSITIVE);
		((EditText) shadowOf(name_dialog).getView()).setText("Night Ride"); // Bob's title
		// Clicked through the kept reference, since the latest dialog is no longer the name
		// dialog.
		name_dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHost.waitFor(() -> false, 100);
		assertEquals(mActivity.getString(R.string.table_already_existing), message());
		assertEquals(before, new File(K.mibedor_folder_sessions + "Night Ride.rtp").lastModified());
		// The engine's current table keeps its original author after the refused save.
		assertEquals("Bob", N.getCurrentPatch().getAuthor());
	}

	@Test
	public void exportWritesTheTableArchiveAndSaysSo() throws IOException {
		start("Bob", false);
		tap(R.id.table_properties_button_export_patch_to_sd);
		File rtz = new File(K.mibedor_folder_exports + "Night Ride.rtz");
		// Polls until both the archive exists and the success box shows, since export may finish
		// after the tap returns.
		assertTrue(AppHost.waitFor(() -> rtz.isFile() && title().equals("Export succesfull")));
		assertEquals("patch exported to:\n" + rtz.getPath(), message());
		try (ZipFile zip = new ZipFile(rtz)) {
			// The archive holds the table file under its own name, read back to check its fields
			// survived.
			String text = new String(zip.getInputStream(zip.getEntry("Night Ride.rtp")).readAllBytes());
			assertTrue(text, text.contains("description=Slow pads") && text.contains("tags=ambient, night"));
		}
	}

	@Test
	public void deleteAsksThenTheEngineRemovesTheTable() throws IOException {
		start("Bob", false);
		tap(R.id.table_properties_button_table_delete);
		// The confirmation shows the table as "author - title".
		assertEquals("Bob - Night Ride", message());
		assertTrue(new File(K.mibedor_folder_sessions + "Night Ride.rtp").exists());
		// The neutral button confirms; the file stays until then.
		press(AlertDialog.BUTTON_NEUTRAL);
		assertFalse(new File(K.mibedor_folder_sessions + "Night Ride.rtp").exists());
	}

	@Test
	public void clearEmptiesTheTableAndGoesBackToIt() throws IOException {
		start("Bob", false);
		tap(R.id.table_properties_button_remove_all_objects);
		// Clearing closes the menu and leaves no tab shown.
		assertFalse(mActivity.getCustomMenu().isShowing());
		assertEquals(null, AppHost.shownTab(mActivity));
		// The current table is written to latest_patch.rtp so its emptied object list can be read
		// from disk.
		N.saveLatestPatch();
		String text = new String(Files.readAllBytes(new File(K.mibedor_folder_preferences + "latest_patch.rtp").toPath()));
		assertTrue(text, text.contains("objects=\n") && text.contains("title=Night Ride"));
	}

	// export, then upload with the cover, tags and comment; "sharing ok" and the export is removed
	@Test
	public void shareUploadsTheExportedTableAsTheAuthor() throws Exception {
		start("", true);
		saveAsAnn();
		// One recorded performance, so the server should count 1.
		recordPerformance("Take one", 300);
		Dialog dialog = share();
		assertEquals("Night Ride", ((TextView) dialog.findViewById(R.id.table_share_table_title_text_view)).getText().toString());
		assertEquals("ambient, night", ((TextView) dialog.findViewById(R.id.table_share_tags_edit_text)).getText().toString());

		// Polled until the result box ends with the sharing-ok text.
		assertTrue(AppHost.waitFor(() -> message().endsWith(mActivity.getString(R.string.table_sharing_ok))));
		CommunityServer.Table table = CommunityServer.tables().get(0);
		assertEquals("Night Ride by Ann", table.title + " by " + table.author);
		assertEquals("ambient, night|Late night pads|1", table.tags + "|" + table.description + "|" + table.numPerformances);
		// A non-empty cover, and the size reported for the table equals the uploaded archive's
		// length.
		assertTrue(table.cover.length() > 0 && table.rtpFilesize == table.rtz.length());
		// The export made for the upload no longer exists afterwards.
		assertFalse(new File(K.mibedor_folder_exports + "Night Ride.rtz").exists());
		// Accepting the result box also closes the share dialog.
		press(AlertDialog.BUTTON_POSITIVE);
		assertFalse(dialog.isShowing());
	}

	// an upload cancelled from its progress box leaves the app's requests working; the next share goes through
	@Test
	public void aShareCancelledWhileUploadingCanBeSharedAgain() throws Exception {
		start("", true);
		saveAsAnn();
		share();
		// A one-slot array lets the lambda hand back the box it found, as a lambda cannot assign a
		// local variable.
		ProgressDialog[] box = new ProgressDialog[1];
		assertTrue(AppHost.waitFor(() -> (box[0] = uploadBox()) != null));
		// Cancelling the box stops the upload, and the app should show its upload error.
		box[0].cancel();
		assertTrue(AppHost.waitFor(() -> title().equals(mActivity.getString(R.string.upload_error))));
		// A second share in the same session must then get through to the ok message.
		share();
		assertTrue(AppHost.waitFor(() -> message().endsWith(mActivity.getString(R.string.table_sharing_ok))));
	}

	/** The share's progress box once the upload has been sent (it can then be cancelled). */
	private static ProgressDialog uploadBox() {
		// Only a progress box with an "Uploading" message and a cancel listener counts, so a box
		// shown before the upload is sent is skipped.
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d instanceof ProgressDialog && String.valueOf(shadowOf((ProgressDialog) d).getMessage()).startsWith("Uploading") && shadowOf(d).getOnCancelListener() != null)
				return (ProgressDialog) d;
		return null;
	}

	// only the logged-in author may share; the server's reason shows when it refuses; over 20 MB is not sent
	@Test
	public void shareNeedsTheAuthorAndShowsTheServersReason() throws Exception {
		start("Bob", true);
		// Waits the whole second so the login check has surely come back before the button is
		// checked as disabled.
		AppHost.waitFor(() -> false, 1000);
		// The stored user is not the table's author, so sharing stays off.
		assertFalse(tab().findViewById(R.id.table_properties_button_table_share).isEnabled());

		writeTable("Untitled", "author=Ann\nobjects=loop\n");
		// A table without a title is listed as "[no title]".
		load("Ann - [no title]");
		share();
		assertTrue(AppHost.waitFor(() -> title().equals(mActivity.getString(R.string.upload_error))));
		// The server's reason follows "error: " on the last line of the message.
		assertTrue(message(), message().endsWith("\nerror: missing title"));

		writeTable("Big", "title=Big\nauthor=Ann\nrecordings=big.wav\n");
		// 21 << 20 is 22,020,096 bytes; the fixed seed makes the random bytes the same on every
		// run.
		byte[] noise = new byte[21 << 20];
		new Random(1).nextBytes(noise);
		Files.write(new File(K.mibedor_folder_recordings_for_sharing + "big.wav").toPath(), noise);
		load("Ann - Big");
		share();
		// The size check refuses before upload: a toast with the limit, an error box, and no table
		// reaches the server.
		assertTrue(AppHost.waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Error: exported table cannot exceed")));
		assertEquals(mActivity.getString(R.string.error), message());
		assertTrue(CommunityServer.tables().isEmpty());
	}

	// once the server knows the table, its page opens in the community tab
	@Test
	public void theTablePageButtonOpensTheSharedTablesPage() throws Exception {
		start("", true);
		saveAsAnn();
		share();
		assertTrue(AppHost.waitFor(() -> !CommunityServer.tables().isEmpty()));
		openTab();
		// The page button becomes enabled only once the server knows the shared table, so it is
		// polled for.
		assertTrue(AppHost.waitFor(() -> tab().findViewById(R.id.table_properties_button_visit_table_page).isEnabled()));
		tap(R.id.table_properties_button_visit_table_page);
		assertTrue(AppHost.shownTab(mActivity) instanceof FragmentMibedorWebView);
		String page = CommunityServer.tables().get(0).pageUrl();
		// Waits for the community web view to exist and to have loaded exactly the table's page
		// address.
		assertTrue(AppHost.waitFor(() -> AppHost.communityWebView(tab()) != null && page.equals(shadowOf(AppHost.communityWebView(tab())).getLastLoadedUrl())));
	}

	// a recording kept as a sample, and one kept for sharing (added to the table's recordings)
	@Test
	public void aRecordingIsKeptAsASampleOrForSharing() throws Exception {
		start("Bob", false);
		record(1100);
		shadowOf(latest()).clickOnItem(0);
		AppHost.waitFor(() -> false, 100);
		// The neutral button saves the sample under the typed name.
		enter("Bass take", AlertDialog.BUTTON_NEUTRAL);
		long bytes = new File(K.mibedor_folder_recorded_samples + "Bass take.wav").length();
		// The size must be at least 44 + 176400 = 176,444 bytes and under 44 + 1,764,000 =
		// 1,764,044 bytes, bounds set around a 1100 ms take.
		assertTrue("" + bytes, bytes >= 44 + 176400 && bytes < 44 + 176400 * 10);
		// The temporary recording file is gone once the sample is kept.
		assertFalse(new File(K.mibedor_filepath_temp_recording).exists());

		openTab();
		File kept = keepForSharing();
		// "Bob - Night Ride " is 17 characters, so the kept name starts with author, title and a
		// space, followed by a stamp.
		assertEquals("Bob - Night Ride " , kept.getName().substring(0, 17));
		// The engine lists the file among the table's recordings by its name.
		assertEquals(kept.getName(), N.getAudioRecordings("Night Ride.rtp")[0].recording_file_relative_path);
		assertEquals(mActivity.getString(R.string.manage_and_share_recordings) + " (1)", text(R.id.table_properties_button_manage_and_share_recordings).getText().toString());

		// cancel drops the recording and closes the dialog
		openTab();
		record(300);
		shadowOf(latest()).clickOnItem(1);
		AppHost.waitFor(() -> false, 100);
		Dialog dropped = ShadowDialog.getLatestDialog();
		dropped.findViewById(R.id.save_recording_for_sharing_button_cancel).performClick();
		assertFalse(dropped.isShowing());
		assertFalse(new File(K.mibedor_filepath_temp_recording).exists());
	}

	// a recording kept just after midnight is stamped with hour 00, not 24
	@Test
	public void aRecordingKeptJustAfterMidnightIsStampedHour00() throws Exception {
		TimeZone zone = TimeZone.getDefault();
		// The offset is minus the current time of day in UTC, so local time is just past midnight:
		// at 13:30 UTC the offset is -13.5 h and the clock reads 00:00, leaving the 1100 ms take
		// well inside hour 00.
		TimeZone.setDefault(new SimpleTimeZone((int) -(System.currentTimeMillis() % 86400000L), "now 00:00"));
		try {
			start("Bob", false);
			String name = keepForSharing().getName();
			assertTrue(name, name.contains("_00-"));
		} finally {
			// Restored in finally so later tests in the same run keep the original zone.
			TimeZone.setDefault(zone);
		}
	}

	// the panel lists the recording with its duration; play, set as ringtone, delete, back
	@Test
	public void theRecordingsPanelPlaysSetsTheRingtoneDeletesAndGoesBack() throws Exception {
		// Every media source reports a 1000 ms duration with no preparation delay, so the shown
		// duration falls in 0:01 to 0:09.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		start("Bob", false);
		File kept = keepForSharing();
		tap(R.id.table_properties_button_manage_and_share_recordings);
		View panel = mActivity.findViewById(R.id.dialog_manage_recordings_linear_layout);
		assertEquals(View.VISIBLE, panel.getVisibility());
		ListView list = (ListView) mActivity.findViewById(R.id.dialog_manage_recordings_listview);
		View row = list.getAdapter().getView(0, null, list);
		assertTrue(((TextView) row.findViewById(R.id.item_recording_list_entry_duration)).getText().toString().matches("0:0[1-9]"));

		row.performClick();
		// The controller and player are private fields of the recordings panel, read by
		// reflection.
		MediaController controller = ReflectionHelpers.getField(mActivity.mDialogManageRecordings, "mMediaController");
		MediaPlayer player = ReflectionHelpers.getField(mActivity.mDialogManageRecordings, "mMediaPlayer");
		assertTrue(AppHost.waitFor(controller::isShowing));
		String name = kept.getName().replace(".wav", "");
		// The now-playing text is the file name without its .wav ending.
		assertEquals(name, ((TextView) mActivity.findViewById(R.id.dialog_manage_recordings_now_playing_text)).getText().toString());

		row.findViewById(R.id.item_recording_list_entry_options_button).performClick();
		// Option 1 sets the recording as ringtone; option 0 below deletes it.
		shadowOf(latest()).clickOnItem(1);
		assertEquals(mActivity.getString(R.string.ringtone_set), message());
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(mActivity, RingtoneManager.TYPE_RINGTONE));
		List<ShadowContentResolver.InsertStatement> inserts = shadowOf(mActivity.getContentResolver()).getInsertStatements();
		// The media store entry made for the ringtone carries the app's name as artist.
		assertEquals(mActivity.getString(R.string.app_name), inserts.get(inserts.size() - 1).getContentValues().getAsString(MediaStore.Audio.Media.ARTIST));
		// the media store refuses the entry this time: an error, and the ringtone stays
		ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new RefusingMediaStore());
		row.findViewById(R.id.item_recording_list_entry_options_button).performClick();
		shadowOf(latest()).clickOnItem(1);
		assertEquals(mActivity.getString(R.string.error), message());
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(mActivity, RingtoneManager.TYPE_RINGTONE));

		row.findViewById(R.id.item_recording_list_entry_options_button).performClick();
		shadowOf(latest()).clickOnItem(0);
		// The neutral button confirms the delete.
		press(AlertDialog.BUTTON_NEUTRAL);
		assertFalse(kept.exists());
		assertEquals(0, list.getAdapter().getCount());

		mActivity.findViewById(R.id.dialog_manage_recordings_button_back).performClick();
		AppHost.waitFor(() -> false, 200);
		assertEquals(View.GONE, panel.getVisibility());
		assertFalse(controller.isShowing());
		// END means the player was released when the panel closed.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
		assertEquals(mActivity.getString(R.string.manage_and_share_recordings) + " (0)", text(R.id.table_properties_button_manage_and_share_recordings).getText().toString());
	}

	// a performance is recorded and saved under its name; while one plays the button stops it
	@Test
	public void aPerformanceIsRecordedUnderItsNameAndThePlayingOneCanBeStopped() throws Exception {
		start("Bob", false);
		recordPerformance("Take one", 2500);
		PatchPerformance performance = N.getCurrentPatchPerformances()[0];
		assertEquals("Take one", performance.performance_title);
		// The take ran through the 2500 ms sleep, so its duration must be at least that long; the
		// duration string is the failure message.
		assertTrue(performance.performance_duration_msecs_string, performance.getDurationMsecs() >= 2500);
		assertTrue(new File(K.mibedor_folder_performances + performance.performance_file_relative_path).isFile());
		assertEquals(mActivity.getString(R.string.performances_list) + " (1)", text(R.id.table_properties_button_performances_list).getText().toString());

		ListView list = performancesList();
		list.getAdapter().getView(0, null, list).performClick();
		assertTrue(AppHost.waitFor(N::isPerformancePlaying));
		openTab();
		// While a performance plays, the record button becomes a stop button.
		assertEquals(mActivity.getString(R.string.stop_performance_playback), text(R.id.table_properties_button_start_stop_recording_performance).getText().toString());
		tap(R.id.table_properties_button_start_stop_recording_performance);
		assertFalse(N.isPerformancePlaying());
		assertEquals(mActivity.getString(R.string.start_recording_performance), text(R.id.table_properties_button_start_stop_recording_performance).getText().toString());
	}

	// the list shows name and duration; a tap plays it; the options delete it
	@Test
	public void thePerformancesListPlaysAndDeletes() throws Exception {
		start("Bob", false);
		recordPerformance("Take one", 1100);
		ListView list = performancesList();
		Dialog dialog = ShadowDialog.getLatestDialog();
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Take one", ((TextView) row.findViewById(R.id.performance_name)).getText().toString());
		assertTrue(((TextView) row.findViewById(R.id.performance_duration)).getText().toString().matches("0:0[1-9]"));
		row.performClick();
		assertTrue(AppHost.waitFor(N::isPerformancePlaying));
		// Tapping a row starts playback and closes the list dialog.
		assertFalse(dialog.isShowing());

		openTab();
		list = performancesList();
		dialog = ShadowDialog.getLatestDialog();
		list.getAdapter().getView(0, null, list).findViewById(R.id.load_performance_options_button).performClick();
		// The positive button of the options dialog deletes the performance.
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals(0, N.getCurrentPatchPerformances().length);
		// Deleting also removes its file, leaving the performances folder empty.
		assertEquals(0, new File(K.mibedor_folder_performances).list().length);
		assertFalse(dialog.isShowing());
		assertEquals(mActivity.getString(R.string.performances_list) + " (0)", text(R.id.table_properties_button_performances_list).getText().toString());
	}

	/** A media store that takes no new entry. */
	private static class RefusingMediaStore extends ContentProvider {
		public boolean onCreate() { return true; }
		public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) { return null; }
		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String where, String[] args) { return 0; }
		public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
	}
}
