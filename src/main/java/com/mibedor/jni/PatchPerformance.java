/*
 * Holds one performance's path, title and duration as a millisecond string. getDurationMMSS turns
 * "125000" into "2:05" and gives "" for unparseable or sub-second values, while getDurationMsecs
 * gives 0 on a parse failure.
 */
package com.mibedor.jni;

public class PatchPerformance {
	public String performance_file_relative_path = 	"";
	public String performance_title = 				"";
	public String performance_duration_msecs_string =	"";

	public String getDurationMMSS()
	{
		String s = "";
		try {
			int msecs = Integer.parseInt(performance_duration_msecs_string);
			int secs = msecs / 1000;
			s = secs == 0 ? "" : secs/60 + ":" + String.format("%02d", secs % 60);
		} catch (NumberFormatException nfe) {}
		
		return s;
	}
	
	public int getDurationMsecs()
	{
		int i = 0;
		try {
			i = Integer.parseInt(performance_duration_msecs_string);
		} catch (NumberFormatException nfe) {}
		return i;
	}
}
