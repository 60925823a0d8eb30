package com.mibedor.utils;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Contains utilities to interaction with ZIP compressed archives.
 */
public class UtilsZip
{
    private static final String TAG = "OF";

    /**
     * Get contents of a ZIP archive into an array of ZipEntry.
     * 
     * @param zipFileName
     *            a String with the ZIP full complete path name
     * 
     * @return array of ZipEntry of compressed objects in the ZIP archive
     */
    public static ArrayList<ZipEntry> getContents(String zipFileName)
    {
        // An unreadable archive gives an empty list rather than an error.
        ArrayList<ZipEntry> res = new ArrayList<ZipEntry>();
        try (ZipFile myZipFile = new ZipFile(zipFileName))
        {
            Enumeration<? extends ZipEntry> zipEntries = myZipFile.entries();

            while (zipEntries.hasMoreElements())
            {
                ZipEntry zipEntry = zipEntries.nextElement();
                res.add(zipEntry);
            }
        }
        catch (IOException e)
        {
            Log.e(TAG, e.toString());
        }
        return res;
    }

    /**
     * Calculate the uncompressed size of a ZIP archive, in bytes, extracting and adding all the objects sizes.
     * 
     * @param zipFileName
     *            a String with the ZIP full complete path name
     * 
     * @return size of the ZIP archive when uncompressed, in bytes
     */
    public static long getUncompressedSizeBytes(String zipFileName)
    {
        long size = 0;
        try (ZipFile myZipFile = new ZipFile(zipFileName))
        {
            Enumeration<? extends ZipEntry> zipEntries = myZipFile.entries();

            while (zipEntries.hasMoreElements())
            {
                ZipEntry zipEntry = zipEntries.nextElement();
                // getSize returns -1 for entries of unknown size, which lowers the total by one
                // each.
                size += zipEntry.getSize();
            }
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
        }
        return size;
    }

    /**
     * Extract a ZIP compressed archive into the specified file system path. It preserves contents hierarchy inside the
     * ZIP and it cancels the extraction if an error occurs.
     * 
     * @param zip_file_path
     *            a String with the ZIP full complete path name
     * @param destination_path
     *            a String with the full path where the ZIP contents will be extracted
     * 
     * @return <b>true</b> if the full extraction was successful </br>
     *         <b>false</b> if an error happened and the process was interrupted
     */
    public static boolean extractTo(String zip_file_path, String destination_path)
    {
        Log.i(TAG, "ZIP going to extract '" + zip_file_path + "' to path '" + destination_path + "' ...");

        boolean result;
        File file = new File(zip_file_path);
        // All failures return false; entries already written stay on disk.
        try (ZipFile zipfile = new ZipFile(file))
        {
            final int buffer_size = 4096;
            Enumeration<? extends ZipEntry> entries = zipfile.entries();

            // iterate only for directories to create the hierarchy of folders
            while (entries.hasMoreElements())
            {
                ZipEntry entry = entries.nextElement();
                // The first pass creates directories so file entries can be written into them in
                // the second.
                if (entry.isDirectory())
                {
                    File outFile = entryFile(destination_path, entry);
                    @SuppressWarnings("unused")
                    boolean ignore = outFile.mkdirs(); // could be a failure if the path already exists
                    Log.i(TAG, "ZIP Creating Folder '" + outFile + "'");
                }
            }

            // iterate again for files now that the folders have been created in the current hierarchy
            entries = zipfile.entries();
            while (entries.hasMoreElements())
            {
                ZipEntry entry = entries.nextElement();
                // The entry stream is opened for directories too, and closed after either kind.
                BufferedInputStream is = new BufferedInputStream(zipfile.getInputStream(entry));
                int count;
                byte data[] = new byte[buffer_size];

                File outFile = entryFile(destination_path, entry);

                if (!entry.isDirectory())
                {
                    Log.i(TAG, "ZIP Extracting: " + entry);
                    // A file entry whose folder has no directory entry of its own gets it made here.
                    outFile.getParentFile().mkdirs();
                    try (FileOutputStream fos = new FileOutputStream(outFile))
                    {
                        BufferedOutputStream dest = new BufferedOutputStream(fos, buffer_size);
                        while ((count = is.read(data, 0, buffer_size)) != -1)
                        {
                            dest.write(data, 0, count);
                        }
                        dest.flush();
                        dest.close();
                    }
                }
                is.close();
            }

            result = true;
        }
        catch (Exception e)
        {
            Log.e(TAG, "ZIP Error! " + e.toString());
            e.printStackTrace();
            result = false;
        }

        return result;
    }

    /**
     * Resolve the file a ZIP entry extracts to, making sure it stays inside the destination path.
     */
    private static File entryFile(String destination_path, ZipEntry entry) throws IOException
    {
        // Canonical paths resolve "..", so an entry like "../x" leaves the base and is rejected.
        File outFile = new File(destination_path + File.separatorChar + entry.getName());
        String basePath = new File(destination_path + File.separatorChar).getCanonicalPath();
        // A trailing separator stops a sibling such as "/data/outX" from matching base
        // "/data/out".
        if (!basePath.endsWith(File.separator))
        {
            basePath += File.separator;
        }
        String outPath = outFile.getCanonicalPath();
        // The second test admits an entry that resolves to the destination folder itself.
        if (!outPath.startsWith(basePath) && !(outPath + File.separator).equals(basePath))
        {
            throw new IOException("ZIP entry outside destination folder: " + entry.getName());
        }
        return outFile;
    }

}
