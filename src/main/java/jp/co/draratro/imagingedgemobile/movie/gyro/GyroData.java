/*
 * Holds per-movie maps of tracking flags, output flags and XML strings, keyed by movie id, and
 * passes them between Android components as a Parcelable. Most of its other methods are native,
 * from native-lib and trackerCSRT, which load when the class initializes. The two-argument
 * constructor calls native createMap and readParam. The Parcel constructor rebuilds the fields in
 * the exact order writeToParcel writes them. getCurrentXmlData and isCurrentValid look up the
 * entry for the current movieId.
 */
package jp.co.draratro.imagingedgemobile.movie.gyro;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

public class GyroData implements Parcelable {

    static {
        System.loadLibrary("native-lib");
        System.loadLibrary("trackerCSRT");
    }

    /**
     * Key that getCurrentXmlData and isCurrentValid use for their map lookups.
     */
    public int movieId = 0;
    public HashMap<Integer, Boolean> trackingFlags = new HashMap<>();
    public HashMap<Integer, Boolean> outputFlags = new HashMap<>();
    public HashMap<Integer, String> xmlDataMap = new HashMap<>();
    public int trackingMode = 0;
    /**
     * Required by Parcelable; it rebuilds each instance through the Parcel constructor.
     */
    public final static Creator<GyroData> CREATOR = new Creator<GyroData>() {

        public GyroData createFromParcel(Parcel in) {
            return new GyroData(in);
        }

        public GyroData[] newArray(int size) {
            return (new GyroData[size]);
        }

    };

    /**
     * createMap and readParam run before movieId is assigned, so movieId is still 0 while they
     * execute.
     */
    public GyroData(int gyroDataId, String paramPath) {
        createMap(gyroDataId);
        readParam(paramPath);
        movieId = gyroDataId;
    }

    /**
     * The read order must match writeToParcel: movieId, then each map as a count followed by
     * key/value pairs, then trackingMode. Any change on one side needs the same change on the
     * other.
     */
    public GyroData(Parcel in) {
        movieId = in.readInt();
        int n;

        n = in.readInt();
        // Sized from the count read just before it, and filled with exactly that many pairs.
        trackingFlags = new HashMap<>(n);
        for (int i = 0; i < n; i++) {
            trackingFlags.put((Integer) in.readValue(Integer.class.getClassLoader()), (Boolean) in.readValue(Boolean.class.getClassLoader()));
        }

        n = in.readInt();
        outputFlags = new HashMap<>(n);
        for (int i = 0; i < n; i++) {
            outputFlags.put((Integer) in.readValue(Integer.class.getClassLoader()), (Boolean) in.readValue(Boolean.class.getClassLoader()));
        }

        n = in.readInt();
        xmlDataMap = new HashMap<>(n);
        for (int i = 0; i < n; i++) {
            // Keys come back through readValue, and values through readString, to match writeValue
            // and writeString on the writing side.
            xmlDataMap.put((Integer) in.readValue(Integer.class.getClassLoader()), in.readString());
        }
        trackingMode = in.readInt();
    }

    public static boolean isNotStart(String status) {
        // Returns true for every status other than exactly "start", including the value
        // getStatusAttribute returns when no status attribute exists.
        return !status.equals("start");
    }

    /**
     * Scans all attributes of the parser's current tag and returns the value of the one named
     * status, or an empty string when there is none.
     */
    public static String getStatusAttribute(XmlPullParser xml) {
        String status = "";
        for (int i = 0; i < xml.getAttributeCount(); i++) {
            switch (xml.getAttributeName(i)) {
                case "status":
                    status = xml.getAttributeValue(i);
                    break;
            }
        }
        return status;
    }


    native public static boolean isValidRtMeta(int fd);
    native public static void requestReleaseData(int movieId);
    native public static String getXmlData(int fd);
    native public static void release();
    public static native float getFPS();
    public static native int getGyroDataNum();
    public static native int getDefaultOrientationDegree(int fd);
    public static native float[] getFrameoutArea(int movieId);

    public native void loadXAVCMeta(int fd, String outputPath, String manufacturer, String modelName, int[] times, int[] frameIndices, int[] states, boolean stabilize);
    public native void createMap(int gyroDataId);
    public native void readParam(String paramPath);
    public native void stopTracking();
    public native double[] tracking(long grayFrameAddress, boolean trackPosFrame, boolean pauseAndListenY, long frameIndex, boolean fullTrack);
    public native boolean isFrameOut();
    public native long getTotalFrameCount();
    public native void initImuGL(String mtnPath, int width, int height, float fps, int outputWidth, int outputHeight);
    public native void setMovieId(int gyroDataId);
    public native int getTackingThinningNum();
    public native float[] getMc(long currentStartTimeUs, float hwReadoutFov);
    public native void setFrameAreas(float fov);
    public native float getImgEisFov();
    public native float getFovV();
    public native void changeCropSize(int imagerWidth, int imagerHeight);

    public native float getROTZ();
    public native float getRoll();
    public native int getPrmOriginalH();
    public native int getPrmOriginalV();
    public native int getPrmCropH();
    public native int getPrmCropV();
    public native int getPrmImagerResolutionH();
    public native int getPrmImagerResolutionV();
    public native float getPrmViewangle();
    public native float getPrmRSize();
    public native void setRoll(float degree);
    public native void setCurrentFovTimes(float fovTimes);
    public native float getCurrentFovTimes();

    public native void initWindow(int rotationDegrees);
    public native void zoom(float scale);
    public native void trackballRegion(int width, int height);
    public native void trackballStart(float x, float y);
    public native void trackballMotion(float x, float y);
    public native void trackballStop();
    public native float[] trackballQuaternion();
    public native void trackballReset();
    public native boolean trackballIsDrag();
    public native void viewPointer(double x, double y, double z, double w);
    public native boolean runImuGL(String mtnPath);
    public native void setTrackballQuaternion(float x, float y, float z, float w);

    public native int initTracker(int width, int height);
    public native void selectTarget(float posX, float posY);


    /**
     * 0 reports that the parcel holds no file descriptors.
     */
    public final int describeContents() {
        return (0);
    }

    public final String getCurrentXmlData() {
        // HashMap.get returns null when movieId has no entry.
        return xmlDataMap.get(movieId);
    }

    public final boolean isCurrentValid() {
        return outputFlags.get(movieId);
    }

    /**
     * Writes movieId, then for each map its size followed by key/value pairs in iteration order,
     * then trackingMode. Keys go through writeValue, so each carries a type tag that readValue
     * uses to read it back.
     */
    public final void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(movieId);

        int n;

        n = trackingFlags.size();
        parcel.writeInt(n);
        for (Map.Entry<Integer, Boolean> entry : trackingFlags.entrySet()) {
            parcel.writeValue(entry.getKey());
            parcel.writeValue(entry.getValue());
        }

        n = outputFlags.size();
        parcel.writeInt(n);
        for (Map.Entry<Integer, Boolean> entry : outputFlags.entrySet()) {
            parcel.writeValue(entry.getKey());
            parcel.writeValue(entry.getValue());
        }

        n = xmlDataMap.size();
        parcel.writeInt(n);
        for (Map.Entry<Integer, String> entry : xmlDataMap.entrySet()) {
            parcel.writeValue(entry.getKey());
            parcel.writeString(entry.getValue());
        }
        parcel.writeInt(trackingMode);
    }
}
