package app.crashlog;

import com.google.firebase.inject.Provider;

/**
 * Single callback that receives the Provider when a check box is attached.
 */
public interface CheckBoxListener {
    void onCheckBoxAttached(Provider handler);
}
