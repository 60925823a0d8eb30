/*
 * Holds a patch's metadata and builds the paths and files derived from it. The path getters join a
 * folder constant with a relative name, and the artwork lookup falls back to a title-based
 * screenshot and then to the default artwork file. Saving, exporting, setting artwork and adding
 * or removing recordings hand their values to static OFActivity methods. Recordings are fetched
 * from OFActivity and each is wrapped together with this patch.
 */
package com.mibedor;

import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Patch {

	/**
	 * The path is relative to the sessions folder; see getPatchFilepath.
	 */
	private String patch_file_path = "";
	private String title = "";
	private String author = "";
	
	public String artwork_relative_file_path = "";
	public String description = "";
	public String tags = "";
	
	private int num_performances = 0;
	public int getPerformancesCount() { return num_performances; }
	
	public Patch() {
		
	}
	
	/**
	 * For example, author "abc" with title "song" gives "abc - song", author "abc" with an empty
	 * title gives "abc - [no title]", and both empty give "[no author] - [no title]".
	 */
	public String getPatchString() {
		String res = "";
		
		if(author!=null && author.length()>0)
			res+=author;
		else 
			res+="[no author]";
		
		res+=" - ";
		
		if(title!=null && title.length()>0)
			res+=title;
		else
			res+="[no title]";
		
		return res.trim();
	}
	
	public String getAuthor() {
		return author;
	}
	
	public String getTitle() {
		// A title equal to "default" is reported as empty. Code that reads the title field
		// directly, such as the screenshot and export names, still uses "default".
		if(title.compareTo("default") == 0){
			return "";
		}else{
			return title;
		}
	}



	/**
	 * Location of the .rtp file, relative or inside the sessions folder
	 */
	public String getPatchFilepath(boolean absolute) {
		if(absolute){
			// This is plain concatenation, so the folder constant must end with a path separator.
			return K.mibedor_folder_sessions + patch_file_path;
		}else{
			return patch_file_path;
		}		
	}
	
	/**
	 * Saves this patch through the native side
	 */
	public void save() {		
		// Only the title and author are passed; the file path, tags and description are not sent.
		OFActivity.savePatch(title,author);
	}
	
	public void saveWithTitle(String patchtitle) {
		// The in-memory title is overwritten before saving, so the screenshot and export names
		// built from it change too.
		this.title = patchtitle;
		save();
	}
	
	private String getExportRtzTempFilename() {
		// For example, title "song" gives "song.rtz".
		return title + ".rtz"; 
	}

	/**
	 * Location of the exported .rtz file (always inside the exports folder)
	 */
	public String getExportRtpFilePath(boolean return_absolute_path) {
		// Both argument values give the exports folder plus the .rtz name.
		return K.mibedor_folder_exports + 
				getExportRtzTempFilename()
			;
	}
	
	public File getExportRtpFile() {
		// This only builds the File and logs it; File.length reports 0 when the file does not
		// exist.
		File exported_rtp_file = new File(getExportRtpFilePath(true));
		
		Log.v("OF", "Exported RTP File for patch [" + this.getPatchString() + "]");
		Log.v("OF", "  absolute path = " + exported_rtp_file.getAbsolutePath());
		Log.v("OF", "  size (Bytes) = " + exported_rtp_file.length());
		
		return exported_rtp_file;
	}
	
	public String getArtworkFilePath(boolean return_absolute_path) {
		return return_absolute_path ? 
				K.mibedor_folder_artworks + artwork_relative_file_path :
				artwork_relative_file_path; 
	}

	public File getArtworkFile() {
		File artwork_file = new File(getArtworkFilePath(true));
		
		if (!artwork_file.exists() || artwork_file.isDirectory()) {
			artwork_file = getScreenshotFile();
		}
		return artwork_file;
	}

	private String getScreenshotFilePath(boolean return_absolute_path) {
		return return_absolute_path ? 
				K.mibedor_folder_sessions + title + ".png":
				title + ".png";
	}
	
	/**
	 * Screenshot of this patch, or the default artwork if there is none
	 */
	public File getScreenshotFile() {
		// For example, title "song" looks for "song.png" in the sessions folder.
		File file = new File(getScreenshotFilePath(true));
		if (!file.exists() || file.isDirectory()) {
			return new File(K.mibedor_filepath_default_artwork);
		}
		else {
			return file;
		}		
	}
	
	/**
	 * Exports this patch through the native side with the given author, tags and comment
	 */
	public void export(String tags_string, String comment_string, String author_name) {		
		// The author is stored before the export call so getPatchString reflects it. Tags and
		// comment are only forwarded and are not written to the tags or description fields.
		this.author = author_name;		
		OFActivity.exportPatch(patch_file_path,author_name,tags_string,comment_string);
	}

	public void setAuthor(String author_name) {
		
		this.author = author_name;
	}
	
	// also passes the path to the native side
	private void setArtworkRelativeFilePath(String artwork_relative_filepath) {
		this.artwork_relative_file_path = artwork_relative_filepath;
		OFActivity.setPatchArtworkFilePath(artwork_relative_filepath);
	}

	public void GenerateAndSetArtworkFile(File src_image_file) {
		final int x_res = 100, y_res = 100;
		// For example, title "song" writes "song-artwork.png" under the artworks folder, while a
		// "default" title yields "-artwork.png" because getTitle blanks it.
		final String target_image_relative_filepath = getTitle() + "-artwork.png";
		final String target_image_absolute_filepath = K.mibedor_folder_artworks + target_image_relative_filepath;
		
		boolean resize_ok = Utils.GenerateResizedImage(src_image_file,
				target_image_absolute_filepath,
				x_res, y_res, true);
		
		// Only use the new artwork if the resize worked
		if(resize_ok){
			setArtworkRelativeFilePath(target_image_relative_filepath);
		}
		
		return;
	}

	public List<PatchRecordingWrapper> getAudioRecordings() {
		
		// Arrays.asList wraps the returned array as a fixed-size list, and the list is only
		// iterated here.
		List<PatchRecording> recordings = Arrays.asList(
			OFActivity.getAudioRecordings(
				this.patch_file_path
				)
			);
		List<PatchRecordingWrapper> wrappers = new ArrayList<PatchRecordingWrapper>();
		
		// Each wrapper pairs one recording with this patch, keeping the order in which OFActivity
		// returned them.
		for (PatchRecording recording : recordings) {
			PatchRecordingWrapper wrapper = new PatchRecordingWrapper();
			wrapper.recording = recording;
			wrapper.related_patch = this;
			wrappers.add(wrapper);
		}
		
		return wrappers;
	}
	
	
	
	public long getEstimatedSize() {

		long estimated_size_in_bytes = 0;
		
		return estimated_size_in_bytes;
	}

	
	public void appendAudioRecording(String recording_relative_filepath) {
		// The recording path goes first and the patch path second; removeAudioRecording uses the
		// same order.
		OFActivity.appendAudioRecording(recording_relative_filepath,this.patch_file_path);
	}
	
	public void removeAudioRecording(String recording_relative_filepath) {
		OFActivity.removeAudioRecording(recording_relative_filepath,this.patch_file_path);
		
		// Also remove the recording file
		File deleteme = new File(K.mibedor_folder_recordings_for_sharing + recording_relative_filepath);
		// Only a regular file under the sharing recordings folder is deleted, after the entry has
		// been removed through OFActivity.
		if(deleteme.exists() && deleteme.isFile())
			deleteme.delete();
	}
	
}
