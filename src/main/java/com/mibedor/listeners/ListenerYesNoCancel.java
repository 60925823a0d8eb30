/*
 * Declares three callbacks, onYesPressed, onNoPressed and onCancel, each given a Context.
 */
package com.mibedor.listeners;

import android.content.Context;

public interface ListenerYesNoCancel
{
	public void onYesPressed(Context context);
	public void onNoPressed(Context context);
	public void onCancel(Context context);
}
