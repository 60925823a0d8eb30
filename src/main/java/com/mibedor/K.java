package com.mibedor;

import android.app.Dialog;
import android.os.Build;
import android.os.Environment;
import android.view.WindowManager;

/**
 * Constants shared by the Java side and the native engine: the folders of the engine's data
 * directory (each ends with "/"), the files inside them, and the community home page.
 */
public class K {

	// the engine's data directory: external storage + package name
	public static final String mibedor_folder_root = Environment.getExternalStorageDirectory().getAbsolutePath() + "/com.mibedor/";

	public static final String mibedor_folder_sessions = mibedor_folder_root + "Sessions/";
	public static final String mibedor_folder_preferences = mibedor_folder_root + "Preferences/";
	public static final String mibedor_folder_temp = mibedor_folder_root + "Temp/";
	public static final String mibedor_folder_soundfonts = mibedor_folder_root + "Soundfonts/";
	public static final String mibedor_folder_resources = mibedor_folder_root + "Resources/";
	public static final String mibedor_folder_exports = mibedor_folder_root + "Exports/";
	public static final String mibedor_folder_artworks = mibedor_folder_root + "Artworks/";
	public static final String mibedor_folder_performances = mibedor_folder_root + "Performances/";
	public static final String mibedor_folder_recordings_for_sharing = mibedor_folder_root + "Recordings/";
	public static final String mibedor_folder_recorded_samples = mibedor_folder_root + "RecordedSamples/";

	public static final String mibedor_filepath_temp_artwork = mibedor_folder_temp + "artwork.png";
	public static final String mibedor_filepath_temp_recording = mibedor_folder_temp + "recording.wav";
	public static final String mibedor_filepath_default_artwork = mibedor_folder_resources + "default_artwork.png";
	public static final String mibedor_filepath_default_artwork_rtz = mibedor_folder_resources + "default_artwork_rtz.png";
	public static final String mibedor_filepath_default_empty_table = mibedor_folder_resources + "empty.rtp";

	// loaded straight into a WebView, so a URL
	public static final String mibedor_path_manual_index_file = "file://" + mibedor_folder_root + "Manual/index.html";

	public static final String url_community_home = "http://vendor.example/community/app";

	public static boolean isDeviceKindleFire() {
		return Build.MANUFACTURER.equals("Amazon") && (Build.MODEL.startsWith("Kindle") || Build.MODEL.startsWith("KF"));
	}

	public static boolean isDeviceBlackBerry() {
		return Build.MANUFACTURER.contains("BlackBerry") || Build.BRAND.contains("BlackBerry");
	}

	// the older dialogs' window, set after setContentView and before show: a big panel fills the
	// screen, a small dialog wraps its content
	public static void dialogSetDefaults(Dialog d, boolean fill_screen) {
		int size = fill_screen ? WindowManager.LayoutParams.MATCH_PARENT : WindowManager.LayoutParams.WRAP_CONTENT;
		d.getWindow().setLayout(size, size);
	}

	// the community server answers "error..." or an HTML page when a request fails
	public static boolean isServerResponseSuccess(String response) {
		return response != null && response.length() > 0 && !response.startsWith("error") && !response.startsWith("<");
	}
}
