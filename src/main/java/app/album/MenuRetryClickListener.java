package app.album;

import android.view.View;

/**
 * リトライメニュー選択リスナ
 */
public final class MenuRetryClickListener implements View.OnClickListener {
    public final PlayMenuFragment fragment;

    public  MenuRetryClickListener(final PlayMenuFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Resets the text colors first, then forwards the retry to the host.
     */
    @Override
    public void onClick(final View v) {
        fragment.refreshColors();
        fragment.callbacks.onRetry();
    }
}
