/*
 * A single callback fired when a dialog has finished.
 */
package com.mibedor;

public interface ListenerDialogDismissed {
	public void onDialogFinished();
}
