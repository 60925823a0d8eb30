/*
 * Describes one audio recording and derives its length from the file size in the
 * recordings-for-sharing folder, taking 4 bytes per frame at 44100 frames per second. Example:
 * 1,764,000 bytes give 441,000 frames, which is 10000 ms and shows as "0:10". A missing or empty
 * file gives 0 ms and "0:00".
 */
package com.mibedor.jni;

import android.util.Log;

import com.mibedor.K;

import java.io.File;

public class PatchRecording {
	public String recording_file_relative_path = 		"";
	public String recording_title = 			"";
	
	public String getDurationMMSS()
	{
		String s = "";
		try {
			int secs = (int)(getDurationMsecs() / 1000.0);
			s = secs == 0 ? "0:00" : secs/60 + ":" + String.format("%02d", secs % 60);
		} catch (NumberFormatException nfe) {}
		
		return s;
	}
	
	public double getDurationMsecs()
	{
		File file = new File(K.mibedor_folder_recordings_for_sharing + recording_file_relative_path);
		
		long file_size = file.length();
        Log.d("OF", "PatchRecording.getDurationMsecs()"+
                "\n File = " + file.getAbsolutePath()+
                "\n Bytes = "+file_size);

        /* For PCM encoding @ 44100 sample rate, 1 frame = 4 bytes */
		long dur_frames = file_size / 4;
		double msecs = dur_frames * 1000.0 / 44100.0;
		return msecs;
	}
}
