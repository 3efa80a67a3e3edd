/*
 * Reports whether external storage is mounted and gives its root directory path; getRootPath does
 * not check the mount state itself.
 */
package app.datastore;

import android.os.Environment;

/**
 * The shared external storage the shared settings point into.
 */
public final class DataStore {
    public boolean isReady() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public String getRootPath() {
        return Environment.getExternalStorageDirectory().getPath();
    }
}
