/*
 * Reads the theme flag once, at construction, into enabled; later theme changes to the context are
 * not reflected.
 */
package overlay;

import android.content.Context;

import com.google.android.material.elevation.ElevationOverlayProvider;

/**
 * Whether the theme of a context asks for the elevation overlay colour on surfaces.
 */
public final class ElevationOverlay {
    public final boolean enabled;

    public ElevationOverlay(Context context) {
        this.enabled = new ElevationOverlayProvider(context).isThemeElevationOverlayEnabled();
    }
}
