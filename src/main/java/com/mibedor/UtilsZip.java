package com.mibedor;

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

/** Utilities for unzipping files to a folder on the file system. */

public class UtilsZip {

  /* Gets all entries of a .zip file.
   * @param zipFileName Full name of the Zip File you want to retrieve directory contents from.
   * @return An ArrayList<ZipEntry> of the Zip Contents; empty if the file could not be read. */

  static public ArrayList<ZipEntry> getContents(String zipFileName) {
    // Built before the try so that a file which can't be opened still returns an empty list
    // instead of null.
    ArrayList<ZipEntry> res = new ArrayList<ZipEntry>();

    try (ZipFile  myZipFile = new ZipFile(zipFileName)) {

      // get all the zip entries
      for (Enumeration<?> zipEntries = myZipFile.entries();    zipEntries.hasMoreElements();  ) {
        ZipEntry zipEntry = (ZipEntry)zipEntries.nextElement();
        res.add(zipEntry);
      }
    } catch (IOException e) {
      Log.e("OF", e.toString());
    }
    return (res);
  }

  /* Get the expected uncompressed size of zipFileName. */

  static public long getUncompressedSizeBytes(String zipFileName) {
    // Sums the sizes of every entry; an entry whose size is unknown reports -1 and lowers the
    // total.
    long uncompressedBytesExpected = 0;
    try (ZipFile  myZipFile = new ZipFile(zipFileName)) {

      // get all the zip entries
      for (Enumeration<?> zipEntries = myZipFile.entries();    zipEntries.hasMoreElements();  ) {
        ZipEntry zipEntry = (ZipEntry)zipEntries.nextElement();
        uncompressedBytesExpected += zipEntry.getSize();
      }
    } catch (IOException ex) {
      // Read errors are swallowed, so the caller gets whatever had been summed so far, or 0.
      ex.printStackTrace();
    }

    return(uncompressedBytesExpected);
  }

  /** Takes a path to a zip file, and then expands that Zip file into the destination folder.
   * @param zip_file_path  Full pathname of .zip file on file system.
   * @param destination_path
   * @return true=success extracting file, false=failed error extracting file. */

  static public boolean extractTo(String zip_file_path, String destination_path) {
    boolean result = false;
    Log.i("OF", "ZIP going to extract '" + zip_file_path + "' to path '" + destination_path + "' ...");
    File file = new File(zip_file_path);
    try (ZipFile zipfile = new ZipFile(file)) {
      // The same size is used for the read buffer and the output buffer.
      int buffer_size = 4096;
      // The trailing separator keeps a sibling folder such as "/out2" from passing a prefix check
      // against "/out".
      final String dest_canonical = new File(destination_path).getCanonicalPath() + File.separator;

      // Loop through all zipped files, creating directories locally as we go.
      for (Enumeration<?> e = zipfile.entries(); e.hasMoreElements(); ) {
        ZipEntry entry = (ZipEntry) e.nextElement();

        // Make any subdirectory it the zip file contains them.
        if (entry.isDirectory()) {
          // Directory entries are made in a first pass so files in the second pass find their
          // parent folders already present.
          final String out_folder_name = destination_path + File.separatorChar + entry.getName();
          final File outFile = new File(out_folder_name);
          outFile.mkdirs();
          Log.i("OF", "ZIP Creating Folder '" + outFile + "'");
        }
      }

      // Loop through all zipped files, extracting them one by one.
      for (Enumeration<?> e = zipfile.entries(); e.hasMoreElements(); ) {
        final ZipEntry entry = (ZipEntry) e.nextElement();
        // This stream is opened for every entry, and closed after either kind.
        final BufferedInputStream is = new BufferedInputStream(zipfile.getInputStream(entry));

        int currentByte;
        // establish buffer for writing file
        byte data[] = new byte[buffer_size];

        // write the current file to disk
        final String outFileName = destination_path + File.separatorChar + entry.getName();
        final File outFile = new File(outFileName);

        // Only bother extracting stuff that isn't a directory.
        if (entry.isDirectory() == false)
        {
          // Refuse entries whose names escape the destination folder.
          if (!outFile.getCanonicalPath().startsWith(dest_canonical))
            throw new IOException("ZIP entry outside destination: " + entry.getName());

          //read the current entry from the zip file, extract it, and write the extracted file.
          Log.i("OF", "ZIP Extracting: " + entry);
          // A file listed without a directory entry for its folder gets the folder made here.
          outFile.getParentFile().mkdirs();
          try (final FileOutputStream fos = new FileOutputStream(outFile)) {
            final BufferedOutputStream dest = new BufferedOutputStream(fos, buffer_size);
            // read() may return fewer than buffer_size bytes, so only the count actually read is
            // written.
            while ((currentByte = is.read(data, 0, buffer_size)) != -1) {
              dest.write(data, 0, currentByte);
            }

            // close the output streams after we're done with the current.
            dest.flush();
            dest.close();
          }
        }
        is.close();
      }
      // Success is reported only if every entry was written; any exception, including an entry
      // rejected by the path check, makes the result false.
      result = true;
    } catch (Exception e) {
      Log.e("OF", "ZIP Error! " + e.toString());
      e.printStackTrace();
      result = false;
    }
    return(result);
  }


}
