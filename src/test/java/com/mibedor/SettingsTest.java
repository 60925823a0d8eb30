/*
 * Robolectric tests of the dialogs reached from the Settings tab: engine options, the manual, the
 * quick help and the about box. Every dialog is reached through tapSettings, which walks the menu,
 * the header settings button and then one Settings button, and returns the latest dialog. Option
 * values are checked through N, and their persistence is checked across a simulated process
 * restart. Manual checks go through ShadowWebView and ShadowN.isRunning, and the quick help is
 * checked page by page.
 */
package com.mibedor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.mibedor.dialogs.FragmentSettings;
import com.mibedor.jni.N;
import com.mibedor.jni.ShadowN;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	private OFActivity mActivity;

	@Before
	public void setUp() {
		AppHost.newDevice();
		mActivity = AppHost.launch();
	}

	// the header settings button of the tab the menu opens, then a button of the Settings tab
	private Dialog tapSettings(int button_id) {
		// The path is fixed: the menu opens on its first tab, whose header settings button swaps
		// to the Settings tab, and button_id is only found there. Each wait lets the previous
		// step's posted work finish before the next click.
		mActivity.findViewById(R.id.button_settings).performClick();
		AppHost.waitFor(() -> false, 100);
		mActivity.findViewById(R.id.settings_button_for_header).performClick();
		AppHost.waitFor(() -> false, 100);
		assertTrue(AppHost.shownTab(mActivity) instanceof FragmentSettings);
		mActivity.findViewById(button_id).performClick();
		AppHost.waitFor(() -> false, 100);
		// Whatever dialog was created last; if the click opened none, this is an older dialog and
		// later asserts on it would mislead.
		return ShadowDialog.getLatestDialog();
	}

	// each change goes to the engine, which keeps it for the next start
	@Test
	public void engineSettingsAreSentToTheEngineAndKept() {
		Dialog d = tapSettings(R.id.menu_settings_button_mibedor_settings);
		// The engine settings dialog uses the DialogFade window animation.
		assertEquals(R.style.DialogFade, d.getWindow().getAttributes().windowAnimations);
		// Each checkbox click flips its state; from the defaults this leaves horizontal drag on
		// and the rotation handle off, as the N checks below show.
		d.findViewById(R.id.horizontal_drag).performClick();
		d.findViewById(R.id.rotation_handle_enabled).performClick();
		d.findViewById(R.id.button_dock_position_right).performClick();
		((Spinner) d.findViewById(R.id.record_sync_spinner)).setSelection(1);
		// Spinner.setSelection delivers its selection callback through the message queue, so this
		// wait is needed before N reflects position 1.
		AppHost.waitFor(() -> false, 100);

		assertTrue(N.isAzymuthMappedToX());
		assertFalse(N.isRotationHandleEnabled());
		// The right dock button maps to dock position 1, and spinner position 1 means quantized
		// but not to the bar.
		assertEquals(1, N.getDockPosition());
		assertTrue(N.isRecordingQuantized());
		assertFalse(N.isRecordingQuantizedToBar());

		// the engine keeps them for the next start
		d.findViewById(R.id.dialog_settings_real_button_back).performClick();
		assertFalse(d.isShowing());
		// After a new process and launch, the dialog is rebuilt from scratch, so the values seen
		// here must come from what N kept.
		AppHost.newProcess();
		mActivity = AppHost.launch();
		d = tapSettings(R.id.menu_settings_button_mibedor_settings);
		assertTrue(((CheckBox) d.findViewById(R.id.horizontal_drag)).isChecked());
		assertFalse(((CheckBox) d.findViewById(R.id.rotation_handle_enabled)).isChecked());
		assertEquals(1, ((Spinner) d.findViewById(R.id.record_sync_spinner)).getSelectedItemPosition());
	}

	// the dialog shows what the engine holds (and doesn't change it)
	@Test
	public void theSettingsDialogShowsTheEngineValues() {
		// These are set before the dialog exists, so the checks below prove the dialog reads N
		// when it is built.
		N.setLongHoldToRotateEnabled(true);
		N.setRotationHandleEnabled(false);
		N.setDockPosition(1);
		N.setRecordingQuantized(true);
		N.setRecordingQuantizedToBar(true);

		Dialog d = tapSettings(R.id.menu_settings_button_mibedor_settings);
		assertFalse(((CheckBox) d.findViewById(R.id.horizontal_drag)).isChecked());
		assertTrue(((CheckBox) d.findViewById(R.id.long_hold_to_rotate)).isChecked());
		assertFalse(((CheckBox) d.findViewById(R.id.rotation_handle_enabled)).isChecked());
		// Quantized plus the bar flag gives position 2. With the previous test this gives the
		// mapping 0 = not quantized, 1 = quantized, 2 = quantized to bar.
		assertEquals(2, ((Spinner) d.findViewById(R.id.record_sync_spinner)).getSelectedItemPosition());
		// Building the dialog wrote nothing back: the dock position and the bar flag are
		// unchanged.
		assertEquals(1, N.getDockPosition());
		assertTrue(N.isRecordingQuantizedToBar());

		// the bar flag alone reads as not quantized
		d.dismiss();
		N.setRecordingQuantized(false);
		// The Settings tab is still shown after the dismiss, so its button is clicked directly
		// without going through tapSettings again.
		mActivity.findViewById(R.id.menu_settings_button_mibedor_settings).performClick();
		d = ShadowDialog.getLatestDialog();
		// The bar flag is still true, yet the spinner shows 0, so the not-quantized state takes
		// precedence over the bar flag.
		assertEquals(0, ((Spinner) d.findViewById(R.id.record_sync_spinner)).getSelectedItemPosition());
	}

	// the manual from the data folder; the engine stops while it shows
	@Test
	public void theManualShowsWithItsButtonsAndTheEngineStopsMeanwhile() {
		Dialog d = tapSettings(R.id.menu_settings_button_mibedor_help);
		WebView web = d.findViewById(R.id.mibedor_manual_webview);
		ShadowWebView shadow = shadowOf(web);
		assertEquals(K.mibedor_path_manual_index_file, shadow.getLastLoadedUrl());
		assertTrue(new File(K.mibedor_path_manual_index_file.substring("file://".length())).isFile());
		assertTrue(d.isShowing());
		// While the manual shows, ShadowN reports not running and no tab is attached.
		assertFalse(ShadowN.isRunning());
		assertEquals(null, AppHost.shownTab(mActivity));

		// a link followed: the page loads in the view (the history stands for the loads)
		String page = K.mibedor_path_manual_index_file + "#objects";
		// A true return means the client handled the link itself, and the last loaded URL shows it
		// loaded the page in this same view.
		assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(web, page));
		assertEquals(page, shadow.getLastLoadedUrl());
		// The shadow does not build history from loads, so two entries are pushed by hand before
		// onPageFinished lets the client update its buttons.
		shadow.pushEntryToHistory(K.mibedor_path_manual_index_file);
		shadow.pushEntryToHistory(page);
		shadow.getWebViewClient().onPageFinished(web, page);
		ImageView back = d.findViewById(R.id.webview_button_back);
		assertEquals(R.drawable.nav_back, shadowOf(back.getDrawable()).getCreatedFromResId());
		back.performClick();
		// Back and forward are checked by invocation counts only, since the shadow does not move
		// through the pushed history.
		assertEquals(1, shadow.getGoBackInvocations());
		d.findViewById(R.id.webview_button_forward).performClick();
		assertEquals(1, shadow.getGoForwardInvocations());
		d.findViewById(R.id.webview_button_home).performClick();
		assertEquals(K.mibedor_path_manual_index_file, shadow.getLastLoadedUrl());

		// The show button belongs to the activity layout, not the dialog, so it stays reachable
		// while the dialog is hidden.
		View show = mActivity.findViewById(R.id.webview_button_show);
		// Minimize hides the dialog without discarding it, shows the show button and lets ShadowN
		// run again; show reverses all three.
		d.findViewById(R.id.webview_button_minimize).performClick();
		assertFalse(d.isShowing());
		assertEquals(View.VISIBLE, show.getVisibility());
		assertTrue(ShadowN.isRunning());
		show.performClick();
		assertTrue(d.isShowing());
		assertEquals(View.GONE, show.getVisibility());
		assertFalse(ShadowN.isRunning());

		// Close hides the dialog and restarts ShadowN just as minimize does, but it leaves no show
		// button path in this test.
		d.findViewById(R.id.webview_button_close).performClick();
		assertFalse(d.isShowing());
		assertTrue(ShadowN.isRunning());
	}

	// nine pictures with captions; next after the last closes
	@Test
	public void quickHelpStepsThroughNinePagesAndClosesAfterTheLast() {
		Dialog d = tapSettings(R.id.menu_settings_button_mibedor_quickhelp);
		TextView caption = d.findViewById(R.id.quickhelp_caption);
		TextView step = d.findViewById(R.id.quickhelp_step);
		ImageView image = d.findViewById(R.id.quickhelp_imageview);
		View next = d.findViewById(R.id.quickhelp_button_next);
		View previous = d.findViewById(R.id.quickhelp_button_previous);
		assertEquals(mActivity.getString(R.string.quickhelp_dock), caption.getText().toString());
		assertEquals("1 / 9", step.getText().toString());
		// On page 1 the previous button is disabled, so stepping back from the start is
		// impossible.
		assertFalse(previous.isEnabled());

		// Eight clicks go from page 1 to page 9.
		for (int i = 1; i < 9; i++)
			next.performClick();
		assertEquals("9 / 9", step.getText().toString());
		assertEquals(mActivity.getString(R.string.quickhelp_options_button), caption.getText().toString());
		assertEquals(R.drawable.quickhelp_options_button, shadowOf(image.getDrawable()).getCreatedFromResId());
		previous.performClick();
		// Page 8 carries the dock buttons caption and picture, so captions and images move
		// together.
		assertEquals(mActivity.getString(R.string.quickhelp_dock_buttons), caption.getText().toString());
		assertEquals(R.drawable.quickhelp_dock_buttons, shadowOf(image.getDrawable()).getCreatedFromResId());

		// From page 8, the first next returns to page 9 with the dialog still showing; the second
		// next, past the last page, dismisses it.
		next.performClick();
		assertTrue(d.isShowing());
		next.performClick();
		assertFalse(d.isShowing());
	}

	@Test
	public void aboutShowsTheVersion() {
		Dialog d = tapSettings(R.id.menu_settings_button_about_mibedor);
		assertTrue(d.isShowing());
		// The version text is checked as a full literal, so any change to the version name or the
		// wording breaks it.
		assertEquals("Version 1.0", ((TextView) d.findViewById(R.id.versionTextView)).getText().toString());
		d.findViewById(R.id.dialog_about_mibedor_button_back).performClick();
		assertFalse(d.isShowing());
	}
}
