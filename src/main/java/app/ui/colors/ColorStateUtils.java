/*
 * Color state helpers: four fixed state sets, a lookup that resolves a ColorStateList for given
 * states with a stronger alpha, a check for enabled plus pressed, focused or hovered, and a
 * fallback that replaces a null list with one holding color 0. The methods keep no state.
 */
package app.ui.colors;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Build;

import androidx.core.graphics.ColorUtils;

public final class ColorStateUtils {

  public static final int[] ENABLED_PRESSED_STATE = {
      android.R.attr.state_enabled,
      android.R.attr.state_pressed};

  public static final int[] PRESSED_STATE = {
      android.R.attr.state_pressed};

  public static final int[] SELECTED_PRESSED_STATE = {
      android.R.attr.state_selected,
      android.R.attr.state_pressed};

  public static final int[] SELECTED_STATE = {
      android.R.attr.state_selected};

  /**
   * A null list resolves to color 0, which stays 0. Otherwise states with no match fall back to
   * the default color. E.g. alpha 96 becomes 192, while 144 is capped at 255.
   */
  public static int resolveStateColor(ColorStateList colorStateList, int[] states) {
    int resolvedBackgroundColor;
    if (colorStateList != null) {
      int defaultBackgroundColor = colorStateList.getDefaultColor();
      resolvedBackgroundColor = colorStateList.getColorForState(states, defaultBackgroundColor);
    } else {
      resolvedBackgroundColor = 0;
    }
    // Doubles the alpha, capped at fully opaque.
    int newAlpha = Math.min(Color.alpha(resolvedBackgroundColor) * 2, 255);
    return ColorUtils.setAlphaComponent(resolvedBackgroundColor, newAlpha);
  }

  /**
   * Needs both kinds of attribute in the same array, so an empty array or state_enabled alone
   * returns false.
   */
  public static boolean isActiveState(int[] states) {
    boolean hasEnabledAttr = false;
    boolean hasActiveAttr = false;
    for (int state : states) {
      if (state == android.R.attr.state_enabled) {
        hasEnabledAttr = true;
      } else if (state == android.R.attr.state_pressed
          || state == android.R.attr.state_focused
          || state == android.R.attr.state_hovered) {
        hasActiveAttr = true;
      }
    }
    return hasEnabledAttr && hasActiveAttr;
  }

  public static ColorStateList nonNullStateList(ColorStateList colorStateList) {
    if (colorStateList != null) {
      // On O_MR1 and earlier a transparent default color is checked against the
      // ENABLED_PRESSED_STATE color; the result is not used.
      if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.O_MR1
          && Color.alpha(colorStateList.getDefaultColor()) == 0) {
        Color.alpha(colorStateList.getColorForState(
            ENABLED_PRESSED_STATE,
            0));
      }
    } else {
      // Color 0 is fully transparent, so a null input becomes a list with a transparent color for
      // every state.
      colorStateList = ColorStateList.valueOf(0);
    }
    return colorStateList;
  }

}
