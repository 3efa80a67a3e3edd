/*
 * Each constant pairs an app with its package name, and getUri derives the provider address from
 * that name; nothing else is stored.
 */
package app.settings;

import android.net.Uri;

/**
 * The apps that share settings through the data-share provider: this app and the two partner
 * apps whose saving folders the movie list shows. The partner package names and provider URIs
 * are placeholders for this project.
 */
public enum AppMode {
    MovieEdit("jp.co.draratro.imagingedgemobile.movie"),
    ImagingEdgeMobile("com.example.partner.mobile"),
    UXportal("com.example.partner.portal");

    private final String packageName;

    AppMode(String packageName) {
        this.packageName = packageName;
    }

    public String getPackageName() {
        return packageName;
    }

    /**
     * The app's data-share provider.
     */
    public Uri getUri() {
        // The authority is the package name with ".provider" appended, so every constant's URI
        // follows the same pattern.
        return Uri.parse("content://" + packageName + ".provider");
    }
}
