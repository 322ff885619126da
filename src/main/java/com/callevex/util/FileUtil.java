package com.callevex.util;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;

import java.io.File;

public class FileUtil {

    /**
     * Root of the removable storage card, or "" when there is none; with removable false, the
     * primary external storage.
     */
    public static String getStoragePath(Context context, boolean removable) {
        if (!removable) {
            return Environment.getExternalStorageDirectory().getAbsolutePath();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            StorageManager storageManager = context.getSystemService(StorageManager.class);
            for (StorageVolume volume : storageManager.getStorageVolumes()) {
                if (volume.isRemovable() && volume.getDirectory() != null) {
                    return volume.getDirectory().getAbsolutePath();
                }
            }
            return "";
        }
        // Each entry is <root>/Android/data/<package>/files; the card's root is what precedes it.
        for (File dir : context.getExternalFilesDirs(null)) {
            if (dir != null && Environment.isExternalStorageRemovable(dir)) {
                String path = dir.getAbsolutePath();
                int i = path.indexOf("/Android/data/");
                return i > 0 ? path.substring(0, i) : path;
            }
        }
        return "";
    }

    /**
     * The name's part after the last dot, e.g. "srt" for "a.b.srt"; "" when the name has no dot.
     */
    public static String getExtensionWithoutDot(File file) {
        String name = file.getName();
        int i = name.lastIndexOf('.');
        return i < 0 ? "" : name.substring(i + 1);
    }
}
