/*
 * Declares a single no-argument callback, onDialogFinished, for an implementer to handle.
 */
package com.mibedor.listeners;

public interface ListenerDialogDismissed
{
   public void onDialogFinished();
}
