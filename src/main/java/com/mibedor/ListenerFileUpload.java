/*
 * Upload progress callbacks, each given the task's ServerTaskInfo.
 */
package com.mibedor;

public interface ListenerFileUpload {
	public void onUploadStarted(ServerTaskInfo task_info);
	public void onUploadInterrupted(ServerTaskInfo task_info);
	public void onUploadFinished(ServerTaskInfo task_info);
	
}
