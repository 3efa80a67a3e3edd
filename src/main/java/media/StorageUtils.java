/*
 * Maps an absolute file path on external storage to the MediaStore volume name and relative path
 * used to find its record, and opens media files as raw descriptors through the content resolver.
 * getVolumeName and getAppExternalRoot both find a storage root by cutting Android/data/<package>
 * out of a path the system reports for the app's own directory, and getRelativePath combines the
 * two. Before Q, fixed values from Environment and MediaStore are used instead.
 */
package media;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Locale;

import app.movie.core.SdkVersion;
import jp.co.draratro.imagingedgemobile.movie.ColloApplication;
import logging.Logger;

public final class StorageUtils {

    @Nullable
    public static String getAppExternalRoot() {
        String res = null;

        // On Q and later the root is the part of the app's external files path before
        // Android/data/<package>, so ".../0/Android/data/<pkg>/files" gives ".../0/" with its
        // trailing slash. It stays null when that directory is unavailable or not mounted.
        if (SdkVersion.isSdkAtLeast(Build.VERSION_CODES.Q)) {
            File rootPath = ColloApplication.instance
                    .getExternalFilesDir(null);
            if (rootPath == null) {
                Logger.error("Context#getExternalFilesDir() returns null.");
            } else {
                String state = Environment.getExternalStorageState(rootPath);
                if (!Environment.MEDIA_MOUNTED.equals(state)) {
                    Logger.error("Invalid ExternalStorageState: "
                            + state);
                } else {
                    String subDir = "Android/data/" + ColloApplication.instance
                            .getPackageName();
                    String pathRaw = rootPath.getAbsolutePath();
                    int index = pathRaw.indexOf(subDir);
                    res = pathRaw.substring(0, index);
                    Logger.debug("path: " + res);
                }
            }
        } else {
            File path = Environment.getExternalStorageDirectory();
            // The separator is appended so both branches return a root ending in a slash.
            res = path.getAbsolutePath() + File.separator;
            Logger.debug("path: " + res);
        }

        return res;
    }

    @NonNull
    public static String getRelativePath(@NonNull String filePath) {
        String volume = getVolumeName(filePath);
        String externalRoot;
        if (MediaStore.VOLUME_EXTERNAL_PRIMARY.equals(volume)) {
            externalRoot = getAppExternalRoot();
        } else {
            // Upper-cases the name that getVolumeName lower-cased, to rebuild a removable volume's
            // mount path.
            externalRoot = "/storage/" + volume.toUpperCase(Locale.getDefault()) + "/";
        }

        // Removing the root and keeping up to and including the last slash turns
        // "/storage/emulated/0/DCIM/Movie/a.mp4" with root "/storage/emulated/0/" into
        // "DCIM/Movie/".
        String relativePathRaw = filePath.replace(externalRoot, "");
        int index = relativePathRaw.lastIndexOf('/') + 1;
        String relativePath = relativePathRaw.substring(0, index);
        Logger.debug("relativePath: " + relativePath);

        return relativePath;
    }

    @SuppressLint("InlinedApi")
    public static String getVolumeName(String filePath) {
        String volume;
        String relativePath = "/Android/data/" + ColloApplication.instance
                .getPackageName();
        File[] files = ColloApplication.instance.getExternalFilesDirs(null);
        if (SdkVersion.isSdkAtLeast(Build.VERSION_CODES.Q)) {
            // The primary volume unless the path lies under a removable app-specific directory.
            volume = MediaStore.VOLUME_EXTERNAL_PRIMARY;
            // Checks each app-specific directory, skipping null entries for unavailable volumes,
            // and stops at the first whose storage root prefixes the path.
            for (File file : files) {
                if (file == null) {
                    continue;
                }

                String externalRoot = file.getAbsolutePath();
                int index = externalRoot.indexOf(relativePath);
                externalRoot = externalRoot.substring(0, index);
                if (!filePath.startsWith(externalRoot)) {
                    continue;
                }

                if (Environment.isExternalStorageRemovable(file)) {
                    // A removable volume's name is the lower-cased last segment of its root:
                    // "/storage/ABCD-1234" gives "abcd-1234".
                    volume = externalRoot.substring(externalRoot.lastIndexOf("/") + 1).toLowerCase(Locale.getDefault());
                } else {
                    volume = MediaStore.VOLUME_EXTERNAL_PRIMARY;
                }

                break;
            }
        } else {
            volume = MediaStore.VOLUME_EXTERNAL;
        }

        Logger.debug("volume: " + volume);
        return volume;
    }

    /**
     * Open file descriptor for Uri.
     *
     * @param uri The {@link Uri} to open.
     * @return file descriptor or -1 if opening file failed.
     */
    public static int openFd(@NonNull Uri uri) {
        try {
            ParcelFileDescriptor pfd = ColloApplication.instance
                    .getContentResolver()
                    .openFileDescriptor(uri, "r");
            if (pfd != null) {
                // detachFd hands the raw descriptor to the caller, who must close it; the
                // ParcelFileDescriptor no longer owns it.
                return pfd.detachFd();
            }
        } catch (FileNotFoundException ex) {
            Logger.debug(ex.toString());
        }

        return -1;
    }

    /**
     * Open file descriptor for the file.
     *
     * @param file Path of the file.
     * @return file descriptor or -1 if opening file failed.
     */
    public static int openFdForPath(@NonNull String file) {
        if (TextUtils.isEmpty(file)) {
            return -1;
        }

        // Pending records are left out, so a file whose record still has IS_PENDING set gives -1.
        Uri uri = MediaStoreHelper.getMediaUri(file, false);
        if (uri == null) {
            return -1;
        }

        return openFd(uri);
    }
}
