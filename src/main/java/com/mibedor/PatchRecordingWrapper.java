package com.mibedor;

import com.mibedor.jni.Patch;

// Pairs a recording with the patch it belongs to
public class PatchRecordingWrapper {
	Patch related_patch;
	PatchRecording recording;

	PatchRecordingWrapper() {}
}
