package com.galvalia.screenshare.premium.utils;

import android.os.Environment;

import java.io.File;

/**
 * Download storage.
 */
public class IOUtils {

    private static final String DOWNLOAD_FOLDER = "ScreenShare/Download";

    /**
     * The download folder on external storage (its "tmp" sub-folder holds the tunnel's transfer
     * files), created when missing; null when the storage isn't mounted or the folder can't be
     * made.
     */
    public static File getDownloadFolder() {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            File folder = new File(Environment.getExternalStorageDirectory(), DOWNLOAD_FOLDER);
            if (folder.isDirectory() || folder.mkdirs()) {
                return folder;
            }
        }
        return null;
    }
}
