/*
 * Java binding for native smoothing in the trackerCSRT library. The static block loads the library
 * when the class is first initialised, before smooth can be called on any instance.
 */
package jp.co.draratro.imagingedgemobile.movie.trackerCSRT;

/**
 * Eases view values between two tracked states, in libtrackerCSRT (loaded by GyroData).
 */
public class TrackerCSRT {
    static {
        System.loadLibrary("trackerCSRT");
    }

    /**
     * Values for frame between start and end, going from the first state (roll0, fov0, quaternion
     * q0) to the second: returns quaternion x, y, z, w, then roll and fov.
     */
    public native double[] smooth(double roll0, double roll1, double fov0, double fov1,
            double q0x, double q0y, double q0z, double q0w,
            double q1x, double q1y, double q1z, double q1w,
            long frame, long start, long end);
}
