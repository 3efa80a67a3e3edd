/*
 * Plain data holder with public fields and no logic; every field stays null until something fills
 * it.
 */
package app.movie.core;

/**
 * The privacy-policy details that PolicyFetchTask reads from the server's JSON.
 */
public final class PrivacyPolicyInfo {
    public String url;

    public String regionGroup;

    /**
     * Boxed types let null mean the value is not set.
     */
    public Boolean updateNeeded;

    public String serverDate;

    public Integer version;

}
