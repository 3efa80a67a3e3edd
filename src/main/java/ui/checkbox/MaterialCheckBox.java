package ui.checkbox;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.google.android.material.R$styleable;

import ui.widget.TintedCheckBox;

import ui.theme.ThemedAttributes;

import ui.resources.ResourceColors;

import app.dynamite.DynamiteUtils;

public final class MaterialCheckBox extends TintedCheckBox {
    /**
     * Four state sets, each pairing the same two state ids with either sign; a negative id matches
     * when that state is absent. The order must match the colors indices in
     * getMaterialThemeColorsTintList.
     */
    public static final int[][] CHECKED_STATES = {new int[]{16842910, 16842912}, new int[]{16842910, -16842912}, new int[]{-16842910, 16842912}, new int[]{-16842910, -16842912}};
    public ColorStateList materialTintList;
    public boolean useMaterialThemeColors;

    public MaterialCheckBox(Context context, AttributeSet attrs) {
        // The context is wrapped with the same default style attribute and style used below, so
        // attributes resolve against the themed context.
        super(ThemedAttributes.wrapContext(context, attrs, 2130968699, 2131886733), attrs, 2130968699);
        Context themedContext = getContext();
        TypedArray attributes = ThemedAttributes.obtainStyledAttributes(themedContext, attrs, R$styleable.m, 2130968699, 2131886733);
        // An explicit tint at index 0 is applied here; index 1 only records whether theme colors
        // are wanted.
        if (attributes.hasValue(0)) {
            setButtonTintList(ResourceColors.getColorStateList(themedContext, attributes, 0));
        }
        this.useMaterialThemeColors = attributes.getBoolean(1, false);
        attributes.recycle();
    }

    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Theme colors are applied only on attach and only when no tint list is set, so a tint
        // from attributes is kept.
        if (this.useMaterialThemeColors && getButtonTintList() == null) {
            setUseMaterialThemeColors(true);
        }
    }

    public void setUseMaterialThemeColors(boolean useMaterialThemeColors) {
        this.useMaterialThemeColors = useMaterialThemeColors;
        if (useMaterialThemeColors) {
            setButtonTintList(getMaterialThemeColorsTintList());
        } else {
            setButtonTintList(null);
        }
    }

    /**
     * Built once and cached; later calls return the same list even if the theme has changed.
     */
    private ColorStateList getMaterialThemeColorsTintList() {
        if (this.materialTintList == null) {
            int[][] states = CHECKED_STATES;
            int[] colors = new int[states.length];
            int checkedColor = DynamiteUtils.resolveColor(this, 2130968743);
            int baseColor = DynamiteUtils.resolveColor(this, 2130968759);
            int uncheckedColor = DynamiteUtils.resolveColor(this, 2130968752);
            // Each entry blends baseColor with one resolved theme color at the given weight, e.g.
            // 0.54 for the second state set.
            colors[0] = DynamiteUtils.blendColors(1.0f, baseColor, checkedColor);
            colors[1] = DynamiteUtils.blendColors(0.54f, baseColor, uncheckedColor);
            colors[2] = DynamiteUtils.blendColors(0.38f, baseColor, uncheckedColor);
            colors[3] = DynamiteUtils.blendColors(0.38f, baseColor, uncheckedColor);
            this.materialTintList = new ColorStateList(states, colors);
        }
        return this.materialTintList;
    }
}
