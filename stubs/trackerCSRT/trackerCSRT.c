/*
 * Stand-in for the vendor's native library "trackerCSRT", which cannot be had: TrackerCSRT.smooth
 * eases between two view states with a smoothstep of the frame's place in [start, end] (slerp for
 * the quaternion, linear for roll and field of view). No tracking algorithm is done here.
 */
#include <jni.h>
#include <math.h>

JNIEXPORT jdoubleArray JNICALL Java_jp_co_draratro_imagingedgemobile_movie_trackerCSRT_TrackerCSRT_smooth(
        JNIEnv *env, jobject obj, jdouble roll0, jdouble roll1, jdouble fov0, jdouble fov1,
        jdouble ax, jdouble ay, jdouble az, jdouble aw, jdouble bx, jdouble by, jdouble bz, jdouble bw,
        jlong frame, jlong start, jlong end) {
    double t = end > start ? (double) (frame - start) / (double) (end - start) : 1.0;
    if (t < 0) t = 0;
    if (t > 1) t = 1;
    t = t * t * (3.0 - 2.0 * t);
    double dot = ax * bx + ay * by + az * bz + aw * bw;
    if (dot < 0) { bx = -bx; by = -by; bz = -bz; bw = -bw; dot = -dot; }
    double wa, wb;
    if (dot > 0.9995) {
        wa = 1.0 - t;
        wb = t;
    } else {
        double th = acos(dot), s = sin(th);
        wa = sin((1.0 - t) * th) / s;
        wb = sin(t * th) / s;
    }
    double q[4] = {wa * ax + wb * bx, wa * ay + wb * by, wa * az + wb * bz, wa * aw + wb * bw};
    double n = sqrt(q[0] * q[0] + q[1] * q[1] + q[2] * q[2] + q[3] * q[3]);
    if (n > 0) for (int i = 0; i < 4; i++) q[i] /= n;
    double v[6] = {q[0], q[1], q[2], q[3], roll0 + (roll1 - roll0) * t, fov0 + (fov1 - fov0) * t};
    jdoubleArray arr = (*env)->NewDoubleArray(env, 6);
    (*env)->SetDoubleArrayRegion(env, arr, 0, 6, v);
    return arr;
}
