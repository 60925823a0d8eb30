/*
 * Reads and writes the app's settings in one private SharedPreferences file, and each setter
 * commits at once. Both accounts use the same three string keys, told apart by a prefix: the
 * community e-mail is stored under "community_email" and the SoundCloud one under
 * "soundcloud_email".
 */
package com.mibedor;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's own settings: the version last installed, the first-run flag and the credentials of
 * the community and SoundCloud accounts.
 */
public class MibedorSharedPreferences {

	private static final String PREFERENCES_NAME = "mibedor_preferences";
	private static final String KEY_LAST_INSTALLED_VERSION = "last_installed_version";
	private static final String KEY_IS_FIRST_RUN = "is_first_run";
	private static final String PREFIX_COMMUNITY = "community_";
	private static final String PREFIX_SOUNDCLOUD = "soundcloud_";

	private SharedPreferences mPreferences;

	public MibedorSharedPreferences(Context context) {
		mPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
	}

	public int getLastInstalledVersionNumber() {
		// 0 means no version has been stored yet, as on a new install.
		return mPreferences.getInt(KEY_LAST_INSTALLED_VERSION, 0);
	}

	public void setLastInstalledVersionNumber(int version_number) {
		mPreferences.edit().putInt(KEY_LAST_INSTALLED_VERSION, version_number).commit();
	}

	public boolean getIsFirstRun() {
		// Stays true until setIsFirstRun(false) has been stored.
		return mPreferences.getBoolean(KEY_IS_FIRST_RUN, true);
	}

	public void setIsFirstRun(boolean is_first_run) {
		mPreferences.edit().putBoolean(KEY_IS_FIRST_RUN, is_first_run).commit();
	}

	public UserData getUserDataMibedorCommunity() {
		return getUserData(PREFIX_COMMUNITY);
	}

	public void setUserDataMibedorCommunity(UserData user_data) {
		setUserData(PREFIX_COMMUNITY, user_data);
	}

	public UserData getUserDataSoundcloud() {
		return getUserData(PREFIX_SOUNDCLOUD);
	}

	public void setUserDataSoundcloud(UserData user_data) {
		setUserData(PREFIX_SOUNDCLOUD, user_data);
	}

	private UserData getUserData(String prefix) {
		UserData user_data = new UserData();
		// A field that was never stored comes back as "", so a new install gives a UserData with
		// all three fields empty.
		user_data.mUserName = mPreferences.getString(prefix + "user_name", "");
		user_data.mEmailAddress = mPreferences.getString(prefix + "email", "");
		user_data.mPassword = mPreferences.getString(prefix + "password", "");
		return user_data;
	}

	private void setUserData(String prefix, UserData user_data) {
		// All three keys are written together in one commit.
		mPreferences.edit()
			.putString(prefix + "user_name", user_data.mUserName)
			.putString(prefix + "email", user_data.mEmailAddress)
			.putString(prefix + "password", user_data.mPassword)
			.commit();
	}
}
