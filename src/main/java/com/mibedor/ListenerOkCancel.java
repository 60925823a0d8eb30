/*
 * Two-button dialog callbacks: one for OK, one for cancel.
 */
package com.mibedor;

public interface ListenerOkCancel {
	public void onOkPressed();
	public void onCancelPressed();
}
