/*
 * Stand-in for openFrameworks' Android glue (cc.openframeworks.OFAndroid), which no registry
 * serves. Creating it gives the activity its main layout, copies the engine's data (assets/data)
 * into the data folder and starts the engine stand-in (com.mibedor.jni.ShadowN). It also offers
 * the progress boxes, connectivity and storage checks and data paths the app calls, and hands
 * menu choices and checks, back, pause and resume on to the engine.
 */
package cc.openframeworks;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import com.mibedor.jni.ShadowN;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;

public class OFAndroid {

	private static final String DATA_ASSETS = "data";

	private static Activity cActivity;
	private static String cPackageName;
	private static final HashMap<Integer, ProgressDialog> cProgressBoxes = new HashMap<Integer, ProgressDialog>();
	private static int cLastProgressBoxId = 0;

	public OFAndroid(String packageName, Activity activity) {
		cActivity = activity;
		cPackageName = packageName;
		activity.setContentView(activity.getResources().getIdentifier("main_layout", "layout", packageName));
		try {
			copyAssets(activity.getAssets(), DATA_ASSETS, new File(toDataPath("")));
		} catch (IOException e) {
			throw new RuntimeException("can't copy the engine's data", e);
		}
		ShadowN.startEngine();
	}

	private static void copyAssets(AssetManager assets, String asset_path, File target) throws IOException {
		String[] children = assets.list(asset_path);
		if (children != null && children.length > 0) {
			for (String child : children)
				copyAssets(assets, asset_path + "/" + child, new File(target, child));
			return;
		}
		target.getParentFile().mkdirs();
		InputStream in = assets.open(asset_path);
		OutputStream out = new FileOutputStream(target);
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) > 0)
			out.write(buffer, 0, n);
		in.close();
		out.close();
	}

	public void pause() {
		ShadowN.pauseEngine(true);
	}

	public void resume() {
		ShadowN.pauseEngine(false);
	}

	public static void menuItemSelected(int id) {
		ShadowN.menuItemSelected(cActivity.getResources().getResourceEntryName(id));
	}

	public static void menuItemChecked(int id, boolean checked) {
		ShadowN.menuItemChecked(cActivity.getResources().getResourceEntryName(id), checked);
	}

	// nothing turns the surface's touch events off here, so they are on already
	public void enableTouchEvents() {
	}

	// true when the engine closed one of its own menus
	public static boolean onBackPressed() {
		return ShadowN.onBackPressed();
	}

	public static String toDataPath(String path) {
		return Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + cPackageName + "/" + path;
	}

	public static boolean checkSDCardMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	public static boolean isOnline() {
		NetworkInfo info = connectivity().getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static boolean isWifiOnline() {
		NetworkInfo info = connectivity().getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		return info != null && info.isConnected();
	}

	private static ConnectivityManager connectivity() {
		return (ConnectivityManager) cActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	public static int progressBox(final String message) {
		final int id = ++cLastProgressBoxId;
		cActivity.runOnUiThread(new Runnable() {
			public void run() {
				cProgressBoxes.put(id, ProgressDialog.show(cActivity, "", message, true, true));
			}
		});
		return id;
	}

	public static ProgressDialog getProgressBox(int id) {
		return cProgressBoxes.get(id);
	}

	public static void dismissProgressBox(final int id) {
		cActivity.runOnUiThread(new Runnable() {
			public void run() {
				ProgressDialog box = cProgressBoxes.remove(id);
				if (box != null)
					box.dismiss();
			}
		});
	}
}
