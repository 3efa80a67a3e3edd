/*
 * Shows a bundled EULA chosen by country. getEulaPath maps a region code, or the default locale's
 * country when the code is empty, to an asset path, and onCreate reads that asset line by line
 * into a TextView under an action bar whose up button finishes the activity.
 */
package jp.co.draratro.imagingedgemobile.movie.view.activity;

import android.os.Bundle;
import android.os.LocaleList;
import android.text.TextUtils;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import ui.BaseActivity;

import logging.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;

import jp.co.draratro.imagingedgemobile.movie.R;

public class EulaActivity extends BaseActivity {

    /**
     * Countries that have their own EULA asset; lookup is an exact, case-sensitive match, so "fr"
     * would fall through to the GB default.
     */
    public static final String[] COUNTRY_CODES = new String[] {
            "AR",
            "BE", "BG", "BR", "CA", "CH", "CN",
            "CO", "CR", "CY", "CZ", "DE", "DK", "EE",
            "ES", "FI", "FR", "GB", "GR", "HK", "HR", "HU",
            "ID", "IT", "JP", "KR", "LT",
            "LU", "ME", "MX", "NL", "NO",
            "PE", "PL", "PR", "PT", "RO", "RU",
            "SE", "SI", "SK", "TH", "TR", "TW", "UA", "US"
    };

    /**
     * Checks in order: a listed code, then AT mapped to DE, then PA, VE or EC mapped to ES, then
     * GB for anything else. For example "FR" gives eula/FR_EULA.txt, and "" on a device set to
     * Austria gives eula/DE_EULA.txt.
     */
    public static String getEulaPath(String countryCode) {
        if(TextUtils.isEmpty(countryCode)) {
            // The first preferred locale's country can itself be empty, and that case ends in the
            // GB default.
            countryCode = LocaleList.getDefault().get(0).getCountry();
        }

        String fileName;

        if(Arrays.asList(COUNTRY_CODES).contains(countryCode)) {
            // listed
            fileName = String.format("eula/%s_EULA.txt", countryCode);
        } else if(countryCode.equals("AT")) {
            fileName = String.format("eula/%s_EULA.txt", "DE");
        } else if(Arrays.asList("PA", "VE", "EC").contains(countryCode)) {
            fileName = String.format("eula/%s_EULA.txt", "ES");
        } else {
            // other
            fileName = String.format("eula/%s_EULA.txt", "GB");
        }

        Logger.info("countryCode=" + countryCode + ", EULA=" + fileName);

        return fileName;
    }
    

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_eula);

        // Setup Toolbar
        final ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE, ActionBar.DISPLAY_SHOW_TITLE);
        final String actionTitle = getResources().getString(R.string.appInfo_txt_AccountPrivacyPolicy_ttl);
        actionBar.setTitle(actionTitle);
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME, ActionBar.DISPLAY_SHOW_HOME);

        final String regionCode = getIntent().getStringExtra("EXTRA_REGION_CODE");
        // A missing extra becomes "", which sends getEulaPath to the locale fallback.
        final String eulaFilePath = getEulaPath(regionCode != null ? regionCode : "");

        final TextView eulaTextView = findViewById(R.id.eulaTextView);

        StringBuilder builder = new StringBuilder();
        // try-with-resources closes both streams. On an IOException, such as a missing asset, the
        // error is logged and whatever was read so far, possibly nothing, is shown.
        try (InputStream inputStream = getAssets().open(eulaFilePath);
             BufferedReader reader = new BufferedReader(new InputStreamReader (inputStream, "UTF-8"))) {

            String line = null;
            while ((line = reader.readLine()) != null) {
                builder.append(line);
                // readLine strips line endings, so each line gets "\n" back, which also leaves a
                // trailing newline.
                builder.append("\n");
            }
        } catch (IOException e) {
            Logger.error(e.getMessage());
        }

        eulaTextView.setText(builder.toString());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow enabled in onCreate simply closes this screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
