package com.valdelio.lgurayolaofln;

import android.os.Environment;

/**
 * Tells whether the external storage that holds the audio cache can be written.
 */
public final class StorageChecker {

    private StorageChecker() {
    }

    /**
     * @return true when external storage is mounted and writable.
     */
    public static boolean isAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
