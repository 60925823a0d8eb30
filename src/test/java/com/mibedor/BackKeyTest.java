/*
 * Checks the order in which OFActivity handles the back key. Each press first closes whatever is
 * open (engine menus, the recordings panel, a menu tab), and only a press with nothing open brings
 * up the quit dialog. back sends one key-up and returns a quit dialog only when a new dialog is
 * showing. Setup waits for the demo table to load and dismisses the dialog left showing at start.
 */
package com.mibedor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.KeyEvent;
import android.view.View;

import com.mibedor.jni.N;
import com.mibedor.jni.ShadowN;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class BackKeyTest {

	private OFActivity mActivity;

	@Before
	public void setUp() {
		AppHost.newDevice();
		mActivity = AppHost.launch();
		// Waits until the engine's current table is the demo, so each test starts on a loaded
		// table.
		AppHost.waitFor(() -> "Loopdemo".equals(N.getCurrentPatch().getTitle()));
		ShadowDialog.getLatestDialog().dismiss();
	}

	// a back key press; the quit dialog if it shows
	private AlertDialog back() {
		// Comparing the latest dialog before and after the key press tells a newly shown dialog
		// from one that was already there.
		Dialog before = ShadowDialog.getLatestDialog();
		mActivity.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		AppHost.waitFor(() -> false, 100);
		Dialog after = ShadowDialog.getLatestDialog();
		return after != before && after.isShowing() ? (AlertDialog) after : null;
	}

	// the engine's menus and the recordings panel, then the tabs, then the quit dialog; No stays
	@Test
	public void backClosesTheMenusInTurnThenAsksToQuit() {
		View panel = mActivity.findViewById(R.id.dialog_manage_recordings_linear_layout);
		// Adds a recording to the demo table before opening the panel that lists recordings.
		N.appendAudioRecording("take.wav", "Loopdemo.rtp");
		mActivity.findViewById(R.id.button_settings).performClick();
		AppHost.waitFor(() -> false, 100);
		mActivity.findViewById(R.id.table_properties_button_manage_and_share_recordings).performClick();
		AppHost.waitFor(() -> false, 100);
		assertEquals(View.VISIBLE, panel.getVisibility());
		ShadowN.openTableMenu();
		// One press closes both the engine menu and the recordings panel, and no quit dialog
		// shows.
		assertNull(back());
		assertEquals(View.GONE, panel.getVisibility());

		AppHost.tapMenuItem(mActivity, R.string.library);
		assertNotNull(AppHost.shownTab(mActivity));
		// The tab and the custom menu both close with one press.
		assertNull(back());
		assertNull(AppHost.shownTab(mActivity));
		assertFalse(mActivity.getCustomMenu().isShowing());

		AlertDialog quit = back();
		assertEquals(mActivity.getString(R.string.quit), shadowOf(quit).getMessage().toString());
		// No dismisses the quit dialog but leaves the task in front and the engine running.
		quit.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		AppHost.waitFor(() -> false, 100);
		assertFalse(quit.isShowing());
		assertFalse(shadowOf(mActivity).isTaskMovedToBack());
		assertTrue(ShadowN.isRunning());
	}

	// an engine menu alone holds the quit dialog back; Yes stops the performance, the recording
	// and the engine, and moves the task back
	@Test
	public void quittingStopsEverythingAndMovesTheTaskBack() throws IOException {
		// The performance file is written into the performances folder so the engine can load it
		// by name.
		FileWriter performance = new FileWriter(K.mibedor_folder_performances + "long.rtperf");
		performance.write("title=long\nduration=600000\n");
		performance.close();
		N.loadAndPlayPerformanceAsync(mActivity, "long.rtperf", "long");
		assertTrue(AppHost.waitFor(N::isPerformancePlaying));
		AppHost.waitFor(() -> false, 100);
		OFActivity.startRecordingAudio(K.mibedor_filepath_temp_recording);

		ShadowN.openTableMenu();
		assertNull(back());
		// The first press closes only the engine menu; the second brings up the quit dialog, which
		// is answered Yes.
		back().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHost.waitFor(() -> false, 100);
		assertFalse(N.isPerformancePlaying());
		// The recording's file must exist after quitting.
		assertTrue(new File(K.mibedor_filepath_temp_recording).isFile());
		assertFalse(ShadowN.isRunning());
		assertTrue(shadowOf(mActivity).isTaskMovedToBack());
	}
}
