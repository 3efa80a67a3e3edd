/*
 * ConstraintLayout helper view that owns a solver Barrier widget. setType stores the requested
 * type and passes the solver a resolved type, in which 5 and 6 become 0 or 1 according to the
 * layout direction. The view itself is hidden from construction.
 */
package app.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.constraintlayout.widget.ConstraintHelper;

public final class Barrier extends ConstraintHelper {
    public androidx.constraintlayout.solver.widgets.Barrier helperWidget;
    /**
     * Type actually handed to the solver; it equals type except when type is 5 or 6.
     */
    public int resolvedType;
    public int type;

    @Override // androidx.constraintlayout.widget.ConstraintHelper
    public final void init(AttributeSet attrs) {
        // The constructor runs init, so helperWidget exists before setType and setAllowsGoneWidget.
        // mHelperWidget is assigned before validateParams() is called.
        this.helperWidget = new androidx.constraintlayout.solver.widgets.Barrier();
        this.mHelperWidget = this.helperWidget;
        validateParams();
    }

    public int getType() {
        return this.type;
    }

    public void setAllowsGoneWidget(boolean allowsGoneWidget) {
        this.helperWidget.setAllowsGoneWidget(allowsGoneWidget);
    }

    /**
     * When the layout direction is 1, treated as right-to-left, type 5 resolves to 1 and 6 to 0;
     * otherwise 5 resolves to 0 and 6 to 1. Any other type passes through unchanged, so 2 stays 2.
     */
    public void setType(int type) {
        this.type = type;
        this.resolvedType = type;
        boolean isRtl = true;
        if (1 != getResources().getConfiguration().getLayoutDirection()) {
            isRtl = false;
        }
        // Types 5 and 6 resolve to 0 or 1 depending on the layout direction.
        if (isRtl) {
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
        this.helperWidget.setBarrierType(this.resolvedType);
    }

    public Barrier(Context context) {
        super(context);
        // GONE keeps the helper view from taking up layout space.
        setVisibility(GONE);
    }
}
