package com.mibedor;

import android.graphics.Bitmap;

/**
 * A decoded thumbnail together with the modification time of the file it was decoded from.
 */
public class BitmapWithFileTimestamp {
	public Bitmap mBitmap;
	public long mLastModifiedTimestamp;

	public BitmapWithFileTimestamp(Bitmap bmp, long last_modified) {
		mBitmap = bmp;
		mLastModifiedTimestamp = last_modified;
	}
}
