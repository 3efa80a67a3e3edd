package media;

/**
 * A model class for the Exif information.
 */
public final class ExifData {
    public String make;

    public String model;

    /**
     * Boxed types let null mean the value is not set.
     */
    public Boolean hasLocation;

    public String dateTime;

    public Integer orientation;

}
