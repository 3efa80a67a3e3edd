/*
 * Decides whether the user has agreed to a product group's terms by comparing the stored agreed
 * policy version with that group's minimum.
 */
package jp.co.draratro.imagingedgemobile.movie.common;

import jp.co.draratro.imagingedgemobile.movie.ColloApplication;

import prefs.PreferencesProvider;

public enum EnumRegionGroup {
    REGION_GP_0(1),
    REGION_GP_1(1),
    REGION_GP_2(1),
    REGION_GP_3(1),
    REGION_GP_4(1);
    /**
     * Every constant sets this to 1.
     */
    private final int mMinimumAgreedVersion;

    EnumRegionGroup(int minimumAgreedVersion) {
        mMinimumAgreedVersion = minimumAgreedVersion;
    }

    /**
     * A missing preference reads as -1, which is below every minimum of 1, so it counts as not
     * agreed.
     */
    private boolean isAgreed() {
        // 同意した利用規約/プライバシーポリシーのバージョンにより、
        // ユーザ同意済みかを判定する
        return PreferencesProvider.getSharedPreferences(ColloApplication.instance).getInt("agreed_new_pp_version", -1) >= mMinimumAgreedVersion;
    }

    /**
     * Digits are tested from 0 to 4, so a string holding several is judged by the lowest of them;
     * a string with none of them returns false.
     */
    public static boolean isAgreedMinimumVersion(String productGroup) {
        if (productGroup.contains("0")) {
            return REGION_GP_0.isAgreed();
        }
        if (productGroup.contains("1")) {
            return REGION_GP_1.isAgreed();
        }
        if (productGroup.contains("2")) {
            return REGION_GP_2.isAgreed();
        }
        if (productGroup.contains("3")) {
            return REGION_GP_3.isAgreed();
        }
        if (productGroup.contains("4")) {
            return REGION_GP_4.isAgreed();
        }
        return false;
    }
}
