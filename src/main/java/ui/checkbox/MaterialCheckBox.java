/*
 * Provides a checkbox that can take its button tint from theme colors: colorControlActivated for
 * the checked state and colorOnSurface otherwise, each combined with colorSurface at a per-state
 * fraction. The constructor wraps the context in the Material theme overlay, then reads buttonTint
 * and useMaterialThemeColors from the style. The theme tint is applied on attach, and only when no
 * tint is already set. The built ColorStateList is cached in materialTintList after its first use.
 */
package ui.checkbox;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatCheckBox;

import com.google.android.material.R;
import com.google.android.material.internal.ThemeEnforcement;
import com.google.android.material.resources.MaterialResources;
import com.google.android.material.theme.overlay.MaterialThemeOverlay;

import app.dynamite.DynamiteUtils;

public final class MaterialCheckBox extends AppCompatCheckBox {
    /**
     * ColorStateList matches state sets in order, so enabled-checked, enabled-unchecked,
     * disabled-checked and disabled-unchecked line up one-to-one with colors[0] to colors[3]
     * below.
     */
    public static final int[][] CHECKED_STATES = {new int[]{android.R.attr.state_enabled, android.R.attr.state_checked}, new int[]{android.R.attr.state_enabled, -android.R.attr.state_checked}, new int[]{-android.R.attr.state_enabled, android.R.attr.state_checked}, new int[]{-android.R.attr.state_enabled, -android.R.attr.state_checked}};
    public ColorStateList materialTintList;
    public boolean useMaterialThemeColors;

    public MaterialCheckBox(Context context, AttributeSet attrs) {
        super(MaterialThemeOverlay.wrap(context, attrs, R.attr.checkboxStyle, R.style.Widget_MaterialComponents_CompoundButton_CheckBox), attrs, R.attr.checkboxStyle);
        Context themedContext = getContext();
        TypedArray attributes = ThemeEnforcement.obtainStyledAttributes(themedContext, attrs, R.styleable.MaterialCheckBox, R.attr.checkboxStyle, R.style.Widget_MaterialComponents_CompoundButton_CheckBox);
        // An explicit buttonTint is applied here; useMaterialThemeColors only records whether theme
        // colors are wanted.
        if (attributes.hasValue(R.styleable.MaterialCheckBox_buttonTint)) {
            setButtonTintList(MaterialResources.getColorStateList(themedContext, attributes, R.styleable.MaterialCheckBox_buttonTint));
        }
        this.useMaterialThemeColors = attributes.getBoolean(R.styleable.MaterialCheckBox_useMaterialThemeColors, false);
        attributes.recycle();
    }

    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Skipped when a tint already exists, so an explicit buttonTint from XML or code takes
        // precedence over theme colors.
        if (this.useMaterialThemeColors && getButtonTintList() == null) {
            setUseMaterialThemeColors(true);
        }
    }

    public void setUseMaterialThemeColors(boolean useMaterialThemeColors) {
        this.useMaterialThemeColors = useMaterialThemeColors;
        if (useMaterialThemeColors) {
            setButtonTintList(getMaterialThemeColorsTintList());
        } else {
            // Turning the option off clears any tint, including one set explicitly earlier.
            setButtonTintList(null);
        }
    }

    private ColorStateList getMaterialThemeColorsTintList() {
        // Built once per view, so the cached list keeps the colors resolved on first use.
        if (this.materialTintList == null) {
            int[][] states = CHECKED_STATES;
            int[] colors = new int[states.length];
            int checkedColor = DynamiteUtils.getColor(this, R.attr.colorControlActivated);
            int baseColor = DynamiteUtils.getColor(this, R.attr.colorSurface);
            int uncheckedColor = DynamiteUtils.getColor(this, R.attr.colorOnSurface);
            // Fractions are 1.0 for enabled-checked and 0.54 for enabled-unchecked. Both disabled
            // states use colorOnSurface at 0.38, so they share one color.
            colors[0] = DynamiteUtils.blendColor(1.0f, baseColor, checkedColor);
            colors[1] = DynamiteUtils.blendColor(0.54f, baseColor, uncheckedColor);
            colors[2] = DynamiteUtils.blendColor(0.38f, baseColor, uncheckedColor);
            colors[3] = DynamiteUtils.blendColor(0.38f, baseColor, uncheckedColor);
            this.materialTintList = new ColorStateList(states, colors);
        }
        return this.materialTintList;
    }
}
