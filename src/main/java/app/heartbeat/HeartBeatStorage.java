/*
 * Records, for each user agent, the UTC days on which a heartbeat was seen, in one preferences
 * file per persistence key. Each store reads the agent's set, adds the day and writes it back with
 * a synchronous commit, and reads and clears cover the whole file. All methods are synchronized,
 * so one instance never interleaves a read-modify-write.
 */
package app.heartbeat;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

/**
 * Heartbeats kept in shared preferences named after the persistence key: for each user agent, the
 * UTC days (yyyy-MM-dd) on which it was seen.
 */
public final class HeartBeatStorage {
    private final SharedPreferences preferences;

    public HeartBeatStorage(Context context, String persistenceKey) {
        // Different persistence keys give separate files, e.g. key "main" opens the file
        // "HeartBeatStoragemain".
        this.preferences = context.getSharedPreferences("HeartBeatStorage" + persistenceKey, Context.MODE_PRIVATE);
    }

    /** Adds the day of millis to the user agent's days; a day already there is kept once. */
    public synchronized void storeHeartBeat(String userAgent, long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        // Days split at UTC midnight, not local midnight, so two calls an hour apart can land on
        // different days.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        // The stored set is copied before adding, because the set getStringSet returns must not be
        // changed in place.
        Set<String> dates = new HashSet<>(preferences.getStringSet(userAgent, new HashSet<>()));
        dates.add(format.format(new Date(millis)));
        preferences.edit().putStringSet(userAgent, dates).commit();
    }

    /** One result per user agent, its days in order. */
    public synchronized ArrayList<HeartBeatResult> getAllHeartBeats() {
        ArrayList<HeartBeatResult> results = new ArrayList<>();
        for (Map.Entry<String, ?> entry : preferences.getAll().entrySet()) {
            // Every value here is a string set written by storeHeartBeat; any other value type
            // would throw on this cast.
            ArrayList<String> dates = new ArrayList<>((Set<String>) entry.getValue());
            Collections.sort(dates);
            results.add(new HeartBeatResultImpl(entry.getKey(), dates));
        }
        return results;
    }

    public synchronized void deleteAllHeartBeats() {
        preferences.edit().clear().commit();
    }
}
