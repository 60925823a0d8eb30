/*
 * Describes one recording by its relative path and title, and estimates its length from the file
 * size.
 */
package com.mibedor;

import android.util.Log;

import java.io.File;

public class PatchRecording {
	String recording_file_relative_path = "";
	String recording_title = "";
	
	String getDurationMMSS() {
		String duration = "";
		try {
			
			int secs = (int) (this.getDurationMsecs() / 1000.);
			
			duration =
					(secs==0 ? "0:00" :
					 secs / 60 + ":" +
					String.format("%02d", secs % 60));
			
		} catch (NumberFormatException nfe) {
		}		
		return duration;
	}
	
	double getDurationMsecs() {
		// Estimated from the file size at a 44100 Hz sample rate
		
		File file = new File(K.mibedor_folder_recordings_for_sharing + this.recording_file_relative_path);
		long file_size = file.length();
		Log.d("OF", "PatchRecording.getDurationMsecs()\n File = " + file.getAbsolutePath() +
				"\n Bytes = " + file_size);
		
		long dur_frames = (file_size / 4); // assumes 4 bytes per frame
		// For example, a 176400-byte file gives 44100 frames, which is 1000 ms and shows as
		// "0:01"; a missing file has length 0 and shows "0:00".
		double msecs = (dur_frames * 1000. / 44100. );
		return msecs;
	}
}
