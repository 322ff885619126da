/*
 * Extracts a zip archive entry by entry into a folder, streaming each file through one shared 8 KB
 * buffer.
 */
package com.callevex.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipUtils {

    /**
     * Extracts every entry of the zip into dirPath, creating its folders. An entry whose path
     * resolves outside dirPath (such as "../x") stops the extraction with an IOException.
     */
    public static void unzip(String zipPath, String dirPath) throws IOException {
        File dir = new File(dirPath);
        // The trailing separator stops a sibling such as /data/out2 from passing as inside
        // /data/out; "../x" under /data/out resolves to /data/x and is rejected.
        String basePath = dir.getCanonicalPath() + File.separator;
        byte[] buffer = new byte[8192];
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(zipPath))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                File file = new File(dir, entry.getName());
                if (!file.getCanonicalPath().startsWith(basePath)) {
                    throw new IOException("Zip entry outside " + dirPath + ": " + entry.getName());
                }
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                // Parent folders are made here because an archive need not list folder entries
                // before their files.
                file.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(file)) {
                    // read stops at the end of the current entry, not of the archive; files
                    // already written stay in place when a later entry fails.
                    for (int read; (read = zip.read(buffer)) > 0; ) {
                        out.write(buffer, 0, read);
                    }
                }
            }
        }
    }

    private ZipUtils() {
    }
}
