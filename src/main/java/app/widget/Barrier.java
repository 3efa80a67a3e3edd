package app.widget;

import android.content.Context;

import androidx.constraintlayout.widget.a_2;

import solver.BarrierWidget;

/**
 * Constraint helper that owns a BarrierWidget; it is hidden at construction, and its barrier type
 * depends on the layout direction.
 */
public final class Barrier extends a_2 {
    public BarrierWidget helperWidget;
    public int resolvedType;
    public int type;

    @Override // androidx.constraintlayout.widget.a_2
    public final void b() {
        // helperWidget exists only after b() runs, so setType and setAllowsGoneWidget must not be
        // called before it. m is assigned before d() is called.
        this.helperWidget = new BarrierWidget();
        this.m = this.helperWidget;
        d();
    }

    public int getType() {
        return this.type;
    }

    public void setAllowsGoneWidget(boolean allowsGoneWidget) {
        this.helperWidget.allowsGoneWidget = allowsGoneWidget;
    }

    public void setType(int type) {
        this.type = type;
        this.resolvedType = type;
        boolean isRtl = true;
        if (1 != getResources().getConfiguration().getLayoutDirection()) {
            isRtl = false;
        }
        // Types 5 and 6 resolve to 0 or 1 depending on the layout direction.
        if (isRtl) {
            // Right-to-left mirrors the mapping, e.g. type 5 becomes 1 here and 0 in
            // left-to-right.
            int currentType = this.type;
            if (currentType == 5) {
                this.resolvedType = 1;
            } else if (currentType == 6) {
                this.resolvedType = 0;
            }
        } else {
            int currentType = this.type;
            if (currentType == 5) {
                this.resolvedType = 0;
            } else if (currentType == 6) {
                this.resolvedType = 1;
            }
        }
        // The resolved type is computed only when setType runs.
        this.helperWidget.barrierType = this.resolvedType;
    }

    public Barrier(Context context) {
        super(context);
        // 8 is View.GONE, so the barrier takes no space.
        setVisibility(8);
    }
}
