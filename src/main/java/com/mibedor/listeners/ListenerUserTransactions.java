/*
 * Declares two string callbacks, onSuccess and onFailure, each taking a message.
 */
package com.mibedor.listeners;

public interface ListenerUserTransactions
{
    public void onSuccess(String message);
    public void onFailure(String error_message);
}
