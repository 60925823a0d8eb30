/*
 * Holds one performance's relative file path, title and duration as a millisecond string, and
 * converts that string for display.
 */
package com.mibedor;

public class PatchPerformance {
	
	String performance_file_relative_path = "";
	String performance_title = "";
	String performance_duration_msecs_string = "";
	
	String getDurationMMSS() {
		String duration = "";
		try {
			int msecs = Integer.parseInt(this.performance_duration_msecs_string);
			int secs = msecs / 1000;
			
			// For example, "125000" gives 125 s, shown as "2:05"; values under 1000 ms or
			// unparsable strings give an empty string.
			duration =
					(secs==0 ? "" :
					 secs / 60 + ":" +
					String.format("%02d", secs % 60));
		
		} catch (NumberFormatException nfe) {
		}		
		return duration;
	}
	
	int getDurationMsecs() {
		int msecs = 0;
		try {
			msecs = Integer.parseInt(this.performance_duration_msecs_string);
		} catch (NumberFormatException nfe) { }
		return msecs;
	}

}
