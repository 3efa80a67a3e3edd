/*
 * Stand-in for the camera vendor's native library "native-lib" (GyroData, RenderingInfo,
 * NativeDistortionAccessor), which cannot be had. Plain C with the same JNI entry points; answers
 * come from the inputs: the clip file's own XML metadata (found in the file behind the descriptor),
 * the sizes and rates the Java side passes in, identity matrices and quaternions, and meshes of the
 * sizes the Java code expects. No stabilisation, lens or tracking algorithm is done here.
 */
#include <jni.h>
#include <math.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>
#include <sys/stat.h>

#define MAX_MOVIES 256

typedef struct {
    int width, height, cropW, cropH;
    float fps, roll, fovTimes;
    long frameCount;
    float quat[4];          /* x, y, z, w */
    float dragX, dragY;
    int dragging, regionW, regionH;
    int trackW, trackH;
    float targetX, targetY; /* -1..1 */
    int tracking;
} Movie;

static Movie movies[MAX_MOVIES];
static int current = 0;
static int gyroDataNum = 0;

static Movie *cur(void) { return &movies[current >= 0 && current < MAX_MOVIES ? current : 0]; }

static void resetMovie(Movie *m) {
    memset(m, 0, sizeof(*m));
    m->fovTimes = 1.2927563f;
    m->quat[3] = 1.0f;
    m->fps = 29.97f;
}

/* Reads the whole file behind fd (without moving its offset). Caller frees. */
static char *readFd(int fd, long *len) {
    struct stat st;
    if (fd < 0 || fstat(fd, &st) != 0 || st.st_size <= 0) return NULL;
    char *buf = malloc(st.st_size + 1);
    long got = 0;
    while (got < st.st_size) {
        ssize_t n = pread(fd, buf + got, st.st_size - got, got);
        if (n <= 0) break;
        got += n;
    }
    buf[got] = 0;
    *len = got;
    return buf;
}

static char *readPath(const char *path, long *len) {
    FILE *f = fopen(path, "rb");
    if (!f) return NULL;
    fseek(f, 0, SEEK_END);
    long size = ftell(f);
    fseek(f, 0, SEEK_SET);
    char *buf = malloc(size + 1);
    *len = (long) fread(buf, 1, size, f);
    buf[*len] = 0;
    fclose(f);
    return buf;
}

static const char *findBytes(const char *hay, long len, const char *needle) {
    long n = strlen(needle);
    for (long i = 0; i + n <= len; i++) {
        if (memcmp(hay + i, needle, n) == 0) return hay + i;
    }
    return NULL;
}

/* The XML document embedded in data: from "<?xml" to the end tag of its root element. */
static char *extractXml(const char *data, long len) {
    const char *start = findBytes(data, len, "<?xml");
    if (!start) return NULL;
    long rest = len - (start - data);
    const char *p = start + 5;
    /* root element name: first '<' not followed by '?' or '!' */
    while (p < data + len && !(p[0] == '<' && p[1] != '?' && p[1] != '!')) p++;
    if (p >= data + len) return NULL;
    char name[128];
    int k = 0;
    p++;
    while (p < data + len && k < 120 && *p != ' ' && *p != '>' && *p != '/' && *p != '\n' && *p != '\r' && *p != '\t') name[k++] = *p++;
    name[k] = 0;
    char endTag[140];
    snprintf(endTag, sizeof(endTag), "</%s>", name);
    const char *end = findBytes(start, rest, endTag);
    if (!end) return NULL;
    end += strlen(endTag);
    char *xml = malloc(end - start + 1);
    memcpy(xml, start, end - start);
    xml[end - start] = 0;
    return xml;
}

static char *xmlOfFd(int fd) {
    long len = 0;
    char *data = readFd(fd, &len);
    if (!data) return NULL;
    char *xml = extractXml(data, len);
    free(data);
    return xml;
}

/* Integer value of attribute attr on the first element named elem, or def. */
static long attrOf(const char *xml, const char *elem, const char *attr, long def) {
    char open[128];
    snprintf(open, sizeof(open), "<%s", elem);
    const char *e = strstr(xml, open);
    if (!e) return def;
    const char *close = strchr(e, '>');
    char key[128];
    snprintf(key, sizeof(key), " %s=\"", attr);
    const char *a = strstr(e, key);
    if (!a || (close && a > close)) return def;
    return atol(a + strlen(key));
}

#define GD(name) Java_jp_co_draratro_imagingedgemobile_movie_gyro_GyroData_##name

/* Real-time metadata is valid when the file carries its sample description (an 'rtmd' box). */
JNIEXPORT jboolean JNICALL GD(isValidRtMeta)(JNIEnv *env, jclass cls, jint fd) {
    long len = 0;
    char *data = readFd(fd, &len);
    jboolean valid = data != NULL && findBytes(data, len, "rtmd") != NULL;
    free(data);
    return valid;
}

JNIEXPORT void JNICALL GD(requestReleaseData)(JNIEnv *env, jclass cls, jint id) {
    if (id >= 0 && id < MAX_MOVIES) resetMovie(&movies[id]);
}

JNIEXPORT jstring JNICALL GD(getXmlData)(JNIEnv *env, jclass cls, jint fd) {
    char *xml = xmlOfFd(fd);
    jstring s = (*env)->NewStringUTF(env, xml ? xml : "");
    free(xml);
    return s;
}

JNIEXPORT void JNICALL GD(release)(JNIEnv *env, jclass cls) {
    gyroDataNum = 0;
    current = 0;
}

JNIEXPORT jfloat JNICALL GD(getFPS)(JNIEnv *env, jclass cls) { return cur()->fps; }

JNIEXPORT jint JNICALL GD(getGyroDataNum)(JNIEnv *env, jclass cls) { return gyroDataNum; }

JNIEXPORT jint JNICALL GD(getDefaultOrientationDegree)(JNIEnv *env, jclass cls, jint fd) {
    char *xml = xmlOfFd(fd);
    long deg = xml ? attrOf(xml, "VideoLayout", "rotation", 0) : 0;
    free(xml);
    return (jint) (((deg % 360) + 360) % 360);
}

JNIEXPORT jfloatArray JNICALL GD(getFrameoutArea)(JNIEnv *env, jclass cls, jint id) {
    return (*env)->NewFloatArray(env, 0);
}

/* Writes the clip's metadata (its XML) to outputPath + ".MTN", the file initImuGL reads. */
JNIEXPORT void JNICALL GD(loadXAVCMeta)(JNIEnv *env, jobject obj, jint fd, jstring out, jstring maker, jstring model,
        jintArray times, jintArray frames, jintArray states, jboolean stabilize) {
    char *xml = xmlOfFd(fd);
    const char *path = (*env)->GetStringUTFChars(env, out, NULL);
    char mtn[4096];
    snprintf(mtn, sizeof(mtn), "%s.MTN", path);
    FILE *f = fopen(mtn, "wb");
    if (f) {
        if (xml) fwrite(xml, 1, strlen(xml), f);
        fclose(f);
    }
    (*env)->ReleaseStringUTFChars(env, out, path);
    free(xml);
}

JNIEXPORT void JNICALL GD(createMap)(JNIEnv *env, jobject obj, jint id) {
    current = id;
    resetMovie(cur());
}

JNIEXPORT void JNICALL GD(readParam)(JNIEnv *env, jobject obj, jstring path) { gyroDataNum++; }

JNIEXPORT void JNICALL GD(stopTracking)(JNIEnv *env, jobject obj) { cur()->tracking = 0; }

/* The box kept from the selected target: [x, y, w, h] in tracker pixels, identity quaternion, ok. */
JNIEXPORT jdoubleArray JNICALL GD(tracking)(JNIEnv *env, jobject obj, jlong mat, jboolean first, jboolean b,
        jlong frame, jboolean full) {
    Movie *m = cur();
    m->tracking = 1;
    double w = m->trackW > 0 ? m->trackW : m->width, h = m->trackH > 0 ? m->trackH : m->height;
    double box = w / 10.0;
    double v[9];
    v[0] = (m->targetX + 1.0) / 2.0 * w - box / 2.0;
    v[1] = (m->targetY + 1.0) / 2.0 * h - box / 2.0;
    v[2] = box;
    v[3] = box;
    v[4] = 0.0; v[5] = 0.0; v[6] = 0.0; v[7] = 1.0;
    v[8] = 1.0;
    jdoubleArray arr = (*env)->NewDoubleArray(env, 9);
    (*env)->SetDoubleArrayRegion(env, arr, 0, 9, v);
    return arr;
}

JNIEXPORT jboolean JNICALL GD(isFrameOut)(JNIEnv *env, jobject obj) { return JNI_FALSE; }

JNIEXPORT jlong JNICALL GD(getTotalFrameCount)(JNIEnv *env, jobject obj) { return cur()->frameCount; }

/* Takes the video size and rate, the output size, and the frame count from the MTN's Duration. */
JNIEXPORT void JNICALL GD(initImuGL)(JNIEnv *env, jobject obj, jstring mtnPath, jint w, jint h, jfloat fps, jint outW, jint outH) {
    Movie *m = cur();
    m->width = w;
    m->height = h;
    m->fps = fps;
    m->cropW = outW;
    m->cropH = outH;
    const char *path = (*env)->GetStringUTFChars(env, mtnPath, NULL);
    long len = 0;
    char *xml = readPath(path, &len);
    m->frameCount = xml ? attrOf(xml, "Duration", "value", 0) : 0;
    free(xml);
    (*env)->ReleaseStringUTFChars(env, mtnPath, path);
}

JNIEXPORT void JNICALL GD(setMovieId)(JNIEnv *env, jobject obj, jint id) { current = id; }

JNIEXPORT jint JNICALL GD(getTackingThinningNum)(JNIEnv *env, jobject obj) { return 4; }

JNIEXPORT jfloatArray JNICALL GD(getMc)(JNIEnv *env, jobject obj, jlong frame, jfloat angle) {
    float id[16] = {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1};
    jfloatArray arr = (*env)->NewFloatArray(env, 16);
    (*env)->SetFloatArrayRegion(env, arr, 0, 16, id);
    return arr;
}

JNIEXPORT void JNICALL GD(setFrameAreas)(JNIEnv *env, jobject obj, jfloat fov) {}

JNIEXPORT jfloat JNICALL GD(getImgEisFov)(JNIEnv *env, jobject obj) { return 90.0f / cur()->fovTimes; }

JNIEXPORT jfloat JNICALL GD(getFovV)(JNIEnv *env, jobject obj) { return 35.87983f; }

JNIEXPORT void JNICALL GD(changeCropSize)(JNIEnv *env, jobject obj, jint w, jint h) {
    cur()->cropW = w;
    cur()->cropH = h;
}

JNIEXPORT jfloat JNICALL GD(getROTZ)(JNIEnv *env, jobject obj) { return 0.0f; }
JNIEXPORT jfloat JNICALL GD(getRoll)(JNIEnv *env, jobject obj) { return cur()->roll; }
JNIEXPORT void JNICALL GD(setRoll)(JNIEnv *env, jobject obj, jfloat deg) { cur()->roll = deg; }
JNIEXPORT jint JNICALL GD(getPrmOriginalH)(JNIEnv *env, jobject obj) { return cur()->width; }
JNIEXPORT jint JNICALL GD(getPrmOriginalV)(JNIEnv *env, jobject obj) { return cur()->height; }
JNIEXPORT jint JNICALL GD(getPrmCropH)(JNIEnv *env, jobject obj) { return cur()->cropW; }
JNIEXPORT jint JNICALL GD(getPrmCropV)(JNIEnv *env, jobject obj) { return cur()->cropH; }
JNIEXPORT jint JNICALL GD(getPrmImagerResolutionH)(JNIEnv *env, jobject obj) { return cur()->width; }
JNIEXPORT jint JNICALL GD(getPrmImagerResolutionV)(JNIEnv *env, jobject obj) { return cur()->height; }
JNIEXPORT jfloat JNICALL GD(getPrmViewangle)(JNIEnv *env, jobject obj) { return 90.0f; }
JNIEXPORT jfloat JNICALL GD(getPrmRSize)(JNIEnv *env, jobject obj) {
    Movie *m = cur();
    return (float) (m->width > m->height ? m->width : m->height) / 2.0f;
}
JNIEXPORT void JNICALL GD(setCurrentFovTimes)(JNIEnv *env, jobject obj, jfloat f) { cur()->fovTimes = f; }
JNIEXPORT jfloat JNICALL GD(getCurrentFovTimes)(JNIEnv *env, jobject obj) { return cur()->fovTimes; }
JNIEXPORT void JNICALL GD(initWindow)(JNIEnv *env, jobject obj, jint deg) {}
JNIEXPORT void JNICALL GD(zoom)(JNIEnv *env, jobject obj, jfloat scale) {
    if (scale > 0) cur()->fovTimes /= scale;
}
JNIEXPORT void JNICALL GD(trackballRegion)(JNIEnv *env, jobject obj, jint w, jint h) {
    cur()->regionW = w;
    cur()->regionH = h;
}
JNIEXPORT void JNICALL GD(trackballStart)(JNIEnv *env, jobject obj, jfloat x, jfloat y) {
    Movie *m = cur();
    m->dragX = x;
    m->dragY = y;
    m->dragging = 1;
}

/* Turns the view by the finger travel: about the y axis for x, the x axis for y. */
JNIEXPORT void JNICALL GD(trackballMotion)(JNIEnv *env, jobject obj, jfloat x, jfloat y) {
    Movie *m = cur();
    if (!m->dragging) return;
    float size = (float) (m->regionW > 0 ? m->regionW : 1000);
    float ax = (y - m->dragY) / size * (float) M_PI, ay = (x - m->dragX) / size * (float) M_PI;
    float d[4] = {sinf(ax / 2), sinf(ay / 2), 0.0f, cosf(ax / 2) * cosf(ay / 2)};
    float *q = m->quat, r[4];
    r[0] = d[3] * q[0] + d[0] * q[3] + d[1] * q[2] - d[2] * q[1];
    r[1] = d[3] * q[1] - d[0] * q[2] + d[1] * q[3] + d[2] * q[0];
    r[2] = d[3] * q[2] + d[0] * q[1] - d[1] * q[0] + d[2] * q[3];
    r[3] = d[3] * q[3] - d[0] * q[0] - d[1] * q[1] - d[2] * q[2];
    float n = sqrtf(r[0] * r[0] + r[1] * r[1] + r[2] * r[2] + r[3] * r[3]);
    for (int i = 0; i < 4; i++) q[i] = r[i] / n;
    m->dragX = x;
    m->dragY = y;
}

JNIEXPORT void JNICALL GD(trackballStop)(JNIEnv *env, jobject obj) { cur()->dragging = 0; }

JNIEXPORT jfloatArray JNICALL GD(trackballQuaternion)(JNIEnv *env, jobject obj) {
    jfloatArray arr = (*env)->NewFloatArray(env, 4);
    (*env)->SetFloatArrayRegion(env, arr, 0, 4, cur()->quat);
    return arr;
}

JNIEXPORT void JNICALL GD(trackballReset)(JNIEnv *env, jobject obj) {
    float *q = cur()->quat;
    q[0] = q[1] = q[2] = 0.0f;
    q[3] = 1.0f;
}

JNIEXPORT jboolean JNICALL GD(trackballIsDrag)(JNIEnv *env, jobject obj) { return cur()->dragging ? JNI_TRUE : JNI_FALSE; }

JNIEXPORT void JNICALL GD(viewPointer)(JNIEnv *env, jobject obj, jdouble x, jdouble y, jdouble z, jdouble w) {
    float *q = cur()->quat;
    q[0] = (float) x; q[1] = (float) y; q[2] = (float) z; q[3] = (float) w;
}

JNIEXPORT jboolean JNICALL GD(runImuGL)(JNIEnv *env, jobject obj, jstring path) {
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    struct stat st;
    jboolean ok = stat(p, &st) == 0;
    (*env)->ReleaseStringUTFChars(env, path, p);
    return ok;
}

/* Callers pass w first. */
JNIEXPORT void JNICALL GD(setTrackballQuaternion)(JNIEnv *env, jobject obj, jfloat w, jfloat x, jfloat y, jfloat z) {
    float *q = cur()->quat;
    q[0] = x; q[1] = y; q[2] = z; q[3] = w;
}

JNIEXPORT jint JNICALL GD(initTracker)(JNIEnv *env, jobject obj, jint w, jint h) {
    cur()->trackW = w;
    cur()->trackH = h;
    return 0;
}

JNIEXPORT void JNICALL GD(selectTarget)(JNIEnv *env, jobject obj, jfloat x, jfloat y) {
    cur()->targetX = x;
    cur()->targetY = y;
}

/* RenderingInfo */

#define RI(name) Java_jp_co_draratro_imagingedgemobile_movie_player_rendering_RenderingInfo_##name

JNIEXPORT void JNICALL RI(setClassInfo)(JNIEnv *env, jclass cls) {}

/* A grid of cols x rows vertices, 7 floats each: x, y, z and r, g, b, a (texture u, v, 0, 1). */
static jfloatArray grid(JNIEnv *env, int cols, int rows) {
    int n = cols * rows * 7;
    float *v = malloc(sizeof(float) * n);
    for (int j = 0; j < rows; j++) {
        for (int i = 0; i < cols; i++) {
            float u = cols > 1 ? (float) i / (cols - 1) : 0.0f, t = rows > 1 ? (float) j / (rows - 1) : 0.0f;
            float *p = v + (j * cols + i) * 7;
            p[0] = u * 2.0f - 1.0f; p[1] = t * 2.0f - 1.0f; p[2] = 0.0f;
            p[3] = u; p[4] = t; p[5] = 0.0f; p[6] = 1.0f;
        }
    }
    jfloatArray arr = (*env)->NewFloatArray(env, n);
    (*env)->SetFloatArrayRegion(env, arr, 0, n, v);
    free(v);
    return arr;
}

/* Fills the frame's clipped area (the whole output) and hands identity meshes to the queue object. */
JNIEXPORT jint JNICALL RI(updateRenderingInfo)(JNIEnv *env, jclass cls, jint frame, jobject queueObject, jobject dist) {
    Movie *m = cur();
    jclass dc = (*env)->GetObjectClass(env, dist);
    float w = (float) (m->cropW > 0 ? m->cropW : (m->width > 0 ? m->width : 1));
    float h = (float) (m->cropH > 0 ? m->cropH : (m->height > 0 ? m->height : 1));
    (*env)->SetFloatField(env, dist, (*env)->GetFieldID(env, dc, "ratioX", "F"), 1.0f);
    (*env)->SetFloatField(env, dist, (*env)->GetFieldID(env, dc, "ratioY", "F"), 1.0f);
    (*env)->SetFloatField(env, dist, (*env)->GetFieldID(env, dc, "clipWidth", "F"), w);
    (*env)->SetFloatField(env, dist, (*env)->GetFieldID(env, dc, "clipHeight", "F"), h);
    (*env)->SetFloatField(env, dist, (*env)->GetFieldID(env, dc, "outputWidth", "F"), w);
    (*env)->SetFloatField(env, dist, (*env)->GetFieldID(env, dc, "outputHeight", "F"), h);
    (*env)->SetFloatField(env, dist, (*env)->GetFieldID(env, dc, "offsetX", "F"), 0.0f);
    (*env)->SetFloatField(env, dist, (*env)->GetFieldID(env, dc, "offsetY", "F"), 0.0f);
    jclass qc = (*env)->GetObjectClass(env, queueObject);
    jmethodID setParam = (*env)->GetMethodID(env, qc, "setParam",
            "(ILjp/co/draratro/imagingedgemobile/movie/distortion/ClippedDistortionData;[F[F[F)V");
    if (setParam == NULL) return 0;
    (*env)->CallVoidMethod(env, queueObject, setParam, frame, dist, grid(env, 2, 9), grid(env, 129, 129), grid(env, 361, 181));
    return 1;
}

/* NativeDistortionAccessor: no built-in distortion data in these clips. */

#define ND(name) Java_jp_co_draratro_imagingedgemobile_movie_distortion_NativeDistortionAccessor_##name

JNIEXPORT void JNICALL ND(initDistortion)(JNIEnv *env, jclass cls) {}
JNIEXPORT jboolean JNICALL ND(isNewBuiltIn)(JNIEnv *env, jclass cls) { return JNI_FALSE; }
JNIEXPORT jboolean JNICALL ND(isBuiltInDistortionOfLensDist)(JNIEnv *env, jclass cls) { return JNI_FALSE; }
JNIEXPORT jboolean JNICALL ND(isBuiltInDistortionOfFocalPlane)(JNIEnv *env, jclass cls) { return JNI_FALSE; }
JNIEXPORT jboolean JNICALL ND(isBuiltInDis)(JNIEnv *env, jclass cls) { return JNI_FALSE; }
JNIEXPORT jboolean JNICALL ND(isBuiltInDistortion)(JNIEnv *env, jclass cls) { return JNI_FALSE; }
