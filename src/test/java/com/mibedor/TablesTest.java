/*
 * Checks the table library, community downloads and table files opened through ACTION_VIEW intents
 * under Robolectric. Each test writes .rtp tables, PNG artworks or zipped .rtz tables to disk,
 * then drives the app and checks list rows, thumbnails, dialogs, messages and
 * N.getCurrentPatch().getTitle(). openLibrary, row and rowText read rows straight from the
 * library's adapter. shareTable and download reach the community through the app's own login,
 * upload and web view callbacks. Later outcomes are polled with AppHost.waitFor, and some tests
 * expect its false result to show that something did not happen in time.
 */
package com.mibedor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.mibedor.dialogs.FragmentMibedorWebView;
import com.mibedor.dialogs.FragmentTablesLibrary;
import com.mibedor.jni.N;
import com.mibedor.listeners.ListenerUserTransactions;

import community.CommunityServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class TablesTest {

	/**
	 * Filled by AppHost.launch() in each test that calls openLibrary, thumbnails, shareTable or
	 * download, since all of these read it.
	 */
	private OFActivity mActivity;

	@Before
	public void setUp() {
		AppHost.newDevice();
	}

	// user tables sorted, demos after; recordings, size, thumbnail; a tap loads or installs; empty table; delete
	@Test
	public void theLibraryListsLoadsInstallsAndDeletesTables() throws Exception {
		mActivity = AppHost.launch();
		// The artwork name is resolved in K.mibedor_folder_artworks, as the cache key checked
		// below shows, and 'a.wav|b.wav' counts as two recordings.
		writeTable(new File(K.mibedor_folder_sessions + "zeta.rtp"), "zeta", "Me", "recordings=a.wav|b.wav\nartwork=zeta.png\n");
		writePng(new File(K.mibedor_folder_artworks + "zeta.png"), 8);
		writeRtz(new File(K.mibedor_folder_sessions + "alpha.rtz"), "Alpha", 0);

		ListView list = openLibrary();
		// A .rtz row shows its file name and an .rtp row shows 'author - title'; user rows come
		// sorted, with the demo table last.
		assertEquals("alpha.rtz", rowText(list, 0, R.id.patch_list_item_name));
		assertEquals("Me - zeta", rowText(list, 1, R.id.patch_list_item_name));
		assertEquals("Mibedor - Loopdemo", rowText(list, 2, R.id.patch_list_item_name));
		assertEquals(3, list.getAdapter().getCount());
		assertEquals(mActivity.getString(R.string.audio_recordings) + ": 2", rowText(list, 1, R.id.patch_list_item_audio_recordings));
		assertTrue(rowText(list, 1, R.id.patch_list_item_estimated_size).endsWith(" B"));
		// Building a row puts its thumbnail in the fragment's cache, keyed by the artwork's full
		// path.
		assertTrue(thumbnails().containsKey(K.mibedor_folder_artworks + "zeta.png"));

		row(list, 0).performClick();
		assertTrue(AppHost.waitFor(() -> "Alpha".equals(N.getCurrentPatch().getTitle())));
		assertNull(AppHost.shownTab(mActivity));

		list = openLibrary();
		// alpha.rtz stays after installing, so there are now four rows: 'alpha.rtz', 'Me - zeta',
		// the installed 'you - Alpha' (writeRtz writes author=you) and the demo. The delete below
		// brings the count back to three.
		assertEquals("you - Alpha", rowText(list, 2, R.id.patch_list_item_name));
		row(list, 1).performClick();
		assertTrue(AppHost.waitFor(() -> "zeta".equals(N.getCurrentPatch().getTitle())));

		openLibrary();
		mActivity.findViewById(R.id.dialog_my_tables_button_load_default_empty_table).performClick();
		assertEquals("", N.getCurrentPatch().getTitle());
		assertTrue(AppHost.waitFor(() -> AppHost.shownTab(mActivity) == null));

		list = openLibrary();
		// a load asked for again while one runs leaves no progress dialog behind
		FragmentTablesLibrary library = (FragmentTablesLibrary) AppHost.shownTab(mActivity);
		library.refreshContents();
		// refreshContents shows its progress dialog at once, so the latest dialog belongs to the
		// first call.
		ProgressDialog first = (ProgressDialog) ShadowDialog.getLatestDialog();
		library.refreshContents();
		assertTrue(AppHost.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing()));
		assertFalse(first.isShowing());
		row(list, 0).findViewById(R.id.patch_list_item_options_button).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		// list is reassigned above, so it is not effectively final and a lambda cannot capture it;
		// this copy can.
		ListView refreshed = list;
		assertTrue(AppHost.waitFor(() -> rowText(refreshed, 0, R.id.patch_list_item_name).equals("Me - zeta")));
		assertEquals(3, list.getAdapter().getCount());
		assertFalse(new File(K.mibedor_folder_sessions + "alpha.rtz").exists());
	}

	// a changed artwork is decoded again, an unchanged one comes from the cache
	@Test
	public void aThumbnailIsDecodedAgainWhenItsFileChanges() throws Exception {
		mActivity = AppHost.launch();
		File artwork = new File(K.mibedor_folder_artworks + "zeta.png");
		writeTable(new File(K.mibedor_folder_sessions + "zeta.rtp"), "zeta", "Me", "artwork=zeta.png\n");
		writePng(artwork, 8);
		writeTable(new File(K.mibedor_folder_sessions + "zulu.rtp"), "zulu", "Me", "artwork=zulu.png\n");
		writeTable(new File(K.mibedor_folder_artworks + "zulu.png"), "not", "a", "picture");
		// Robolectric's BitmapFactory then returns null for data that is not an image, instead of
		// a placeholder bitmap.
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		ListView list = openLibrary();
		// a row recycled for a table whose artwork is no picture shows no thumbnail
		View recycled = row(list, 0);
		list.getAdapter().getView(1, recycled, list);
		assertNull(((BitmapDrawable) ((ImageView) recycled.findViewById(R.id.patch_list_item_screenshot)).getDrawable()).getBitmap());
		row(list, 0);
		// Each row() call binds row 0 afresh, and an unchanged file gives back the very same cache
		// entry.
		BitmapWithFileTimestamp first = thumbnails().get(artwork.getPath());
		row(list, 0);
		assertSame(first, thumbnails().get(artwork.getPath()));

		writePng(artwork, 16);
		// Setting the time 2000 ms past the cached one keeps the change visible even where file
		// times are stored to whole seconds.
		artwork.setLastModified(first.mLastModifiedTimestamp + 2000);
		row(list, 0);
		BitmapWithFileTimestamp second = thumbnails().get(artwork.getPath());
		assertNotSame(first, second);
		assertEquals(artwork.lastModified(), second.mLastModifiedTimestamp);
	}

	// a table shared on the community is downloaded from its page, installed and loaded
	@Test
	public void aTableDownloadedFromTheCommunityIsInstalledAndLoaded() throws Exception {
		mActivity = AppHost.launch();
		File rtz = new File(AppHost.SDCARD, "Groove.rtz");
		writeRtz(rtz, "Groove", 0);
		shareTable(rtz);

		// the same file from a site that is not the community is not taken
		download(CommunityServer.tables().get(0).downloadUrl().replace("vendor.example", "localhost"));
		// No file reaches the temp folder within 1000 ms; here waitFor's false is the expected
		// result.
		assertFalse(AppHost.waitFor(() -> new File(K.mibedor_folder_temp + "Groove.rtz").exists(), 1000));
		download(CommunityServer.tables().get(0).downloadUrl());
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		assertEquals("style", mActivity.getResources().getResourceTypeName(ShadowDialog.getLatestDialog().getWindow().getAttributes().windowAnimations));
		assertTrue(AppHost.waitFor(() -> "Groove".equals(N.getCurrentPatch().getTitle())));
		// The .rtz is kept in the temp folder, and its recording, named from the lowercased title,
		// is unpacked for sharing.
		assertTrue(new File(K.mibedor_folder_temp + "Groove.rtz").isFile());
		assertTrue(new File(K.mibedor_folder_recordings_for_sharing + "groove.wav").isFile());
		assertNull(AppHost.shownTab(mActivity));
	}

	// a download that fails (the table is gone from the server) says it was interrupted, to the user and the listener
	@Test
	public void aFailedDownloadSaysItWasInterrupted() throws Exception {
		mActivity = AppHost.launch();
		// No table was shared in this test, so the server has nothing at this URL.
		download("http://vendor.example/community/download/1/Gone.rtz");
		String interrupted = mActivity.getString(R.string.table_download_interrupted);
		assertTrue(AppHost.waitFor(() -> AppHost.shownMessage().equals(interrupted)));
		assertTrue(ShadowToast.showedToast(interrupted));
	}

	// a table whose unpacked size is more than the free space is refused and removed
	@Test
	public void aDownloadedTableTooLargeForTheFreeSpaceIsRefusedAndRemoved() throws Exception {
		mActivity = AppHost.launch();
		File rtz = new File(AppHost.SDCARD, "Huge.rtz");
		// Each pad entry claims 0xfffffffe bytes, so usable/0xfffffffe + 2 entries claim more than
		// the usable space. With 10737418240 bytes usable the quotient is 2, so 4 entries claim
		// 17179869176 bytes.
		writeRtz(rtz, "Huge", AppHost.SDCARD.getUsableSpace() / 0xfffffffeL + 2);
		shareTable(rtz);
		// Kept to show below that the refused table was never loaded.
		String title = N.getCurrentPatch().getTitle();

		download(CommunityServer.tables().get(0).downloadUrl());
		// The amount follows the required space label, so only the start of the message is
		// compared.
		String refusal = mActivity.getString(R.string.table_installing_error_not_enough_space) + "\n" + mActivity.getString(R.string.required_space);
		assertTrue(AppHost.waitFor(() -> AppHost.shownMessage().startsWith(refusal)));
		assertFalse(new File(K.mibedor_folder_temp + "Huge.rtz").exists());
		assertEquals(title, N.getCurrentPatch().getTitle());
	}

	// a table file sent to the app is installed once at start, and when the app runs; a return to the app keeps the user's table
	@Test
	public void aTableFileSentToTheAppIsInstalledAndLoaded() throws Exception {
		File beat = new File(AppHost.SDCARD, "Download/Beat.rtz");
		File bass = new File(AppHost.SDCARD, "Download/Bass.rtz");
		writeRtz(beat, "Beat", 0);
		writeRtz(bass, "Bass", 0);
		ActivityController<OFActivity> app = Robolectric.buildActivity(OFActivity.class, view(beat)).setup();
		assertTrue(AppHost.waitFor(() -> "Beat".equals(N.getCurrentPatch().getTitle())));
		N.loadDefaultEmptyTable();
		String empty = N.getCurrentPatch().getTitle();
		// A pause and resume with the same intent must not bring Beat back. The 300 ms wait only
		// gives such work time to run, and its result is ignored.
		app.pause().resume();
		AppHost.waitFor(() -> false, 300);
		assertEquals(empty, N.getCurrentPatch().getTitle());
		app.newIntent(view(bass));
		assertTrue(AppHost.waitFor(() -> "Bass".equals(N.getCurrentPatch().getTitle())));
		AppHost.waitFor(() -> false, 300);
		assertEquals("Bass", N.getCurrentPatch().getTitle());

		// This is a new process with an activity that has no intent, so Beat comes in only through
		// newIntent.
		AppHost.newProcess();
		app = Robolectric.buildActivity(OFActivity.class).setup();
		AppHost.waitFor(() -> false, 300);
		app.newIntent(view(beat));
		assertTrue(AppHost.waitFor(() -> "Beat".equals(N.getCurrentPatch().getTitle())));
	}

	private static Intent view(File file) {
		return new Intent(Intent.ACTION_VIEW, Uri.fromFile(file));
	}

	/**
	 * Waits until the list has an adapter and the latest dialog, the loading one, is closed; the
	 * wait's result is not checked.
	 */
	private ListView openLibrary() {
		AppHost.tapMenuItem(mActivity, R.string.library);
		ListView list = (ListView) mActivity.findViewById(R.id.load_view);
		AppHost.waitFor(() -> list.getAdapter() != null && !ShadowDialog.getLatestDialog().isShowing());
		return list;
	}

	/**
	 * No convertView is passed, so each call binds a new row and looks up its thumbnail in the
	 * cache again.
	 */
	private static View row(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	private static String rowText(ListView list, int position, int id) {
		return ((TextView) row(list, position).findViewById(id)).getText().toString();
	}

	/**
	 * Works only while the library fragment is the shown tab, since it reads that fragment's cache
	 * field directly.
	 */
	private HashMap<String, BitmapWithFileTimestamp> thumbnails() {
		return ((FragmentTablesLibrary) AppHost.shownTab(mActivity)).mBitmapsBySourceFilepath;
	}

	// through the app's own upload, as a logged-in author shares a table
	private void shareTable(File rtz) throws Exception {
		CommunityServer.register("dj@example.org", "dj", "password1");
		// A one-slot array, because the anonymous listener can only capture effectively final
		// locals. A login success sets it; a failure leaves it false, so the wait below fails.
		boolean[] done = new boolean[1];
		ListenerUserTransactions then = new ListenerUserTransactions() {
			public void onSuccess(String msg) {
				done[0] = true;
			}

			public void onFailure(String msg) {
			}
		};
		MibedorUserTransactionsManager.tryLogin("dj@example.org", "password1", then);
		assertTrue(AppHost.waitFor(() -> done[0]));
		File cover = new File(AppHost.SDCARD, "cover.png");
		writePng(cover, 4);
		// The title is the file name without '.rtz', so Groove.rtz is shared as 'Groove'.
		mActivity.mUserTransactionsManager.tryUploadTable(new ProgressDialog(mActivity), rtz.getName().replace(".rtz", ""),
				rtz.getPath(), rtz.length(), cover.getPath(), "", "", "", 0, then);
		assertTrue(AppHost.waitFor(() -> CommunityServer.tables().size() == 1));
	}

	// the community tab's web view is told of a download by the page's link, as the WebView would tell it
	private void download(String url) throws Exception {
		AppHost.tapMenuItem(mActivity, R.string.community);
		FragmentMibedorWebView tab = (FragmentMibedorWebView) AppHost.shownTab(mActivity);
		WebView web = AppHost.communityWebView(tab.getView());
		// The client must take the download link itself and return true, rather than let the page
		// load it.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url));
		// Opening the URL fetches its Content-Disposition, type and length for the download
		// listener; the user agent is passed as empty.
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		shadowOf(web).getDownloadListener().onDownloadStart(url, "", c.getHeaderField("Content-Disposition"), c.getContentType(),
				c.getContentLengthLong());
		c.disconnect();
	}

	/**
	 * Writes title, author and objects lines, then more as given, so more must end each of its own
	 * lines with a newline.
	 */
	private static void writeTable(File file, String title, String author, String more) throws Exception {
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		out.write(("title=" + title + "\nauthor=" + author + "\nobjects=loop|output\n" + more).getBytes("UTF-8"));
		out.close();
	}

	private static void writePng(File file, int size) throws Exception {
		file.getParentFile().mkdirs();
		ImageIO.write(new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB), "png", file);
	}

	// <title>.rtp and a recording; padding entries are each said to unpack to almost 4 GB
	private static void writeRtz(File file, String title, long padding) throws Exception {
		file.getParentFile().mkdirs();
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file));
		zip.putNextEntry(new ZipEntry(title + ".rtp"));
		zip.write(("title=" + title + "\nauthor=you\nrecordings=" + title.toLowerCase() + ".wav\nfile=" + title + ".rtp\n").getBytes("UTF-8"));
		zip.putNextEntry(new ZipEntry("Recordings/" + title.toLowerCase() + ".wav"));
		zip.write(new byte[64]);
		for (int i = 0; i < padding; i++)
			zip.putNextEntry(new ZipEntry("pad" + i));
		zip.close();
		if (padding == 0)
			return;
		RandomAccessFile raf = new RandomAccessFile(file, "rw");
		byte[] data = new byte[(int) raf.length()];
		raf.readFully(data);
		// Patches each central directory header (signature PK\1\2) whose name, at offset 46,
		// starts with 'p'. The 4 bytes at offset 24, the uncompressed size, become 0xfffffffe
		// little-endian, because 0xffffffff would send readers to a Zip64 field. A title must
		// therefore not start with a lowercase 'p'.
		for (int i = 0; i + 46 < data.length; i++)
			if (data[i] == 'P' && data[i + 1] == 'K' && data[i + 2] == 1 && data[i + 3] == 2 && data[i + 46] == 'p') {
				raf.seek(i + 24);
				raf.write(new byte[] { (byte) 0xfe, (byte) 0xff, (byte) 0xff, (byte) 0xff });
			}
		raf.close();
	}
}
