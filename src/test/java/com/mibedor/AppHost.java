package com.mibedor;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.parse.PushService;

import community.CommunityServer;

import org.onepf.oms.OpenIabHelper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * The host's part in the tests: a device with a mounted SD card, the community server stand-in
 * running with no data, the app started from its launcher as a new process would start it, the
 * main looper run until a result is there, and the user's taps on the custom menu.
 */
public class AppHost {

	public static final File SDCARD = new File("target/sdcard").getAbsoluteFile();

	/**
	 * An empty, mounted SD card, an empty community server, a billing store with no purchases, no push
	 * subscriptions; the app's static state as in a new process.
	 */
	public static void newDevice() {
		CommunityServer.start();
		CommunityServer.reset();
		((Map<?, ?>) getStatic(OpenIabHelper.class, "sPurchases")).clear();
		((Set<?>) getStatic(PushService.class, "cSubscriptions")).clear();
		deleteRecursively(SDCARD);
		SDCARD.mkdirs();
		ShadowEnvironment.setExternalStorageDirectory(SDCARD.toPath());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		newProcess();
	}

	/** The statics a new process of the app starts without. */
	public static void newProcess() {
		setStatic(OFActivity.class, "cMibedorPreferences", null);
		setStatic(OFActivity.class, "cNativeInitDone", false);
		setStatic(OFActivity.class, "cInAppBilling", null);
		setStatic(OFActivity.class, "cIsRecordingAudio", false);
		setStatic(OFActivity.class, "cIsRecordingPerformance", false);
		setStatic(MibedorUserTransactionsManager.class, "cIsInitialized", false);
	}

	public static OFActivity launch() {
		return launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
	}

	/** Starts the app with the intent and lets the engine's start (and what it loads) finish. */
	public static OFActivity launch(Intent intent) {
		ActivityController<OFActivity> controller = Robolectric.buildActivity(OFActivity.class, intent).setup();
		waitFor(() -> false, 300);
		return controller.get();
	}

	/** Runs the main looper, with background tasks going on, until done or the time is up. */
	public static boolean waitFor(BooleanSupplier done, long millis) {
		long end = System.currentTimeMillis() + millis;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean())
				return true;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		} while (System.currentTimeMillis() < end);
		shadowOf(Looper.getMainLooper()).idle();
		return done.getAsBoolean();
	}

	public static boolean waitFor(BooleanSupplier done) {
		return waitFor(done, 10000);
	}

	/** The custom menu's items, as the screen shows them. */
	public static List<TextView> menuItems() {
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		List<TextView> items = new ArrayList<TextView>();
		collectTextViews(popup.getContentView(), items);
		return items;
	}

	/** Opens the menu with the settings button unless it shows, then taps the item with that caption. */
	public static void tapMenuItem(OFActivity activity, int caption_id) {
		if (!activity.getCustomMenu().isShowing()) {
			activity.findViewById(R.id.button_settings).performClick();
			waitFor(() -> false, 100);
		}
		for (TextView item : menuItems())
			if (item.getText().toString().equals(activity.getString(caption_id)))
				item.performClick();
		waitFor(() -> false, 100);
	}

	/** Opens the settings tab with the current table tab's header button. */
	public static void openSettings(OFActivity activity) {
		activity.findViewById(R.id.button_settings).performClick();
		waitFor(() -> false, 100);
		activity.findViewById(R.id.settings_button_for_header).performClick();
		waitFor(() -> false, 100);
	}

	/** Opens the account options from the settings tab. */
	public static Dialog openAccountOptions(OFActivity activity) {
		openSettings(activity);
		activity.findViewById(R.id.menu_settings_button_user_account).performClick();
		return ShadowDialog.getLatestDialog();
	}

	/** Community credentials as an earlier login stored them. */
	public static void storeCommunityLogin(String email, String password) {
		UserData user_data = new UserData();
		user_data.mEmailAddress = email;
		user_data.mPassword = password;
		new MibedorSharedPreferences(RuntimeEnvironment.getApplication()).setUserDataMibedorCommunity(user_data);
	}

	/** The message of the latest alert dialog. */
	public static String shownMessage() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog == null ? "" : String.valueOf(shadowOf(dialog).getMessage());
	}

	/** Taps a login button of the account options, fills in the login dialog it opens and taps its login button. */
	public static Dialog logIn(Dialog options, int login_button_id, String user, String password) {
		options.findViewById(login_button_id).performClick();
		waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.user_login_dialog_button_login) != null);
		Dialog login = ShadowDialog.getLatestDialog();
		((EditText) login.findViewById(R.id.user_login_dialog_user_or_email_edit_text)).setText(user);
		((EditText) login.findViewById(R.id.user_login_dialog_password_edit_text)).setText(password);
		login.findViewById(R.id.user_login_dialog_button_login).performClick();
		return login;
	}

	/** The web view the community page adds under root, or null while none shows there. */
	public static WebView communityWebView(View root) {
		ViewGroup holder = root == null ? null : root.findViewById(R.id.webview_from_code);
		return holder == null || holder.getChildCount() == 0 ? null : (WebView) holder.getChildAt(0);
	}

	/** The text a dialog shows in the view with that id. */
	public static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	/** The fragment the menu shows, or null over the table. */
	public static Fragment shownTab(OFActivity activity) {
		return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_menus_area);
	}

	private static void collectTextViews(View view, List<TextView> items) {
		if (view instanceof TextView)
			items.add((TextView) view);
		else if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collectTextViews(((ViewGroup) view).getChildAt(i), items);
	}

	static Object getStatic(Class<?> cls, String name) {
		try {
			Field field = cls.getDeclaredField(name);
			field.setAccessible(true);
			return field.get(null);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	static void setStatic(Class<?> cls, String name, Object value) {
		try {
			Field field = cls.getDeclaredField(name);
			field.setAccessible(true);
			field.set(null, value);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	static void deleteRecursively(File file) {
		File[] children = file.listFiles();
		if (children != null)
			for (File child : children)
				deleteRecursively(child);
		file.delete();
	}
}
