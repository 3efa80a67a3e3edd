/*
 * Mutable holder for one public Cursor; both constructors leave it null.
 */
package app.dynamite;

import android.database.Cursor;

public final class CursorHolder {
    public Cursor cursor;

    public CursorHolder() {
    }

    public CursorHolder(int i) {
    }
}
