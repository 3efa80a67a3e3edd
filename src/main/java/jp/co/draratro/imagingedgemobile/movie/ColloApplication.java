/*
 * Sets up process-wide state when the app starts. onCreate records whether the build is
 * debuggable, publishes the static instance and turns crash reporting on or off from the opt-in
 * status. It then copies a fixed list of tracker program files and a parameter file from the APK
 * assets into the files directory through extractAsset. Last, it builds the SettingsRepository and
 * fills its stores. The repository's context is assigned before any store is built from it, so the
 * stores receive this application rather than null.
 */
package jp.co.draratro.imagingedgemobile.movie;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import callbacks.MovieSettingsCallback;
import core.DebugState;
import app.movie.core.OptInStatus;
import datashare.DataShareStore;
import listeners.TaskListener;
import logging.Logger;
import records.RecordStore;
import app.settings.AppMode;
import settings.SettingsCallback;
import app.settings.SettingsRepository;
import stores.AppDataStore;
import stores.StoreInitializer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.InvocationTargetException;

public class ColloApplication extends Application {
    /**
     * Assigned in onCreate and never cleared, giving static access to the one Application object
     * for the life of the process.
     */
    public static ColloApplication instance;

    /**
     * Built near the end of onCreate, so it is still null for anything that reads it through
     * instance before that point.
     */
    public SettingsRepository settingsRepository;

    /**
     * Copies one asset byte for byte to extractDir + assetFilename, so extractDir must end with a
     * separator. Any old copy under the files directory is deleted first. When extractDir is that
     * directory, as in onCreate, this matters because "rw" mode does not truncate, and a shorter
     * new asset would otherwise keep the old file's tail. I/O failures are logged rather than
     * thrown, so a caller continues with its next asset.
     */
    public final void extractAsset(String assetFilename, String extractDir) {
        RandomAccessFile randomAccessFile = null;
        InputStream inputStream = null;
        File file = new File(getFilesDir().getPath() + "/" + assetFilename);

        // If the delete fails, the error is only logged and the copy still writes over the
        // existing file.
        if (file.exists() && !file.delete()) {
            Logger.error("AssetFile delete failed.");
        }

        Logger.info(assetFilename.concat(" doesn't exist. Extraction needed. \n"));

        try {
            randomAccessFile = new RandomAccessFile(extractDir + assetFilename, "rw");
            inputStream = getResources().getAssets().open(assetFilename);
            // Copies in 1 KB chunks until read returns -1; a 2500-byte asset is written as 1024,
            // 1024 and 452 bytes.
            byte[] buf = new byte[1024];
            while (true) {
                int size = inputStream.read(buf);
                if (size <= 0) {
                    break;
                }
                randomAccessFile.write(buf, 0, size);
            }
        } catch (IOException e) {
            Logger.error("Failure in extractAssets(): " + e.toString() + " " + extractDir + assetFilename);
        } finally {
            // Both streams are closed only when both were opened
            if (randomAccessFile != null && inputStream != null) {
                try {
                    randomAccessFile.close();
                    inputStream.close();
                } catch (IOException closeError) {
                    Logger.error("can not close IOStream");
                }
            }
        }
        file.exists();
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        Context appContext = getApplicationContext();
        ApplicationInfo appInfo = appContext.getApplicationInfo();
        // Stays false when the ApplicationInfo is missing, so debug-only behaviour is off by
        // default.
        DebugState.isDebuggable = (appInfo != null && (appInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);

        // Published before the assets and repository are ready.
        instance = this;

        // setup crashlytics
        boolean isTermsChecked = OptInStatus.isServiceImprovementOptedIn();
        FirebaseCrashlytics firebaseCrashlytics = FirebaseCrashlytics.getInstance();
        // Collection follows the stored opt-in choice on every launch, and the user identifier is
        // attached only when the user has opted in.
        firebaseCrashlytics.setCrashlyticsCollectionEnabled(isTermsChecked);
        if (isTermsChecked) {
            firebaseCrashlytics.setUserId("20251222");
        }
        FirebaseCrashlytics.getInstance().checkForUnsentReports().addOnSuccessListener(new TaskListener(24));

        // Extract the tracker's GPU programs and parameters into the files directory
        String extractPath = getFilesDir().getPath() + "/";

        // Every launch deletes and rewrites each of these files, so the copies on disk always
        // match the assets in the installed APK.
        extractAsset("trackerCSRTGPU_computeFilterMask_calFilterMask.cmp", extractPath);
        extractAsset("trackerCSRTGPU_computeFilterMask_calHSV.cmp", extractPath);
        extractAsset("trackerCSRTGPU_computeFilterMask_calLambda.cmp", extractPath);
        extractAsset("trackerCSRTGPU_computeFilterMask_calMean.cmp", extractPath);
        extractAsset("trackerCSRTGPU_computeFilterMask_calP_I.cmp", extractPath);
        extractAsset("trackerCSRTGPU_computeFilterMask_calPosteriorProb.cmp", extractPath);
        extractAsset("trackerCSRTGPU_computeFilterMask_calPrior.cmp", extractPath);
        extractAsset("trackerCSRTGPU_computeFilterMask_calQi.cmp", extractPath);
        extractAsset("trackerCSRTGPU_computeFilterMask_calQsum.cmp", extractPath);
        extractAsset("trackerCSRTGPU_computeFilterMask_calResizedHSV.cmp", extractPath);
        extractAsset("trackerCSRTGPU_computeFilterMask_calResizeProbs.cmp", extractPath);
        extractAsset("trackerCSRTGPU_computeFilterMask_calSi.cmp", extractPath);
        extractAsset("trackerCSRTGPU_computeFilterMask_extractBackgroundHistogram.cmp", extractPath);
        extractAsset("trackerCSRTGPU_computeFilterMask_extractForegroundHistogram.cmp", extractPath);
        extractAsset("trackerCSRTGPU_computeFilterMask_getSubWindow.cmp", extractPath);
        extractAsset("trackerCSRTGPU_computeFilterMask_mergeHistograms.cmp", extractPath);
        extractAsset("trackerCSRTGPU_computeHOG32D_calFeatures.cmp", extractPath);
        extractAsset("trackerCSRTGPU_computeHOG32D_calGradient.cmp", extractPath);
        extractAsset("trackerCSRTGPU_computeHOG32D_calHistogram.cmp", extractPath);
        extractAsset("trackerCSRTGPU_computeHOG32D_calNorm.cmp", extractPath);

        extractAsset("trackerCSRTGPU_create_csr_filter.cmp", extractPath);

        extractAsset("trackerCSRTGPU_divide_complex_matrices.cmp", extractPath);

        extractAsset("trackerCSRTGPUsimple.cmp", extractPath);

        // Extracted into the same directory as the tracker programs.
        extractAsset("paramGL.txt", extractPath);

        SettingsRepository repository = new SettingsRepository();
        settingsRepository = repository;

        AppMode mode = AppMode.MovieEdit;

        MovieSettingsCallback callback = new MovieSettingsCallback();

        repository.mode = mode;
        repository.context = this;
        repository.callback = callback;
        try {
            // Looked up by reflection with the class object as receiver, which works only for a
            // static method. Any lookup or invocation failure is swallowed, so startup continues
            // without the hook.
            ImagingEdgeAppsContentProvider.class.getDeclaredMethod("setCallback", SettingsCallback.class)
                    .invoke(ImagingEdgeAppsContentProvider.class, callback);
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            // The provider may not offer a callback hook
        }
        new AppDataStore(repository.context);
        new StoreInitializer(repository.context);
        repository.cacheSettings = new AppDataStore(repository.context);
        repository.regionSettings = new AppDataStore(repository.context);
        // preferences and cacheSettings refer to the same AppDataStore object, so a change made
        // through one is seen through the other.
        repository.preferences = repository.cacheSettings;
        Context context = repository.context;
        // Both stores are built from the repository's context, which is this application.
        repository.settings = new DataShareStore(context);
        repository.recordStore = new RecordStore(context);
    }
}
