package com.mibedor.utils;

import android.os.Environment;

/**
 * External storage state and sizes.
 */
public class UtilsMemory {

	public static boolean externalMemoryAvailable() {
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}

	// the bytes still free for the app on external storage: callers compare it with the size to write
	public static long getAvailableExternalMemorySize() {
		return externalMemoryAvailable() ? Environment.getExternalStorageDirectory().getUsableSpace() : 0;
	}

	// e.g. 20971520 -> "20 MB"
	public static String formatSize(long size) {
		String suffix = " B";
		String[] units = { " KB", " MB", " GB" };
		for (int i = 0; i < units.length && size >= 1024; i++) {
			size /= 1024;
			suffix = units[i];
		}
		return size + suffix;
	}
}
