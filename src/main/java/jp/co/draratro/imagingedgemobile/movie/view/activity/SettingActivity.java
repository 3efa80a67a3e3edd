/*
 * Hosts a PreferenceFragment that fills in the version and build summaries and wires each entry to
 * its screen or dialog. The entries are privacy policy (flagged as coming from settings), EULA
 * with the current region code, OSS licenses, help, and a single-choice region picker built around
 * RegionManager. The region summary is refreshed on resume and whenever the manager reports an
 * applied region, and the manager is dismissed on pause. The screen-reader entry is kept only for
 * region "FR", and the help entry of the content list is always removed.
 */
package jp.co.draratro.imagingedgemobile.movie.view.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.text.TextUtils;
import android.view.MenuItem;

import ui.BaseActivity;
import androidx.appcompat.app.ActionBar;

import jp.co.draratro.imagingedgemobile.movie.ColloApplication;
import jp.co.draratro.imagingedgemobile.movie.R;

import logging.Logger;

import app.movie.core.ActivitySource;
import app.movie.core.CancelClickListener;
import app.movie.core.ConfirmClickListener;
import app.movie.core.DialogHolder;
import app.movie.core.RegionManager;
import app.movie.core.SelectionClickListener;

public class SettingActivity extends BaseActivity {

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);

        getFragmentManager().beginTransaction().replace(R.id.frame_setting, new SettingFragment()).commit();

        ActionBar actionbar = getSupportActionBar();
        if (actionbar != null) {
            actionbar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * The up arrow enabled in onCreate closes this screen.
     */
    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public static final class SettingFragment extends PreferenceFragment {

        public RegionManager regionPicker;

        /**
         * Fragments need a public no-argument constructor so the framework can recreate them.
         */
        public SettingFragment() {
        }

        @Override
        public final void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.fragment_setting);
            findPreference(getString(R.string.preference_key_version))
                    .setSummary("1.2.3");
            findPreference(getString(R.string.preference_key_build_info))
                    .setSummary("20251222");
            // regionListener is a field initializer, so it already exists here. The manager must
            // be built before the region entry below reads its selectedRegion for the first
            // summary.
            regionPicker = new RegionManager(getActivity(), regionListener);

            PreferenceScreen preference = (PreferenceScreen) findPreference(getString(R.string.preference_key_legal));
            preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent intent = new Intent(getActivity(), PrivacyPolicyActivity.class);
                    // Marks the source so PrivacyPolicyActivity shows the up arrow and starts a
                    // fetch instead of loading a URL directly.
                    intent.putExtra("ACTIVITY_FROM", ActivitySource.ACTIVITY_FROM_SETTING);
                    startActivity(intent);
                    return true;
                }
            });

            preference = (PreferenceScreen) findPreference(getString(R.string.preference_key_eula));
            preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Read at click time, so a region changed since the screen opened is the one
                    // passed on.
                    String regionCode = ColloApplication.instance.settingsRepository.getRegionCode();
                    Intent intent = new Intent(getActivity(), EulaActivity.class);
                    intent.putExtra("EXTRA_REGION_CODE", regionCode);
                    startActivity(intent);
                    return true;
                }
            });

            preference = (PreferenceScreen) findPreference(getString(R.string.preference_key_oss_license));
            preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent intent = new Intent(getActivity(), OssLicenseActivity.class);
                    startActivity(intent);
                    return true;
                }
            });

            preference = (PreferenceScreen) findPreference(getString(R.string.preference_key_region));
            preference.setSummary(regionPicker.selectedRegion);
            preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference preference) {
                    RegionManager manager = regionPicker;
                    String[] regionNames = manager.getRegionNames();
                    String currentRegionName = manager.getRegionName(
                            ColloApplication.instance.settingsRepository.getRegionCode());
                    // Index of the current region in the list, or -1 if not found
                    int checkedIndex = -1;
                    if (!TextUtils.isEmpty(currentRegionName)) {
                        for (int i = 0; i < regionNames.length; i++) {
                            if (currentRegionName.equals(regionNames[i])) {
                                checkedIndex = i;
                                break;
                            }
                        }
                    } else {
                        Logger.log("currentRegionName is empty");
                    }
                    // Both indexes start at the current position; the three click listeners below
                    // share the manager's selection handler.
                    manager.checkedIndex = checkedIndex;
                    manager.selectedIndex = checkedIndex;
                    // A fresh holder for every open, stored on the manager, which keeps the newest
                    // dialog.
                    DialogHolder dialogHolder = new DialogHolder();
                    manager.dialogHolder = dialogHolder;
                    Activity activity = manager.activity;
                    String title = activity.getString(R.string.preference_key_region);
                    // On a finishing activity no dialog is built, but the click still reports as
                    // handled.
                    if (!activity.isFinishing()) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setTitle(title);
                        RegionManager.SelectionHandler selectionHandler = manager.selectionHandler;
                        builder.setSingleChoiceItems(regionNames, checkedIndex,
                                new SelectionClickListener(selectionHandler));
                        builder.setPositiveButton(android.R.string.ok, new ConfirmClickListener(selectionHandler));
                        builder.setNegativeButton(android.R.string.cancel, new CancelClickListener(selectionHandler));
                        dialogHolder.dialog = builder.create();
                        dialogHolder.dialog.setOwnerActivity(activity);
                        // Taps outside the dialog do not close it, so the choice ends through its
                        // buttons.
                        dialogHolder.dialog.setCanceledOnTouchOutside(false);
                        dialogHolder.dialog.show();
                    }
                    return true;
                }
            });

            preference = (PreferenceScreen) findPreference(getString(R.string.preference_key_help));
            preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent intent = new Intent(getActivity(), HelpActivity.class);
                    startActivity(intent);
                    return true;
                }
            });

            // Screen reader
            String regionCode = ColloApplication.instance.settingsRepository.getRegionCode();
            preference = (PreferenceScreen)
                    findPreference(getString(R.string.preference_key_screen_reader));
            // The null check comes first; outside "FR", the screen-reader entry is removed from
            // the content list group.
            if (null != regionCode && regionCode.equals("FR")) {
                preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        Intent browserIntent = new Intent();
                        browserIntent.setAction(Intent.ACTION_VIEW);
                        browserIntent.setData(Uri.parse("https://support.example/accessibility/onlinecom/movieedit/"));
                        startActivity(browserIntent);
                        return true;
                    }
                });
            } else {
                ((PreferenceScreen)
                        findPreference(getString(R.string.preference_key_content_list)))
                        .removePreference(preference);
            }
            ((PreferenceScreen)
                    findPreference(getString(R.string.preference_key_content_list)))
                    .removePreference(
                            findPreference(getString(R.string.preference_key_xperia_help)));
        }

        /**
         * Passed to RegionManager at creation; shows an applied region at once.
         */
        public final RegionManager.RegionListener regionListener = new RegionManager.RegionListener() {
            @Override
            public void onRegionApplied() {
                updateRegionSummary();
            }
        };

        /**
         * Refreshed on each resume so a region changed while the screen was paused shows up.
         */
        @Override
        public final void onResume() {
            super.onResume();
            updateRegionSummary();
        }

        @Override
        public final void onPause() {
            super.onPause();
            // Pausing hands the region picker its dismiss call.
            regionPicker.dismiss();
        }

        public final void updateRegionSummary() {
            Preference regionPreference =
                    (PreferenceScreen) findPreference(getString(R.string.preference_key_region));
            String region = regionPicker.selectedRegion;
            // An empty or null region gives a blank summary and a log line; otherwise the region
            // name is shown.
            if (TextUtils.isEmpty(region)) {
                Logger.log("selectedRegion is empty");
                regionPreference.setSummary("");
            } else {
                Logger.log("selectedRegion =" + region);
                regionPreference.setSummary(region);
            }
        }
    }


}
