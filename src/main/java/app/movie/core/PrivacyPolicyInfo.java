package app.movie.core;

/**
 * The privacy-policy details that PolicyFetchTask reads from the server's JSON.
 */
public final class PrivacyPolicyInfo {
    public String make;

    public String model;

    /**
     * Boxed types let null mean the value is not set.
     */
    public Boolean hasLocation;

    public String dateTime;

    public Integer orientation;

}
