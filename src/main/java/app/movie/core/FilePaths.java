/*
 * Builds path strings for the editor's files. Three of them are fixed when the class loads. The
 * others are built on each call under the app's internal files directory, inside the "EditFile"
 * subdirectory. The class must not be touched before ColloApplication.instance exists, because the
 * static block reads it. Directory getters end with a separator so that a file name can be
 * appended directly, while file getters do not; for example, getTrackingPath(ctx, 3) yields
 * "<filesDir>/EditFile/tracking_3".
 */
package app.movie.core;

import android.content.Context;
import android.os.Environment;

import java.io.File;

import jp.co.draratro.imagingedgemobile.movie.ColloApplication;
import util.FragmentTransactions;

public final class FilePaths {


    /**
     * A relative segment with a trailing separator, never a full path; the getters below prefix it
     * with the files directory.
     */
    public static final String editFileDir;

    /**
     * A folder under the shared public Movies directory, with no trailing separator, unlike the
     * other directories here.
     */
    public static final String moviesAddOnDir;
    public static final String externalCacheDir;

    static {
        editFileDir = "EditFile" + File.separator;
        moviesAddOnDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES) + File.separator + "Movie Edit add-on";
        // This is evaluated once at class load, so it needs the application instance set by then.
        externalCacheDir = ColloApplication.instance.getExternalCacheDir() + File.separator;
    }

    public static String getFilesDirPath(Context context) {
        return context.getFilesDir() + File.separator + editFileDir;
    }

    public static String getEditHistoryPath(Context context) {
        return FragmentTransactions.concat(new StringBuilder().append(context.getFilesDir()).append(File.separator), editFileDir, "EditHistory.json");
    }

    public static String getLpcmDir(Context context) {
        return context.getFilesDir() + File.separator + editFileDir + "LPCM" + File.separator;
    }

    public static String getMtnMetaDir(Context context) {
        return context.getFilesDir() + File.separator + editFileDir + "MTN_Meta" + File.separator;
    }

    public static String getTrackingPath(Context context, int pos) {
        return context.getFilesDir() + File.separator + editFileDir + "tracking_" + pos;
    }

    public static String getVideoDir(Context context) {
        return context.getFilesDir() + File.separator + editFileDir + "Video" + File.separator;
    }
}
