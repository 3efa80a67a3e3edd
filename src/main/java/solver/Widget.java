/*
 * Plain data for the layout solver. dimensionBehaviors has one entry per axis, indexed like
 * getDimension's orientation. anchors holds four fixed Anchor objects, and baseAnchor is a
 * separate one. Fields are public and written directly.
 */
package solver;

/**
 * A layout widget: per-axis dimension behaviours (3 = match constraint), ratio, match-constraint
 * settings, anchors (left, right, top, bottom) and its parent, whose base anchor is its origin.
 */
public class Widget {
    public final int[] dimensionBehaviors = new int[2];
    public float dimensionRatio;
    public int horizontalMatchDefault;
    public int horizontalMatchMin;
    public int horizontalMatchMax;
    public int verticalMatchDefault;
    public int verticalMatchMin;
    public int verticalMatchMax;
    public final Anchor[] anchors = {new Anchor(), new Anchor(), new Anchor(), new Anchor()};
    public final Anchor baseAnchor = new Anchor();
    public Widget parent;
    public int width;
    public int height;

    /** Width for orientation 0, height for 1. */
    public int getDimension(int orientation) {
        // Any orientation other than 0 returns height.
        return orientation == 0 ? width : height;
    }
}
