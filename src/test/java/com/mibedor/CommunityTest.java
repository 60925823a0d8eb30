/*
 * Tests the community features through the UI against the CommunityServer that AppHost starts. The
 * areas covered are login at start, the community tab's web view and how its client treats each
 * kind of link, the share and upgrade links, and the account dialogs for login, logout,
 * registration and password reminders. Each test starts a new device with one registered account,
 * Ann, so a new registration becomes the server's second account. Results are read from the latest
 * alert's message, each web view's last loaded URL, the cookies and the server's records.
 */
package com.mibedor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.mibedor.utils.Utils;

import community.CommunityServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class CommunityTest {

	/**
	 * Ann's credentials, registered on the server by setUp; some tests also store them as an
	 * earlier login so the app logs in at launch.
	 */
	private static final String EMAIL = "ann@example.org", PASSWORD = "secret-pw1";
	private static final String HOME = K.url_community_home;

	@Before
	public void setUp() {
		AppHost.newDevice();
		CommunityServer.register(EMAIL, "Ann", PASSWORD);
	}

	private static WebView openCommunityTab(OFActivity activity) {
		AppHost.tapMenuItem(activity, R.string.community);
		WebView web = AppHost.communityWebView(activity.findViewById(R.id.fragment_menus_area));
		// The tab's web view loads the community home page in the background, so the check waits
		// for it.
		assertTrue(AppHost.waitFor(() -> HOME.equals(shadowOf(web).getLastLoadedUrl())));
		return web;
	}

	private static void type(Dialog d, int id, String text) {
		((EditText) d.findViewById(id)).setText(text);
	}

	/** Taps a button of the account options once it is enabled; the dialog it opens. */
	private static Dialog openDialog(Dialog options, int button_id) {
		Button button = options.findViewById(button_id);
		// The button may not be enabled at once, so the tap waits until it is.
		assertTrue(AppHost.waitFor(button::isEnabled));
		button.performClick();
		return ShadowDialog.getLatestDialog();
	}

	private static void register(Dialog d, String name, String email, String password, String retype) {
		type(d, R.id.user_register_dialog_screen_name, name);
		type(d, R.id.user_register_dialog_email, email);
		type(d, R.id.user_register_dialog_password, password);
		type(d, R.id.user_register_dialog_password_retype, retype);
		d.findViewById(R.id.user_register_dialog_button_register).performClick();
	}

	private static void sendReminder(Dialog d, String email) {
		type(d, R.id.user_forgot_password_email, email);
		d.findViewById(R.id.user_forgot_password_button_send_password).performClick();
	}

	@Test
	public void atStartTheStoredAccountLogsInAndItsNameIsRefreshed() {
		// The stored login has no user name, so "Ann" can only come from the server's answer.
		AppHost.storeCommunityLogin(EMAIL, PASSWORD);
		AppHost.launch();
		assertTrue(AppHost.waitFor(() -> "Ann".equals(OFActivity.getMibedorCommunityUserName())));
		// The login also leaves a community_session cookie for this host.
		assertTrue(CookieManager.getInstance().getCookie("app-host.example").startsWith("community_session="));
	}

	@Test
	public void theCommunityTabLoadsTheHomePageAndFollowsOnlyCommunityLinks() {
		AppHost.storeCommunityLogin(EMAIL, PASSWORD);
		OFActivity activity = AppHost.launch();
		WebView web = openCommunityTab(activity);
		assertTrue(CookieManager.getInstance().getCookie("app-host.example").startsWith("community_session="));

		WebViewClient client = shadowOf(web).getWebViewClient();
		String page = "http://www.vendor.example/community/tables/1";
		// Community pages on vendor.example, with or without www, load in the tab's own web view,
		// as its last loaded URL shows.
		assertTrue(client.shouldOverrideUrlLoading(web, page));
		assertEquals(page, shadowOf(web).getLastLoadedUrl());
		String download = "http://vendor.example/community/download/1/Loopdemo.rtz";
		assertTrue(client.shouldOverrideUrlLoading(web, download));
		assertEquals(download, shadowOf(web).getLastLoadedUrl());
		// Other hosts are intercepted too but not loaded, so the last URL stays the download; a
		// host that only begins with vendor.example counts as another host.
		assertTrue(client.shouldOverrideUrlLoading(web, "http://elsewhere.example/"));
		assertTrue(client.shouldOverrideUrlLoading(web, "http://vendor.example.elsewhere.example/"));
		assertEquals(download, shadowOf(web).getLastLoadedUrl());

		CookieManager.getInstance().removeAllCookie();
		// With the cookies removed, starting a page load puts the session cookie back.
		client.onPageStarted(web, page, null);
		assertTrue(CookieManager.getInstance().getCookie("app-host.example").startsWith("community_session="));
	}

	@Test
	public void aShareLinkOffersTwitterFacebookAndTheAndroidShare() {
		OFActivity activity = AppHost.launch();
		WebView web = openCommunityTab(activity);
		WebViewClient client = shadowOf(web).getWebViewClient();
		String table = "http://vendor.example/community/tables/1";
		// The share link carries the share text, the encoded table URL and an empty image URL.
		String share = "http://vendor.example/community/app/share_url?share_text=Hear+this&url=" + Utils.urlEncode(table) + "&image_url=";

		assertTrue(client.shouldOverrideUrlLoading(web, share));
		// Item 2 of the share choice opens the Android chooser, whose text is the table URL.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals(table, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

		client.shouldOverrideUrlLoading(web, share);
		// Item 0 opens a dialog with its own web view on the Twitter status URL, built from the
		// share text, a "+" and the encoded table URL.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Dialog twitter = ShadowDialog.getLatestDialog();
		assertTrue(twitter.isShowing());
		String tweet = "http://twitter.com/?status=Hear+this+" + Utils.urlEncode(table);
		WebView tweet_web = AppHost.communityWebView(twitter.getWindow().getDecorView());
		assertTrue(AppHost.waitFor(() -> tweet.equals(shadowOf(tweet_web).getLastLoadedUrl())));
		// Inside that dialog any link loads in its web view, even off the community host, while
		// the tab's web view stays on the home page.
		assertTrue(shadowOf(tweet_web).getWebViewClient().shouldOverrideUrlLoading(tweet_web, "http://elsewhere.example/"));
		assertEquals("http://elsewhere.example/", shadowOf(tweet_web).getLastLoadedUrl());
		assertEquals(HOME, shadowOf(web).getLastLoadedUrl());
	}

	@Test
	public void theUpgradeNoticeRefreshesAStoredLoginOrAsksToLogIn() {
		AppHost.storeCommunityLogin(EMAIL, PASSWORD);
		OFActivity activity = AppHost.launch();
		WebView web = openCommunityTab(activity);
		WebViewClient client = shadowOf(web).getWebViewClient();
		String notice = "http://vendor.example/community/app/upgrade_notice";
		// A page other than home is loaded first, so the return to HOME after the notice can be
		// seen.
		web.loadUrl("http://vendor.example/community/tables/1");

		assertTrue(client.shouldOverrideUrlLoading(web, notice));
		assertTrue(AppHost.waitFor(() -> HOME.equals(shadowOf(web).getLastLoadedUrl())));
		// With a stored login, the notice logs in again and reports logged_in.
		assertEquals(activity.getString(R.string.logged_in), AppHost.shownMessage());

		// Once the user data is reset, the notice asks first; Yes opens the account options,
		// recognised by their login status view.
		OFActivity.resetMibedorUserData();
		assertTrue(client.shouldOverrideUrlLoading(web, notice));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(AppHost.waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.user_account_options_mibedor_login_status) != null));
	}

	@Test
	public void aYoutubeLinkOpensOutsideTheApp() {
		OFActivity activity = AppHost.launch();
		WebView web = openCommunityTab(activity);
		String video = "http://www.youtube.com/watch?v=abc";
		// A YouTube link leaves the app through an ACTION_VIEW intent, and the tab does not
		// navigate.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, video));
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(video, view.getDataString());
		assertEquals(HOME, shadowOf(web).getLastLoadedUrl());
	}

	@Test
	public void theCurrentTableOffersALoginUntilAUserNameIsStored() {
		OFActivity activity = AppHost.launch();
		activity.findViewById(R.id.button_settings).performClick();
		AppHost.waitFor(() -> false, 100);
		View button = activity.findViewById(R.id.login_to_save_tables_with_your_name);
		// With no user name stored, the current table's panel offers a login.
		assertEquals(View.VISIBLE, button.getVisibility());

		button.performClick();
		Dialog options = ShadowDialog.getLatestDialog();
		AppHost.logIn(options, R.id.user_account_options_button_mibedor_login_logout, EMAIL, PASSWORD);
		assertTrue(AppHost.waitFor(() -> "Ann".equals(OFActivity.getMibedorCommunityUserName())));
		options.findViewById(R.id.user_account_options_button_back).performClick();
		AppHost.waitFor(() -> false, 100);
		// After logging in and closing the options, the login offer is hidden.
		assertEquals(View.GONE, activity.findViewById(R.id.login_to_save_tables_with_your_name).getVisibility());
	}

	@Test
	public void myPageOpensTheUsersCommunityPage() {
		AppHost.storeCommunityLogin(EMAIL, PASSWORD);
		OFActivity activity = AppHost.launch();
		AppHost.openSettings(activity);
		Button my_page = (Button) activity.findViewById(R.id.menu_settings_button_goto_user_page);
		assertTrue(AppHost.waitFor(my_page::isEnabled));
		my_page.performClick();
		AppHost.waitFor(() -> false, 100);
		WebView web = AppHost.communityWebView(activity.findViewById(R.id.fragment_menus_area));
		// Index 0 is Ann, the account registered in setUp.
		String page = CommunityServer.accounts().get(0).pageUrl();
		assertTrue(AppHost.waitFor(() -> page.equals(shadowOf(web).getLastLoadedUrl())));
	}

	@Test
	public void theAccountOptionsShowBothLoginStates() {
		AppHost.storeCommunityLogin(EMAIL, PASSWORD);
		OFActivity activity = AppHost.launch();
		Dialog options = AppHost.openAccountOptions(activity);
		String logged_in = activity.getString(R.string.logged_in);
		assertTrue(AppHost.waitFor(() -> logged_in.equals(AppHost.text(options, R.id.user_account_options_mibedor_login_status))));
		// When logged in, the community button offers logout and registration is disabled; the
		// SoundCloud side has nothing stored and shows not logged in.
		assertEquals("Mibedor Community: Logout", AppHost.text(options, R.id.user_account_options_button_mibedor_login_logout));
		assertFalse(options.findViewById(R.id.user_account_options_button_mibedor_register).isEnabled());
		assertEquals("E-mail: " + EMAIL, AppHost.text(options, R.id.user_account_options_mibedor_login_details_email));
		assertEquals(activity.getString(R.string.not_logged_in), AppHost.text(options, R.id.user_account_options_soundcloud_login_status));
		assertEquals("SoundCloud: Login", AppHost.text(options, R.id.user_account_options_button_soundcloud_login_logout));
	}

	// what the dialogs refuse before any request
	@Test
	public void theAccountDialogsRefuseBadInputBeforeAnyRequest() {
		OFActivity activity = AppHost.launch();
		Dialog options = AppHost.openAccountOptions(activity);

		// "ann@" is refused as an e-mail address and the password is empty, so the message lists
		// both errors, one per line, e-mail first.
		Dialog login = AppHost.logIn(options, R.id.user_account_options_button_mibedor_login_logout, "ann@", "");
		assertEquals("invalid e-mail address\ninvalid password", AppHost.shownMessage());
		type(login, R.id.user_login_dialog_user_or_email_edit_text, EMAIL);
		login.findViewById(R.id.user_login_dialog_button_login).performClick();
		// With a valid e-mail, only the password error remains.
		assertEquals("invalid password", AppHost.shownMessage());

		Dialog register = openDialog(options, R.id.user_account_options_button_mibedor_register);
		Button send = register.findViewById(R.id.user_register_dialog_button_register);
		// The registration can't be sent until the license checkbox is ticked.
		assertFalse(send.isEnabled());
		((CheckBox) register.findViewById(R.id.checkbox_license_agreement)).setChecked(true);
		assertTrue(send.isEnabled());
		register(register, "", "bob", "short", "short");
		// An empty name, an e-mail without "@" and a 5-character password each fail; passwords
		// need at least 8 characters.
		assertEquals("invalid e-mail address\ninvalid user name\ninvalid password, must be at least 8 characters long", AppHost.shownMessage());
		// The name has 33 characters and is refused, and the two passwords differ.
		register(register, "Bob with a name longer than 32 ch", "bob@example.org", "password1", "password2");
		assertEquals("invalid user name\nthe re-typed password does not match", AppHost.shownMessage());

		sendReminder(openDialog(options, R.id.user_account_options_button_mibedor_forgot_password), "bob.example.org");
		assertEquals("invalid e-mail address", AppHost.shownMessage());

		// After a pause the server still holds only Ann, has no reminder, and no cookie was set,
		// so none of the refused forms reached it.
		AppHost.waitFor(() -> false, 300);
		assertEquals(1, CommunityServer.accounts().size());
		assertEquals(0, CommunityServer.reminders().size());
		assertFalse(CookieManager.getInstance().hasCookies());
	}

	@Test
	public void theServerRefusesAWrongPasswordAndTheRightOneLogsIn() {
		OFActivity activity = AppHost.launch();
		Dialog options = AppHost.openAccountOptions(activity);
		Dialog login = AppHost.logIn(options, R.id.user_account_options_button_mibedor_login_logout, EMAIL, "wrong-pw");
		// A wrong password gets login_error and leaves no e-mail stored.
		assertTrue(AppHost.waitFor(() -> activity.getString(R.string.login_error).equals(AppHost.shownMessage())));
		assertEquals("", OFActivity.getMibedorCommunityUserEmail());

		type(login, R.id.user_login_dialog_password_edit_text, PASSWORD);
		login.findViewById(R.id.user_login_dialog_button_login).performClick();
		assertTrue(AppHost.waitFor(() -> "Ann".equals(OFActivity.getMibedorCommunityUserName())));
		assertEquals(EMAIL, OFActivity.getMibedorCommunityUserEmail());
		assertFalse(login.isShowing());
		// A successful login closes the dialog, shows the e-mail with the name the server
		// returned, and updates the status in the options.
		assertEquals("E-mail: " + EMAIL + "\nUser name: Ann", AppHost.shownMessage());
		assertTrue(AppHost.waitFor(() -> activity.getString(R.string.logged_in).equals(AppHost.text(options, R.id.user_account_options_mibedor_login_status))));
	}

	@Test
	public void logoutAfterConfirmingClearsTheSessionAndTheStoredUser() {
		AppHost.storeCommunityLogin(EMAIL, PASSWORD);
		OFActivity activity = AppHost.launch();
		Dialog options = AppHost.openAccountOptions(activity);
		assertTrue(AppHost.waitFor(() -> activity.getString(R.string.logged_in).equals(AppHost.text(options, R.id.user_account_options_mibedor_login_status))));
		options.findViewById(R.id.user_account_options_button_mibedor_login_logout).performClick();
		// The confirmation ends with "?" and the account's e-mail on its own line.
		assertTrue(AppHost.waitFor(() -> AppHost.shownMessage().endsWith("?\n" + EMAIL)));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		assertTrue(AppHost.waitFor(() -> activity.getString(R.string.not_logged_in).equals(AppHost.text(options, R.id.user_account_options_mibedor_login_status))));
		// Confirming removes the cookies and empties the stored credentials.
		assertFalse(CookieManager.getInstance().hasCookies());
		assertTrue(OFActivity.getMibedorUserData().hasEmptyCredentials());
	}

	@Test
	public void registeringSendsTheFormAndTheServerRefusesATakenEmail() {
		OFActivity activity = AppHost.launch();
		Dialog options = AppHost.openAccountOptions(activity);
		Dialog d = openDialog(options, R.id.user_account_options_button_mibedor_register);
		((CheckBox) d.findViewById(R.id.checkbox_license_agreement)).setChecked(true);
		register(d, "Bob", "bob@example.org", "password1", "password1");
		assertTrue(AppHost.waitFor(() -> AppHost.shownMessage().startsWith("We sent a confirmation e-mail to\nbob@example.org\n")));
		assertFalse(d.isShowing());
		// Bob becomes the server's second account, after Ann.
		assertEquals("Bob", CommunityServer.accounts().get(1).displayName);

		Dialog again = openDialog(options, R.id.user_account_options_button_mibedor_register);
		((CheckBox) again.findViewById(R.id.checkbox_license_agreement)).setChecked(true);
		register(again, "Bob2", EMAIL, "password1", "password1");
		// The server's error text is shown inside the app's message, and the dialog stays open for
		// another try.
		assertTrue(AppHost.waitFor(() -> AppHost.shownMessage().equals("There was a problem during the registration process:\nerror: e-mail already registered\nplease try again.")));
		assertTrue(again.isShowing());
		assertEquals(2, CommunityServer.accounts().size());
	}

	@Test
	public void aPasswordReminderIsSentForAKnownEmailOnly() {
		OFActivity activity = AppHost.launch();
		Dialog options = AppHost.openAccountOptions(activity);
		Dialog d = openDialog(options, R.id.user_account_options_button_mibedor_forgot_password);
		sendReminder(d, "bob@example.org");
		// For an unknown e-mail, the server's error is shown with "error: " twice, and the dialog
		// stays open.
		assertTrue(AppHost.waitFor(() -> AppHost.shownMessage().equals("Failed to send password reminder for e-mail bob@example.org error: error: unknown e-mail")));
		assertTrue(d.isShowing());
		sendReminder(d, EMAIL);
		assertTrue(AppHost.waitFor(() -> AppHost.shownMessage().equals("Password reminder sent to\n" + EMAIL)));
		// The server records the reminder for Ann's address, and the dialog closes.
		assertEquals(EMAIL, CommunityServer.reminders().get(0).email);
		assertFalse(d.isShowing());
	}
}
