/*
 * Robolectric tests of the custom menu. Each test gets a reset device and a freshly launched
 * activity from setUp. It then drives clicks, MENU key presses or menu taps through AppHost. The
 * checks are on which fragment tab shows, whether the menu is open, and whether the settings
 * button is visible. No test relies on state left by another.
 */
package com.mibedor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.mibedor.dialogs.FragmentCurrentPatchProperties;
import com.mibedor.dialogs.FragmentSettings;
import com.mibedor.dialogs.FragmentTablesLibrary;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {

	/**
	 * Replaced in every setUp, so each test works on its own activity instance.
	 */
	private OFActivity mActivity;

	@Before
	public void setUp() {
		// The device is reset before launch so the activity starts from the cleared state rather
		// than one left by an earlier test.
		AppHost.newDevice();
		mActivity = AppHost.launch();
	}

	@Test
	public void theSettingsButtonOpensTheMenuAndEachItemItsTab() {
		mActivity.findViewById(R.id.button_settings).performClick();
		// The condition never holds, so this simply lets 100 units of queued work run; the menu
		// opens and its first tab is attached after the click has returned.
		AppHost.waitFor(() -> false, 100);

		assertTrue(mActivity.getCustomMenu().isShowing());
		List<String> captions = new ArrayList<String>();
		for (TextView item : AppHost.menuItems())
			captions.add(item.getText().toString());
		// Exactly five captions are required, though only two of them are named; adding or
		// removing a menu item breaks this count.
		assertEquals(5, captions.size());
		assertTrue(captions.contains(mActivity.getString(R.string.community)));
		assertTrue(captions.contains(mActivity.getString(R.string.inapp_store)));
		// Opening the menu lands on the patch properties tab, and the settings button is hidden
		// while the menu is up.
		assertTrue(AppHost.shownTab(mActivity) instanceof FragmentCurrentPatchProperties);
		assertEquals(View.GONE, mActivity.findViewById(R.id.button_settings).getVisibility());

		AppHost.tapMenuItem(mActivity, R.string.library);
		assertTrue(AppHost.shownTab(mActivity) instanceof FragmentTablesLibrary);

		mActivity.findViewById(R.id.settings_button_for_header).performClick();
		AppHost.waitFor(() -> false, 100);
		assertTrue(AppHost.shownTab(mActivity) instanceof FragmentSettings);

		// The table item closes the menu entirely: no tab remains and the settings button comes
		// back, reversing every state checked after the first click.
		AppHost.tapMenuItem(mActivity, R.string.table);
		assertFalse(mActivity.getCustomMenu().isShowing());
		assertEquals(null, AppHost.shownTab(mActivity));
		assertEquals(View.VISIBLE, mActivity.findViewById(R.id.button_settings).getVisibility());
	}

	// the MENU key toggles the menu
	@Test
	public void theMenuKeyShowsAndHidesTheMenu() {
		mActivity.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		assertTrue(mActivity.getCustomMenu().isShowing());
		// The same MENU key-down sent to the already open menu closes it, so the key toggles
		// rather than only opening.
		mActivity.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		assertFalse(mActivity.getCustomMenu().isShowing());
	}

	// the community tab needs a connection
	@Test
	public void withoutAConnectionTheCommunityItemAsksForTheNetworkSettings() {
		ConnectivityManager cm = (ConnectivityManager) mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network is how the shadow reports no connection; the community tap then
		// asks about network settings and leaves the properties tab in place instead of switching.
		shadowOf(cm).setActiveNetworkInfo(null);
		AppHost.tapMenuItem(mActivity, R.string.community);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(mActivity.getString(R.string.open_network_settings_question), shadowOf(dialog).getMessage().toString());
		assertTrue(AppHost.shownTab(mActivity) instanceof FragmentCurrentPatchProperties);
	}
}
