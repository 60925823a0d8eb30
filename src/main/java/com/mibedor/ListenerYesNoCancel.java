/*
 * Three-way dialog callbacks, each receiving a Context.
 */
package com.mibedor;

import android.content.Context;

public interface ListenerYesNoCancel {
	public void onYesPressed(Context con);
	public void onNoPressed(Context con);
	public void onCancel(Context con);
}
