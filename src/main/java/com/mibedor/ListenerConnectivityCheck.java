/*
 * Callbacks for a connectivity check: one when connected, one on cancel.
 */
package com.mibedor;

public interface ListenerConnectivityCheck {
	public void onConnectOk();
	public void onCancel();
}
