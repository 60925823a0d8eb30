/*
 * Stand-in for the app's native engine (the libOFAndroidApp behind N's native methods: audio
 * engine, renderer and table logic), which is not rebuilt here. Robolectric binds it to N as a
 * shadow (src/test/resources/robolectric.properties). It keeps the state the Java side reads back
 * and does the file work the Java side then reads: tables (.rtp, plain key=value text) in the
 * sessions folder, exported and installed .rtz archives, recordings (silent WAV files as long as
 * the recording lasted), performances, the engine settings (Resources/settings_android.xml) and
 * the catalogue of in-app features with the enabled ones. Nothing is drawn and no sound is made.
 */
package com.mibedor.jni;

import android.os.Handler;
import android.os.Looper;

import com.mibedor.K;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

@Implements(N.class)
public class ShadowN {

	// the features on sale: sku, icon file, visible in the store, and for a pack the features it holds
	private static final String[][] FEATURES = {
		{ "com.mibedor.pack.synths", "pack_synths.png", "visible", "com.mibedor.object.fm com.mibedor.object.wavetable" },
		{ "com.mibedor.pack.effects", "pack_effects.png", "visible", "com.mibedor.object.granular" },
		{ "com.mibedor.object.fm", "object_fm.png", "visible", "" },
		{ "com.mibedor.object.wavetable", "object_wavetable.png", "visible", "" },
		{ "com.mibedor.object.granular", "object_granular.png", "hidden", "" },
	};
	private static final String SETTINGS_FILE = "settings_android.xml";
	private static final int WAV_BYTES_PER_SECOND = 44100 * 4;

	private static boolean sInstanceCreated;
	private static boolean sRunning;
	private static String sVersionString = "";
	private static boolean sMenuOpen;
	private static Properties sTable = new Properties();
	private static Properties sSettings = new Properties();
	private static final Set<String> sEnabledFeatures = new HashSet<String>();
	private static String sRecordingPath;
	private static long sRecordingStart;
	private static long sPerformanceStart;
	private static long sPerformanceStop;
	private static long sPerformancePlayStart;
	private static long sPerformancePlayDuration;

	/* the engine's own life: started by the OF glue */

	public static synchronized void startEngine() {
		for (String folder : new String[] { K.mibedor_folder_sessions, K.mibedor_folder_preferences, K.mibedor_folder_temp,
				K.mibedor_folder_soundfonts, K.mibedor_folder_resources, K.mibedor_folder_exports, K.mibedor_folder_artworks,
				K.mibedor_folder_performances, K.mibedor_folder_recordings_for_sharing, K.mibedor_folder_recorded_samples })
			new File(folder).mkdirs();
		sInstanceCreated = false;
		sRunning = true;
		sMenuOpen = false;
		sEnabledFeatures.clear();
		sRecordingPath = null;
		sPerformancePlayDuration = 0;
		sTable = new Properties();
		// the setup runs once the app's start is done, as on the renderer's thread
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				synchronized (ShadowN.class) {
					sSettings = readProperties(new File(K.mibedor_folder_resources + SETTINGS_FILE), true);
					sInstanceCreated = true;
				}
				N.handleInstanceCreated();
				// the start-up (latest or demo table loaded) ends before the setup, so a table
				// file sent to the app is installed over it
				N.handleMibedorStartupComplete();
				N.handleSetupComplete();
			}
		});
	}

	public static synchronized void pauseEngine(boolean pause) {
		sRunning = !pause;
	}

	// choosing one of the app's menu options closes the engine's own menu
	public static synchronized void menuItemSelected(String menu_option_name) {
		sMenuOpen = false;
	}

	// a checkbox of the older settings dialog, kept as an engine setting under its id's name
	public static void menuItemChecked(String menu_item_name, boolean checked) {
		setSetting(menu_item_name, Boolean.toString(checked));
	}

	// an object's menu on the table, opened by a touch on the renderer's surface
	public static synchronized void openTableMenu() {
		sMenuOpen = true;
	}

	public static synchronized boolean onBackPressed() {
		boolean was_open = sMenuOpen;
		sMenuOpen = false;
		return was_open;
	}

	public static synchronized boolean isRunning() {
		return sRunning;
	}

	public static synchronized String getVersionString() {
		return sVersionString;
	}

	/* engine */

	@Implementation
	protected static synchronized boolean isInstanceCreated() {
		return sInstanceCreated;
	}

	@Implementation
	protected static synchronized void mibedorRun() {
		sRunning = true;
	}

	@Implementation
	protected static synchronized void mibedorStop() {
		sRunning = false;
	}

	@Implementation
	protected static synchronized void setMibedorVersionString(String s) {
		sVersionString = s;
	}

	/* settings */

	@Implementation
	protected static int getDockPosition() {
		return Integer.parseInt(getSetting("dock_position", "0"));
	}

	@Implementation
	protected static void setDockPosition(int new_position) {
		setSetting("dock_position", Integer.toString(new_position));
	}

	@Implementation
	protected static boolean isRotationHandleEnabled() {
		return Boolean.parseBoolean(getSetting("rotation_handle_enabled", "true"));
	}

	@Implementation
	protected static void setRotationHandleEnabled(boolean enable) {
		setSetting("rotation_handle_enabled", Boolean.toString(enable));
	}

	@Implementation
	protected static boolean isLongHoldToRotateEnabled() {
		return Boolean.parseBoolean(getSetting("long_hold_to_rotate", "false"));
	}

	@Implementation
	protected static void setLongHoldToRotateEnabled(boolean enabled) {
		setSetting("long_hold_to_rotate", Boolean.toString(enabled));
	}

	@Implementation
	protected static boolean isAzymuthMappedToX() {
		return Boolean.parseBoolean(getSetting("azymuth_mapped_to_x", "false"));
	}

	@Implementation
	protected static void setAzymuthMappedToX(boolean mapped) {
		setSetting("azymuth_mapped_to_x", Boolean.toString(mapped));
	}

	@Implementation
	protected static boolean isRecordingQuantized() {
		return Boolean.parseBoolean(getSetting("recording_quantized", "false"));
	}

	@Implementation
	protected static void setRecordingQuantized(boolean quantized) {
		setSetting("recording_quantized", Boolean.toString(quantized));
	}

	@Implementation
	protected static boolean isRecordingQuantizedToBar() {
		return Boolean.parseBoolean(getSetting("recording_quantized_to_bar", "false"));
	}

	@Implementation
	protected static void setRecordingQuantizedToBar(boolean in_quantized_bar) {
		setSetting("recording_quantized_to_bar", Boolean.toString(in_quantized_bar));
	}

	private static synchronized String getSetting(String key, String default_value) {
		return sSettings.getProperty(key, default_value);
	}

	// settings are kept in the resources folder, as the app expects (it preserves that file)
	private static synchronized void setSetting(String key, String value) {
		sSettings.setProperty(key, value);
		try {
			OutputStream out = new FileOutputStream(K.mibedor_folder_resources + SETTINGS_FILE);
			sSettings.storeToXML(out, "Mibedor engine settings");
			out.close();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/* tables */

	@Implementation
	protected static synchronized void loadPatch(String path_of_patch_file) {
		loadPatchAbsolutePath(K.mibedor_folder_sessions + path_of_patch_file);
	}

	@Implementation
	protected static synchronized void loadPatchAbsolutePath(String path_of_patch_file) {
		File file = new File(path_of_patch_file);
		sTable = readProperties(file, false);
		// a table loaded from the sessions folder keeps its file name; a copy elsewhere names its own
		if (file.getParentFile() != null && new File(K.mibedor_folder_sessions).getAbsoluteFile().equals(file.getParentFile().getAbsoluteFile()))
			sTable.setProperty("file", file.getName());
	}

	@Implementation
	protected static synchronized void savePatch(String filename, String patch_author) {
		sTable.setProperty("title", filename);
		sTable.setProperty("author", patch_author == null ? "" : patch_author);
		sTable.setProperty("file", filename + ".rtp");
		writeProperties(sTable, new File(K.mibedor_folder_sessions + filename + ".rtp"));
	}

	@Implementation
	protected static synchronized void savePatchAbsolutePath(String filepath, String name) {
		writeProperties(sTable, new File(filepath));
	}

	@Implementation
	protected static synchronized void removePatch(String path_of_patch_file) {
		new File(K.mibedor_folder_sessions + path_of_patch_file).delete();
		if (path_of_patch_file.equals(sTable.getProperty("file")))
			sTable.setProperty("file", "");
	}

	@Implementation
	protected static synchronized void clearTable() {
		sTable.setProperty("objects", "");
		sTable.setProperty("features", "");
	}

	@Implementation
	protected static synchronized Patch getCurrentPatch() {
		return toPatch(sTable, sTable.getProperty("file", ""));
	}

	@Implementation
	protected static synchronized Patch[] getPatches() {
		File[] files = new File(K.mibedor_folder_sessions).listFiles(new FilenameFilter() {
			public boolean accept(File dir, String name) {
				return name.endsWith(".rtp");
			}
		});
		if (files == null)
			return new Patch[0];
		Arrays.sort(files);
		Patch[] patches = new Patch[files.length];
		for (int i = 0; i < files.length; i++)
			patches[i] = toPatch(readProperties(files[i], false), files[i].getName());
		return patches;
	}

	@Implementation
	protected static synchronized void setPatchArtworkFilePath(String desired_artwork_relative_filepath) {
		sTable.setProperty("artwork", desired_artwork_relative_filepath);
	}

	@Implementation
	protected static synchronized boolean isCurrentPatchSavingAllowed() {
		return getNonPurchasedFeaturesForCurrentPatch().length == 0;
	}

	// an .rtz holds the table and the files it names
	@Implementation
	protected static synchronized void exportPatch(Patch source_patch) {
		Properties table = (Properties) sTable.clone();
		String title = source_patch.getTitle();
		table.setProperty("title", title);
		table.setProperty("author", source_patch.getAuthor());
		table.setProperty("description", source_patch.description);
		table.setProperty("tags", source_patch.tags);
		table.setProperty("artwork", source_patch.artwork_relative_file_path);
		table.setProperty("file", title + ".rtp");
		try {
			new File(K.mibedor_folder_exports).mkdirs();
			ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(source_patch.getExportRtpFilePath(true)));
			zip.putNextEntry(new ZipEntry(title + ".rtp"));
			table.store(zip, "Mibedor table");
			addToZip(zip, "Artworks/", table.getProperty("artwork", ""));
			for (String recording : list(table, "recordings"))
				addToZip(zip, "Recordings/", recording);
			for (int i = 0; i < count(table, "performances"); i++)
				addToZip(zip, "Performances/", table.getProperty("performance." + i + ".file"));
			zip.close();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	@Implementation
	protected static synchronized void installAndLoadPatch(String rtz_path) {
		String rtp_name = null;
		try {
			ZipInputStream zip = new ZipInputStream(new FileInputStream(rtz_path));
			ZipEntry entry;
			while ((entry = zip.getNextEntry()) != null) {
				String name = entry.getName();
				if (entry.isDirectory())
					continue;
				File target;
				if (name.indexOf('/') < 0) {
					target = new File(K.mibedor_folder_sessions + name);
					if (name.endsWith(".rtp"))
						rtp_name = name;
				} else {
					target = new File(K.mibedor_folder_root + name);
				}
				target.getParentFile().mkdirs();
				OutputStream out = new FileOutputStream(target);
				copy(zip, out);
				out.close();
			}
			zip.close();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		if (rtp_name != null)
			loadPatch(rtp_name);
	}

	/* recordings */

	@Implementation
	protected static synchronized boolean startRecording(String fullpath) {
		sRecordingPath = fullpath;
		sRecordingStart = System.currentTimeMillis();
		return true;
	}

	// the recording is silence as long as the recording lasted, 44.1 kHz 16 bit stereo
	@Implementation
	protected static synchronized boolean stopRecording() {
		if (sRecordingPath == null)
			return false;
		int data_bytes = (int) ((System.currentTimeMillis() - sRecordingStart) * WAV_BYTES_PER_SECOND / 1000) & ~3;
		try {
			new File(sRecordingPath).getParentFile().mkdirs();
			DataOutputStream out = new DataOutputStream(new FileOutputStream(sRecordingPath));
			out.writeBytes("RIFF");
			out.writeInt(Integer.reverseBytes(36 + data_bytes));
			out.writeBytes("WAVEfmt ");
			out.writeInt(Integer.reverseBytes(16));
			out.writeShort(Short.reverseBytes((short) 1));
			out.writeShort(Short.reverseBytes((short) 2));
			out.writeInt(Integer.reverseBytes(44100));
			out.writeInt(Integer.reverseBytes(WAV_BYTES_PER_SECOND));
			out.writeShort(Short.reverseBytes((short) 4));
			out.writeShort(Short.reverseBytes((short) 16));
			out.writeBytes("data");
			out.writeInt(Integer.reverseBytes(data_bytes));
			out.write(new byte[data_bytes]);
			out.close();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		sRecordingPath = null;
		return true;
	}

	@Implementation
	protected static synchronized void appendAudioRecording(String recording_relative_filepath, String patch_file_path) {
		Properties table = tableAt(patch_file_path);
		List<String> recordings = list(table, "recordings");
		recordings.add(recording_relative_filepath);
		table.setProperty("recordings", String.join("|", recordings));
		saveTableAt(table, patch_file_path);
	}

	@Implementation
	protected static synchronized void removeAudioRecording(String recording_relative_filepath, String patch_file_path) {
		Properties table = tableAt(patch_file_path);
		List<String> recordings = list(table, "recordings");
		recordings.remove(recording_relative_filepath);
		table.setProperty("recordings", String.join("|", recordings));
		saveTableAt(table, patch_file_path);
	}

	@Implementation
	protected static synchronized PatchRecording[] getAudioRecordings(String rtp_filepath) {
		List<String> recordings = list(tableAt(rtp_filepath), "recordings");
		PatchRecording[] result = new PatchRecording[recordings.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = new PatchRecording();
			result[i].recording_file_relative_path = recordings.get(i);
			result[i].recording_title = recordings.get(i).replaceAll("\\.wav$", "");
		}
		return result;
	}

	/* performances */

	@Implementation
	protected static synchronized void startRecordingPerformance() {
		sPerformanceStart = System.currentTimeMillis();
		sPerformanceStop = 0;
	}

	@Implementation
	protected static synchronized void setPerformanceStopTime() {
		sPerformanceStop = System.currentTimeMillis();
	}

	@Implementation
	protected static synchronized void stopRecordingPerformanceAndSave(String performance_title) {
		long stop = sPerformanceStop > 0 ? sPerformanceStop : System.currentTimeMillis();
		long duration = stop - sPerformanceStart;
		String file = System.currentTimeMillis() + ".rtperf";
		Properties performance = new Properties();
		performance.setProperty("title", performance_title);
		performance.setProperty("duration", Long.toString(duration));
		performance.setProperty("objects", sTable.getProperty("objects", ""));
		writeProperties(performance, new File(K.mibedor_folder_performances + file));
		int n = count(sTable, "performances");
		sTable.setProperty("performance." + n + ".file", file);
		sTable.setProperty("performance." + n + ".title", performance_title);
		sTable.setProperty("performance." + n + ".duration", Long.toString(duration));
		sTable.setProperty("performances", Integer.toString(n + 1));
		saveTableAt(sTable, sTable.getProperty("file", ""));
	}

	@Implementation
	protected static synchronized PatchPerformance[] getCurrentPatchPerformances() {
		PatchPerformance[] result = new PatchPerformance[count(sTable, "performances")];
		for (int i = 0; i < result.length; i++) {
			result[i] = new PatchPerformance();
			result[i].performance_file_relative_path = sTable.getProperty("performance." + i + ".file");
			result[i].performance_title = sTable.getProperty("performance." + i + ".title");
			result[i].performance_duration_msecs_string = sTable.getProperty("performance." + i + ".duration");
		}
		return result;
	}

	@Implementation
	protected static synchronized void removePerformance(String relative_path) {
		PatchPerformance[] performances = getCurrentPatchPerformances();
		int n = 0;
		for (PatchPerformance p : performances) {
			if (p.performance_file_relative_path.equals(relative_path))
				continue;
			sTable.setProperty("performance." + n + ".file", p.performance_file_relative_path);
			sTable.setProperty("performance." + n + ".title", p.performance_title);
			sTable.setProperty("performance." + n + ".duration", p.performance_duration_msecs_string);
			n++;
		}
		for (int i = n; i < performances.length; i++)
			for (String field : new String[] { ".file", ".title", ".duration" })
				sTable.remove("performance." + i + field);
		sTable.setProperty("performances", Integer.toString(n));
		saveTableAt(sTable, sTable.getProperty("file", ""));
	}

	@Implementation
	protected static synchronized void loadAndPlayPerformance(String relative_path) {
		Properties performance = readProperties(new File(K.mibedor_folder_performances + relative_path), false);
		sPerformancePlayStart = System.currentTimeMillis();
		sPerformancePlayDuration = Long.parseLong(performance.getProperty("duration", "0"));
	}

	@Implementation
	protected static synchronized boolean isPerformancePlaying() {
		return System.currentTimeMillis() < sPerformancePlayStart + sPerformancePlayDuration;
	}

	@Implementation
	protected static synchronized void stopPerformance() {
		sPerformancePlayDuration = 0;
	}

	/* features */

	@Implementation
	protected static String[] getAllFeaturesSKUs() {
		List<String> skus = new ArrayList<String>();
		for (String[] feature : FEATURES)
			skus.add(feature[0]);
		return skus.toArray(new String[0]);
	}

	@Implementation
	protected static synchronized String[] getAllPurchasedFeaturesSKUs() {
		List<String> skus = new ArrayList<String>();
		for (String[] feature : FEATURES)
			if (sEnabledFeatures.contains(feature[0]))
				skus.add(feature[0]);
		return skus.toArray(new String[0]);
	}

	@Implementation
	protected static synchronized String[] getAvailablePacksSKUs() {
		List<String> skus = new ArrayList<String>();
		for (String[] feature : FEATURES)
			if (isPack(feature) && !isFeatureEnabled(feature[0]))
				skus.add(feature[0]);
		return skus.toArray(new String[0]);
	}

	@Implementation
	protected static synchronized String[] getAvailableFeaturesSKUs(boolean only_visible) {
		List<String> skus = new ArrayList<String>();
		for (String[] feature : FEATURES)
			if (!isPack(feature) && !isFeatureEnabled(feature[0]) && (!only_visible || feature[2].equals("visible")))
				skus.add(feature[0]);
		return skus.toArray(new String[0]);
	}

	@Implementation
	protected static synchronized String[] getNonPurchasedFeaturesForCurrentPatch() {
		List<String> skus = new ArrayList<String>();
		for (String sku : list(sTable, "features"))
			if (!isFeatureEnabled(sku))
				skus.add(sku);
		return skus.toArray(new String[0]);
	}

	@Implementation
	protected static synchronized void disableAllFeatures() {
		sEnabledFeatures.clear();
	}

	@Implementation
	protected static synchronized boolean enableFeature(String sku) {
		for (String[] feature : FEATURES) {
			if (feature[0].equals(sku)) {
				sEnabledFeatures.add(sku);
				return true;
			}
		}
		return false;
	}

	// e.g. com.mibedor.pack.synths -> pack_synths
	@Implementation
	protected static String getPARSEChannelNameFromGenericSku(String sku) {
		return sku.replace("com.mibedor.", "").replace('.', '_');
	}

	@Implementation
	protected static String getIconFilenameForFeature(String sku) {
		for (String[] feature : FEATURES)
			if (feature[0].equals(sku))
				return feature[1];
		return "";
	}

	private static boolean isPack(String[] feature) {
		return feature[3].length() > 0;
	}

	// a feature is enabled by itself or by a pack that holds it
	private static boolean isFeatureEnabled(String sku) {
		if (sEnabledFeatures.contains(sku))
			return true;
		for (String[] feature : FEATURES)
			if (sEnabledFeatures.contains(feature[0]) && Arrays.asList(feature[3].split(" ")).contains(sku))
				return true;
		return false;
	}

	/* table files */

	private static Patch toPatch(Properties table, String file) {
		Patch p = new Patch();
		setField(p, "patch_file_path", file);
		setField(p, "title", table.getProperty("title", ""));
		setField(p, "author", table.getProperty("author", ""));
		setField(p, "num_performances", count(table, "performances"));
		p.artwork_relative_file_path = table.getProperty("artwork", "");
		p.description = table.getProperty("description", "");
		p.tags = table.getProperty("tags", "");
		p.background_relative_file_path = table.getProperty("background", "");
		return p;
	}

	// the current table, or the table saved under that name in the sessions folder
	private static Properties tableAt(String patch_file_path) {
		if (patch_file_path.equals(sTable.getProperty("file", "")))
			return sTable;
		return readProperties(new File(K.mibedor_folder_sessions + patch_file_path), false);
	}

	private static void saveTableAt(Properties table, String patch_file_path) {
		if (patch_file_path.length() > 0)
			writeProperties(table, new File(K.mibedor_folder_sessions + patch_file_path));
	}

	private static List<String> list(Properties table, String key) {
		List<String> items = new ArrayList<String>();
		for (String item : table.getProperty(key, "").split("[|,]"))
			if (item.trim().length() > 0)
				items.add(item.trim());
		return items;
	}

	private static int count(Properties table, String key) {
		return Integer.parseInt(table.getProperty(key, "0"));
	}

	private static Properties readProperties(File file, boolean xml) {
		Properties properties = new Properties();
		if (file.isFile()) {
			try {
				InputStream in = new FileInputStream(file);
				if (xml)
					properties.loadFromXML(in);
				else
					properties.load(in);
				in.close();
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
		return properties;
	}

	private static void writeProperties(Properties properties, File file) {
		try {
			file.getParentFile().mkdirs();
			OutputStream out = new FileOutputStream(file);
			properties.store(out, "Mibedor table");
			out.close();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	private static void addToZip(ZipOutputStream zip, String folder, String name) throws IOException {
		File file = new File(K.mibedor_folder_root + folder + name);
		if (name.length() == 0 || !file.isFile())
			return;
		zip.putNextEntry(new ZipEntry(folder + name));
		InputStream in = new FileInputStream(file);
		copy(in, zip);
		in.close();
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) > 0)
			out.write(buffer, 0, n);
	}

	private static void setField(Object object, String name, Object value) {
		try {
			Field field = object.getClass().getDeclaredField(name);
			field.setAccessible(true);
			field.set(object, value);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}
}
