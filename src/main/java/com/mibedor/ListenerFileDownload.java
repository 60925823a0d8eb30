/*
 * Download progress callbacks, each given the task's ServerTaskInfo.
 */
package com.mibedor;

public interface ListenerFileDownload {
	public void onDownloadStarted(ServerTaskInfo task_info);
	public void onDownloadInterrupted(ServerTaskInfo task_info);
	public void onDownloadFinished(ServerTaskInfo task_info);
}
