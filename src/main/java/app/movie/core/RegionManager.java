/*
 * Everything it lists comes from the shared RegionMap. The current code is read from the settings
 * repository in the constructor, so the application instance must exist by then. applyRegion saves
 * whatever selectedRegionCode holds and refreshes selectedRegion. The dialog lives in
 * dialogHolder, and callbacks reach back through selectionHandler.
 */
package app.movie.core;

import android.app.Activity;

import java.util.Map;

import jp.co.draratro.imagingedgemobile.movie.ColloApplication;

/**
 * The settings screen's region picker: the names and codes it lists, the current and picked
 * region, and the dialog it shows.
 */
public final class RegionManager {
    public final Activity activity;
    public final RegionListener listener;
    /** Display name of the current region, shown as the entry's summary. */
    public String selectedRegion;
    /**
     * -1 means no row is checked or selected yet.
     */
    public int checkedIndex = -1;
    public int selectedIndex = -1;
    public String selectedRegionCode;
    public DialogHolder dialogHolder;
    /**
     * Built during field setup with this, before the constructor body runs, so the handler may
     * only store the reference at that point.
     */
    public final SelectionHandler selectionHandler = new SelectionHandler(this);

    public RegionManager(Activity activity, RegionListener listener) {
        this.activity = activity;
        this.listener = listener;
        selectedRegion = getRegionName(ColloApplication.instance.settingsRepository.getRegionCode());
    }

    public String[] getRegionNames() {
        // Values and keys of the same LinkedHashMap iterate in insertion order, which keeps this
        // array index-aligned with regionCodes.
        return RegionMap.instance.getRegions().values().toArray(new String[0]);
    }

    /**
     * Index-aligned with getRegionNames.
     */
    public String[] regionCodes() {
        return RegionMap.instance.getRegions().keySet().toArray(new String[0]);
    }

    public String getRegionName(String code) {
        Map<String, String> regions = RegionMap.instance.getRegions();
        // Gives null for a code the map lacks and for a null code, so selectedRegion can be null.
        return regions.get(code);
    }

    public String toRegionCode(String code) {
        // Returns its argument unchanged.
        return code;
    }

    /**
     * Stores the picked region and tells the listener.
     */
    public void applyRegion() {
        // Saving comes first and the listener call last, so onRegionApplied sees the stored code
        // and the new display name.
        ColloApplication.instance.settingsRepository.saveSelectedRegion(selectedRegionCode);
        selectedRegion = getRegionName(selectedRegionCode);
        listener.onRegionApplied();
    }

    public void closeDialog() {
        // Dismisses only a dialog that exists and is showing, so a second call, or a call before
        // any dialog is made, does nothing.
        if (dialogHolder != null && dialogHolder.dialog != null && dialogHolder.dialog.isShowing()) {
            dialogHolder.dialog.dismiss();
        }
    }

    public void dismiss() {
        closeDialog();
    }

    /**
     * The region dialog's listeners reach the manager through this.
     */
    public static class RegionCallback implements DialogHolder.Callback {
        public final RegionManager regionManager;

        public RegionCallback(RegionManager regionManager) {
            this.regionManager = regionManager;
        }
    }

    public static final class SelectionHandler extends RegionCallback {
        public SelectionHandler(RegionManager regionManager) {
            super(regionManager);
        }
    }

    public interface RegionListener {
        void onRegionApplied();
    }
}
