/*
 * Declares three callbacks, each given the ServerTaskInfo of an upload: started, finished and
 * interrupted.
 */
package com.mibedor.listeners;

import com.mibedor.ServerTaskInfo;

public interface ListenerFileUpload
{
    public void onUploadStarted(ServerTaskInfo task_info);
    public void onUploadFinished(ServerTaskInfo task_info);
    public void onUploadInterrupted(ServerTaskInfo task_info);
}
