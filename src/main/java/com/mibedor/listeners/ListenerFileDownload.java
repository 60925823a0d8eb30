/*
 * Declares three callbacks, each given the ServerTaskInfo of a download: started, finished and
 * interrupted.
 */
package com.mibedor.listeners;

import com.mibedor.ServerTaskInfo;

public interface ListenerFileDownload
{
   public void onDownloadStarted(ServerTaskInfo task_info);
   public void onDownloadFinished(ServerTaskInfo task_info);
   public void onDownloadInterrupted(ServerTaskInfo task_info);
}
