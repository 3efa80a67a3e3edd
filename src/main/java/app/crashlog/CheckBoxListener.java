package app.crashlog;

/**
 * Single callback that receives the CrashlogHandler when a check box is attached.
 */
public interface CheckBoxListener {
    void onCheckBoxAttached(CrashlogHandler handler);
}
