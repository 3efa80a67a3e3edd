/*
 * Runs once on an AsyncTask background thread and writes today's date under RUN_ONCE_A_DAY in the
 * DATA_SHARE preferences, then logs it with rootPath; settings is stored but not read here.
 */
package g4;

import android.content.Context;
import android.os.AsyncTask;

import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;
import java.util.Locale;

import app.settings.SettingsStore;
import logging.Logger;

/**
 * The once-a-day task started from the movie list. It records the day it ran in DATA_SHARE as
 * RUN_ONCE_A_DAY (yyyy/MM/dd, Locale.US), the value its caller compares with today.
 */
public final class DailyRunTask extends AsyncTask<Void, Void, Void> {
    public final String rootPath;
    public final Context context;
    public final SettingsStore settings;

    public DailyRunTask(String rootPath, Context context, SettingsStore settings) {
        this.rootPath = rootPath;
        this.context = context;
        this.settings = settings;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        // The date comes from the default time zone, and Locale.US keeps the digits ASCII whatever
        // the device locale, so string comparison with a stored day stays valid.
        String today = new SimpleDateFormat("yyyy/MM/dd", Locale.US).format(new GregorianCalendar().getTime());
        // apply writes asynchronously, so the value is visible in memory at once but may reach
        // disk later.
        context.getSharedPreferences("DATA_SHARE", 0).edit().putString("RUN_ONCE_A_DAY", today).apply();
        Logger.debug("daily run: " + today + " root: " + rootPath);
        return null;
    }
}
