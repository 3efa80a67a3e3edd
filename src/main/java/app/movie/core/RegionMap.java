/*
 * Loads the map on first request and afterwards returns that same instance, which every caller
 * shares; a change made through one caller is seen by all.
 */
package app.movie.core;

import java.util.LinkedHashMap;
import java.util.Map;

import jp.co.draratro.imagingedgemobile.movie.ColloApplication;

/**
 * Region code to country name, in display order, read once from the settings repository.
 */
public final class RegionMap {
    public static final RegionMap instance = new RegionMap();

    private LinkedHashMap<String, String> regions;

    /**
     * synchronized makes the first load happen once even when several threads ask at the same
     * time. If the repository gives null, the next call loads again.
     */
    public synchronized Map<String, String> getRegions() {
        if (regions == null) {
            regions = ColloApplication.instance.settingsRepository.getCountryNames();
        }
        return regions;
    }
}
