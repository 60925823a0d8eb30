/*
 * Declares two no-argument callbacks, onOkPressed and onCancelPressed, for an implementer to
 * handle.
 */
package com.mibedor.listeners;

public interface ListenerOkCancel
{
    public void onOkPressed();
    public void onCancelPressed();
}
