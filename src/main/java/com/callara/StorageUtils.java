package com.callara;

import android.os.Environment;

/**
 * State of the external storage that holds the audio cache.
 */
public class StorageUtils
{
    /** The storage can be read: mounted, possibly read-only. */
    public static boolean isExternalStorageAvailable()
    {
        String state = Environment.getExternalStorageState();
        // A read-only mount still counts, because the cache only needs to be read.
        return Environment.MEDIA_MOUNTED.equals(state)
                || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    /** Downloads can be stored: the storage is mounted for writing. */
    public static boolean isDownloadAllowed()
    {
        // Read-only storage is excluded, so cached tracks can play while new downloads are
        // refused.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
