/*
 * Holds a single static map shared app-wide. Its weak keys let an entry go once its view is
 * otherwise unreachable; the class cannot be instantiated.
 */
package compat;

import android.view.View;

import androidx.core.view.ViewPropertyAnimatorCompat;

import java.util.WeakHashMap;

/**
 * The view-to-animator map that ViewCompat fills lazily: null until an animator is made for a view.
 */
public final class ViewCompatUtils {
    public static WeakHashMap<View, ViewPropertyAnimatorCompat> animators = null;

    private ViewCompatUtils() {
    }
}
