/*
 * Pairs a native recording with its owning patch, as built by Patch.getAudioRecordings.
 */
package com.mibedor.jni;

public class PatchRecordingWrapper {
	public PatchRecording recording;
	public Patch related_patch;
}
