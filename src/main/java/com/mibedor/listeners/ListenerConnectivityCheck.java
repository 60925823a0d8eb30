/*
 * Declares two no-argument callbacks, onConnectOk and onCancel, for an implementer to handle.
 */
package com.mibedor.listeners;

public interface ListenerConnectivityCheck
{
	public void onConnectOk();
	public void onCancel();
}
