/*
 * Declares two callbacks, each given a text string and a DialogInterface.
 */
package com.mibedor.listeners;

import android.content.DialogInterface;

public interface ListenerEditTextDialog
{
	public void onTextEntered( String text, DialogInterface dialog );

	public void onCancelPressed(String text, DialogInterface dialog);
}
