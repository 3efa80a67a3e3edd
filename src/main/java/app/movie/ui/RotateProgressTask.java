package app.movie.ui;

import java.util.TimerTask;

import jp.co.draratro.imagingedgemobile.movie.view.activity.RotateActivity;

// フレーム回転の角度計算用のタスク
public final class RotateProgressTask extends TimerTask {

    public final RotateActivity activity;

    public RotateProgressTask(RotateActivity activity) {
        this.activity = activity;
    }

    /**
     * Each run advances the rotation by exactly 1 degree. Example: if the view reports 90,
     * rotation becomes 91 and rotateDegree ends at 91.
     */
    @Override
    public final void run() {
        if (activity.playerFragment != null) {
            activity.rotateDegree = activity.playerFragment.previewView.getRotateDegree();
            activity.playerFragment.setRotation(activity.rotateDegree + 1f);
        }
        // Still increments when playerFragment is null, so the angle keeps advancing from its
        // last value.
        activity.rotateDegree += 1f;
    }
}
