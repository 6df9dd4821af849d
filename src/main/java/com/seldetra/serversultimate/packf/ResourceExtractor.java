/*
 * Unpacks a zip kept as a raw resource into a folder beside the app's files directory, one entry
 * at a time, and then writes an empty marker file once every entry is out.
 */
package com.seldetra.serversultimate.packf;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ResourceExtractor {

    /**
     * Unzips the raw resource into <parent of the files dir>/<folder>/ and writes the marker file
     * <folder>/<versionFile> there.
     */
    public static void extractRaw(Context context, int rawId, String folder, String versionFile) throws IOException {
        File dir = new File(context.getFilesDir().getParent(), folder);
        dir.mkdirs();

        ZipInputStream zip = new ZipInputStream(context.getResources().openRawResource(rawId));
        try {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                File file = new File(dir, entry.getName());
                if (entry.isDirectory()) {
                    file.mkdirs();
                } else {
                    file.getParentFile().mkdirs();
                    // copyStream reads only to the end of the current entry and closes the file
                    // but not zip, so the loop can move on to the next entry.
                    FileHelper.copyStream(zip, new FileOutputStream(file));
                }
            }
        } finally {
            zip.close();
        }

        // The marker is written last and outside the try, so if any entry fails, the exception
        // leaves no marker behind.
        new FileOutputStream(new File(dir, versionFile)).close();
    }
}
