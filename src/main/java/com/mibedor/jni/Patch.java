/*
 * Gives the Java-side view of one saved table: its path, title, author and artwork metadata, file
 * paths derived under K's folders, and saving, export and recording changes forwarded to the
 * static N bridge. Stored paths are relative, and absolute ones are built by prefixing a K folder.
 * When a file is missing, artwork and icon lookups fall back to default images. Size estimates add
 * the file sizes found on disk to a stored loop size.
 */
package com.mibedor.jni;

import android.app.Activity;
import android.util.Log;

import com.mibedor.K;
import com.mibedor.listeners.ListenerUserTransactions;
import com.mibedor.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Patch {

	private static final String TAG = "Patch";
	
	/**
	 * Relative to the sessions folder. An .rtz suffix marks the patch as an archive, which changes
	 * getPatchString and the default icon.
	 */
	private String patch_file_path = 	"";	
	private String	title = 				"";
	private String	author =				"";
	public String 	artwork_relative_file_path = 		"";
	public String 	description = 						"";
	public String 	tags = 								"";
	public String 	background_relative_file_path =		"";
	private long 	loops_size;
	private int 	num_performances;
	
	public long getLoopsSize() {
		return loops_size;
	}
	
	public int getPerformancesCount() {
		return num_performances;
	}
	
	public void setRtzRelativeFilepath(String relative_rtz_filepath) {
		patch_file_path = relative_rtz_filepath;
	}
	
	/**
	 * Archives show their path; others show "author - title" with placeholders for empty parts.
	 * For example, author "" and title "Jam" give "[no author] - Jam".
	 */
	public String getPatchString() {
		String patch_string = "";
		if (isRtzFile()) {
			patch_string = patch_file_path;
		} else {
			if (author != null && author.length() > 0)	patch_string += author;
			else patch_string += "[no author]";
			
			patch_string += " - ";
			
			if (title != null && title.length() > 0) patch_string += title;
			else patch_string += "[no title]"; 
			patch_string = patch_string.trim();
		}
		
		return patch_string;
	}
	
	public String getAuthor() {
		return author;
	}
	
	public String getTitle() {
		// Hides only the exact, case-sensitive title "default".
		return title.compareTo("default") == 0 ? "" : title;
	}
	
	public String getPatchFilepath(boolean absolute) {
		return absolute ? K.mibedor_folder_sessions + patch_file_path : patch_file_path;
	}
	
	public void save() {
		N.savePatch(title, author);
	}
	
	/**
	 * The title is set before save so that N.savePatch receives the new one.
	 */
	public void saveWithTitle(String patchtitle) {
		title = patchtitle;
		save();
	}
	
	private String getExportRtzTempFilename() {
		return title + ".rtz";
	}
	
	public String getExportRtpFilePath(boolean return_absolute_path) {
		return K.mibedor_folder_exports + getExportRtzTempFilename();
	}
	
	public File getExportRtpFile() {
		File exported_rtp_file = new File(getExportRtpFilePath(true));
		Log.d(TAG, "Exported RTP File for patch [" + getPatchString() + "]");
		Log.d(TAG, "  absolute path = " + exported_rtp_file.getAbsolutePath());
		Log.d(TAG, "  size (Bytes) = " + exported_rtp_file.length());
		return exported_rtp_file;
	}
	
	public String getArtworkExpectedFilePath(boolean return_absolute_path) {
		return return_absolute_path ? K.mibedor_folder_artworks + artwork_relative_file_path : artwork_relative_file_path;
	}
	
	/**
	 * Falls back to getIconFile when the artwork path is missing or names a directory.
	 */
	public File getArtworkFile() {
		File artwork_file = new File(getArtworkExpectedFilePath(true));
		if (!artwork_file.exists() || artwork_file.isDirectory()) {
			artwork_file = getIconFile();
		}
		return artwork_file;
	}
	
	private String getScreenshotFilePath(boolean return_absolute_path) {
		return return_absolute_path ? K.mibedor_folder_sessions + title + ".png" : title + ".png";
	}
	
	public boolean isRtzFile() {
		return patch_file_path.toLowerCase().endsWith(".rtz");
	}
	
	/**
	 * Tries title.png in the sessions folder first, then one of two default artworks chosen by
	 * isRtzFile.
	 */
	public File getIconFile() {
		File file = new File(getScreenshotFilePath(true));
		if (!file.exists() || file.isDirectory()) {
			if (isRtzFile()) {
				file = new File(K.mibedor_filepath_default_artwork_rtz);
			} else {
				file = new File(K.mibedor_filepath_default_artwork);
			}
		}
		return file;
	}
	
	public void exportAsync(
		final Activity act, 
		String tags, 
		String description, 
		String author) 
	{
		exportAsync(act, tags, description, author, null);
	}

	// as above; a non-null on_exported runs once the file is written
	public void exportAsync(final Activity act, String tags, String description, String author, final Runnable on_exported) {
		if (author != null) 	this.author = author; 
		if (description != null) this.description = description;
		if (tags != null)		this.tags = tags;
		
		N.exportPatchAsync(
			act, 
			this, 
			new ListenerUserTransactions() {
				public void onSuccess(String success_msg) {
					Utils.WarningDialog(
						act,
						"Export succesfull", 
						"patch exported to:\n" + getExportRtpFilePath(true),
						null
					);
					if (on_exported != null) on_exported.run();
				}
				
				public void onFailure(String error_msg) {
					Utils.WarningDialog(
						act, 
						"Export failed", 
						"patch export failed", 
						null);
				}
			}
		);	
	}
	
	public void setAuthor(String author_name) {
		author = author_name;
	}
	
	/**
	 * Updates both the Java field and the native side so the two copies agree.
	 */
	private void setArtworkRelativeFilePath(String artwork_relative_filepath) {
		artwork_relative_file_path = artwork_relative_filepath; 
		N.setPatchArtworkFilePath(artwork_relative_filepath);
	}
	
	/**
	 * Writes a 100x100 copy named "<title>-artwork.png" into the artworks folder, and changes the
	 * artwork only if resizing succeeds. It uses getTitle, so a "default" title yields
	 * "-artwork.png".
	 */
	public void GenerateAndSetArtworkFile(File src_image_file) {
		final int x_res = 100;
		final int y_res = 100;
		final String target_image_relative_filepath = getTitle() + "-artwork.png";
		final String target_image_absolute_filepath = K.mibedor_folder_artworks + target_image_relative_filepath;
		boolean resize_ok = Utils.GenerateResizedImage(src_image_file, target_image_absolute_filepath, x_res, y_res, true);
		if (resize_ok) {
			setArtworkRelativeFilePath(target_image_relative_filepath);
		}
	}
	
	/**
	 * Wraps each native recording with a back-reference to this patch, keeping the native order.
	 */
	public List<PatchRecordingWrapper> getAudioRecordings() {
		List<PatchRecording> lw = Arrays.asList(
			N.getAudioRecordings(patch_file_path)
		);
		List<PatchRecordingWrapper> prwl = new ArrayList<PatchRecordingWrapper>();
		PatchRecordingWrapper prw;
		for (PatchRecording pr : lw) {
			prw = new PatchRecordingWrapper();
			prw.recording = pr;
			prw.related_patch = this;
			prwl.add(prw);
		}
		return prwl;
	}

	public void appendAudioRecording(String recording_relative_filepath) {
		N.appendAudioRecording(recording_relative_filepath, patch_file_path);
	}
	
	/**
	 * Native removal runs first. The copy in the recordings-for-sharing folder is then deleted
	 * only if it exists as a regular file.
	 */
	public void removeAudioRecording(String recording_relative_filepath) {
		N.removeAudioRecording(recording_relative_filepath, patch_file_path);
		File deleteme = new File(K.mibedor_folder_recordings_for_sharing + recording_relative_filepath);
		if (deleteme.exists() && deleteme.isFile()) {
			deleteme.delete();
		}
	}
	
	File getPatchFile() {
		return new File(getPatchFilepath(true));
	}
	
	public long getRtpSize() {
		File rtp = getPatchFile();
		return rtp.exists() ? rtp.length() : 0L;
	}
	
	public long getArtworkSize() {
		File art = getArtworkFile();
		return art.exists() ? art.length() : 0L;
	}
	
	public long getPerformancesSize() {
		return 0L;
	}
	
	/**
	 * Adds the patch file size (0 if the file is absent), the artwork size (possibly a default
	 * image after fallback), loops_size, and getPerformancesSize, which returns 0.
	 */
	public long getEstimateSize() {
		return getRtpSize() + getArtworkSize() + getLoopsSize() + getPerformancesSize();
	}
	
	/**
	 * Exact, case-sensitive author match.
	 */
	public boolean isDemoTable()
	{
		return getAuthor().equals("Mibedor");
	}
}
