/*
 * Robolectric tests of application start. The tests cover the main layout and N's setup, the
 * missing SD card path, the first run that loads the demo and shows the quick help, and later
 * starts that load the table saved on pause. Each test resets the device and controls what launch
 * finds: the storage state, the first-run flag or a saved latest_patch.rtp.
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
import android.content.Context;
import android.os.Environment;
import android.view.View;

import com.mibedor.jni.N;
import com.mibedor.jni.ShadowN;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Before
	public void setUp() {
		AppHost.newDevice();
	}

	@Test
	public void startShowsTheMainLayoutAndTheEngineCallbacksSetUpTheMenu() {
		OFActivity activity = AppHost.launch();

		assertNotNull(activity.findViewById(R.id.of_gl_surface));
		assertTrue(N.isInstanceCreated());
		// The version string handed to N equals the app's version name.
		assertEquals(OFActivity.getAppVersionName(), ShadowN.getVersionString());
		assertEquals("1.0", ShadowN.getVersionString());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.button_settings).getVisibility());
		assertNotNull(activity.getCustomMenu());
	}

	// no SD card
	@Test
	public void withoutSdCardTheErrorDialogShowsAndTheAppFinishes() {
		// The storage state must be set before launch, because the check runs during startup.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		OFActivity activity = AppHost.launch();

		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(activity.getString(R.string.sd_card_or_ums_warning), shadowOf(dialog).getMessage().toString());
		// With no storage, the main surface is never inflated; the neutral button is the only way
		// out and it finishes the activity.
		assertNull(activity.findViewById(R.id.of_gl_surface));
		dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		assertTrue(AppHost.waitFor(activity::isFinishing));
	}

	// first run loads the demo and shows the quick help; leaving saves the table and the next start loads it
	@Test
	public void firstRunLoadsTheDemoThenTheNextStartLoadsTheLatestTable() {
		OFActivity first = AppHost.launch();
		// The demo loads asynchronously on first run, hence the polling.
		assertTrue(AppHost.waitFor(() -> "Loopdemo".equals(N.getCurrentPatch().getTitle())));
		Dialog quick_help = ShadowDialog.getLatestDialog();
		assertTrue(quick_help.isShowing());
		assertNotNull(quick_help.findViewById(R.id.quickhelp_imageview));
		// The first-run flag is already cleared during this launch, so a crash after it would not
		// replay the demo.
		assertFalse(new MibedorSharedPreferences(first).getIsFirstRun());

		// Pausing writes the current table to latest_patch.rtp, which the next start reads.
		first.onPause();
		File latest = new File(K.mibedor_folder_preferences + "latest_patch.rtp");
		assertTrue(latest.isFile());

		quick_help.dismiss();
		// After a new process, the saved file brings Loopdemo back and the quick help does not
		// show again.
		AppHost.newProcess();
		AppHost.launch();
		assertEquals("Loopdemo", N.getCurrentPatch().getTitle());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	// no saved table yet -> the default empty table
	@Test
	public void withoutALatestTableTheDefaultEmptyTableLoads() {
		Context context = RuntimeEnvironment.getApplication();
		// Clearing the first-run flag with no saved table makes launch fall back to an untitled
		// table with no file path.
		new MibedorSharedPreferences(context).setIsFirstRun(false);
		AppHost.launch();

		assertEquals("", N.getCurrentPatch().getTitle());
		assertEquals("", N.getCurrentPatch().getPatchFilepath(false));
	}
}
