/*
 * Holds one AlertDialog reference and declares an empty Callback marker interface.
 */
package app.movie.core;

import android.app.AlertDialog;

public final class DialogHolder {
    public AlertDialog dialog;

    public interface Callback {}

}
