/*
 * Stand-in for the DVR maker's native libraries: the device SDK (Peer, PeerStream, DateTime), its
 * decoder (MediaDispatcher) and its surface renderer (NativeGLRender). The device and the renderer
 * are not rebuilt: a Peer opens a plain TCP connection, a playing stream delivers plain pictures of
 * its own at a steady pace, and the renderer only calls back into NativeGLRender's Java drawing.
 * Only the native methods that the app's Java calls are here.
 *
 * Each object's state is kept behind NativeObject.nativeHandle. One lock guards all of it; no Java
 * method is called while it is held. Java objects are reached through GetObjectClass, never
 * FindClass, so the stream's own thread needs no class loader.
 */
#include <jni.h>
#include <errno.h>
#include <netdb.h>
#include <pthread.h>
#include <stdarg.h>
#include <stddef.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/time.h>
#include <time.h>
#include <unistd.h>

#define FRAME_WIDTH 160
#define FRAME_HEIGHT 120
#define OSD_WIDTH 64
#define OSD_HEIGHT 16
#define ROUND_MS 100
/* One round of 8 kHz 16-bit mono PCM, within the dispatcher's 8192-byte buffer. */
#define AUDIO_BYTES 1600

#define SIG_BASE "Lbridavex/swiftconnection/Native/NativeBaseObject;"
#define SIG_DISPATCHER "Lbridavex/swiftconnection/Native/LibMedia/MediaDispatcher;"

static JavaVM *g_vm;
static pthread_mutex_t g_lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t g_wake = PTHREAD_COND_INITIALIZER;

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    g_vm = vm;
    return JNI_VERSION_1_6;
}

/* ---- handles and references ---- */

static jfieldID handle_field(JNIEnv *env, jobject obj) {
    jclass cls = (*env)->GetObjectClass(env, obj);
    jfieldID fid = (*env)->GetFieldID(env, cls, "nativeHandle", "J");
    (*env)->DeleteLocalRef(env, cls);
    return fid;
}

static void *get_handle(JNIEnv *env, jobject obj) {
    return obj ? (void *)(intptr_t)(*env)->GetLongField(env, obj, handle_field(env, obj)) : NULL;
}

static void *new_handle(JNIEnv *env, jobject obj, size_t size) {
    void *state = calloc(1, size);
    (*env)->SetLongField(env, obj, handle_field(env, obj), (jlong)(intptr_t)state);
    return state;
}

/* Clears the handle under the lock and returns the state, for the caller to free. */
static void *take_handle(JNIEnv *env, jobject obj) {
    pthread_mutex_lock(&g_lock);
    void *state = get_handle(env, obj);
    (*env)->SetLongField(env, obj, handle_field(env, obj), 0);
    pthread_mutex_unlock(&g_lock);
    return state;
}

/* Replaces a kept global reference with obj (NULL drops it); call with the lock held. */
static void keep(JNIEnv *env, jobject *slot, jobject obj) {
    if (*slot)
        (*env)->DeleteGlobalRef(env, *slot);
    *slot = obj ? (*env)->NewGlobalRef(env, obj) : NULL;
}

static void keep_locked(JNIEnv *env, jobject thiz, size_t offset, jobject obj) {
    pthread_mutex_lock(&g_lock);
    char *state = get_handle(env, thiz);
    if (state)
        keep(env, (jobject *)(state + offset), obj);
    pthread_mutex_unlock(&g_lock);
}

static void clear_exception(JNIEnv *env) {
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
    }
}

/* Looks a method of obj's class up by name; a missing one is printed and cleared, giving NULL. */
static jmethodID method(JNIEnv *env, jobject obj, const char *name, const char *sig) {
    jclass cls = (*env)->GetObjectClass(env, obj);
    jmethodID mid = (*env)->GetMethodID(env, cls, name, sig);
    (*env)->DeleteLocalRef(env, cls);
    clear_exception(env);
    return mid;
}

/* Calls a void method of obj by name; a missing method or a thrown exception is printed and cleared. */
static void call_void(JNIEnv *env, jobject obj, const char *name, const char *sig, ...) {
    jmethodID mid = obj ? method(env, obj, name, sig) : NULL;
    if (!mid)
        return;
    va_list args;
    va_start(args, sig);
    (*env)->CallVoidMethodV(env, obj, mid, args);
    va_end(args);
    clear_exception(env);
}

/* ---- Peer ---- */

enum { PEER_ERROR, PEER_VIDEO_LOSS, PEER_VIDEO_MOTION, PEER_LISTENERS };

typedef struct {
    int fd;
    jobject listeners[PEER_LISTENERS];
} Peer;

#define PEER_FN(name) Java_bridavex_swiftconnection_Native_PeerSDK_Peer_Peer_##name

JNIEXPORT void JNICALL PEER_FN(nativeInit)(JNIEnv *env, jobject thiz, jint deviceType) {
    Peer *peer = new_handle(env, thiz, sizeof(Peer));
    peer->fd = -1;
}

JNIEXPORT void JNICALL PEER_FN(nativeRelease)(JNIEnv *env, jobject thiz) {
    Peer *peer = take_handle(env, thiz);
    if (!peer)
        return;
    if (peer->fd >= 0)
        close(peer->fd);
    for (int i = 0; i < PEER_LISTENERS; i++)
        keep(env, &peer->listeners[i], NULL);
    free(peer);
}

/* Opens a TCP connection to host:port; the device's protocol is not spoken. */
static jboolean peer_connect(JNIEnv *env, jobject thiz, jstring host, jint port, const char *path) {
    Peer *peer = get_handle(env, thiz);
    if (!peer || !host)
        return JNI_FALSE;
    const char *name = (*env)->GetStringUTFChars(env, host, NULL);
    char service[16];
    snprintf(service, sizeof service, "%d", port);
    fprintf(stderr, "native stand-in: %s to %s:%d\n", path, name, port);

    struct addrinfo hints = {0}, *found = NULL;
    hints.ai_socktype = SOCK_STREAM;
    int fd = -1;
    if (getaddrinfo(name, service, &hints, &found) == 0) {
        for (struct addrinfo *a = found; a && fd < 0; a = a->ai_next) {
            fd = socket(a->ai_family, a->ai_socktype, a->ai_protocol);
            if (fd < 0)
                continue;
            struct timeval timeout = {5, 0};
            setsockopt(fd, SOL_SOCKET, SO_SNDTIMEO, &timeout, sizeof timeout);
            if (connect(fd, a->ai_addr, a->ai_addrlen) != 0) {
                close(fd);
                fd = -1;
            }
        }
        freeaddrinfo(found);
    }
    (*env)->ReleaseStringUTFChars(env, host, name);
    if (fd < 0)
        return JNI_FALSE;
    if (peer->fd >= 0)
        close(peer->fd);
    peer->fd = fd;
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL PEER_FN(connectDVR)(JNIEnv *env, jobject thiz, jstring host, jint port,
        jstring user, jstring pass, jstring cameraName, jboolean isStreaming) {
    return peer_connect(env, thiz, host, port, "connectDVR");
}

JNIEXPORT jboolean JNICALL PEER_FN(connectOnvif)(JNIEnv *env, jobject thiz, jstring host, jint port,
        jstring user, jstring pass, jstring cameraName, jboolean isStreaming) {
    return peer_connect(env, thiz, host, port, "connectOnvif");
}

JNIEXPORT jboolean JNICALL PEER_FN(createLiveStream)(JNIEnv *env, jobject thiz, jobject stream) {
    Peer *peer = get_handle(env, thiz);
    return peer && peer->fd >= 0 && get_handle(env, stream) ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL PEER_FN(addErrorOccurredListener)(JNIEnv *env, jobject thiz, jobject l) {
    keep_locked(env, thiz, offsetof(Peer, listeners[PEER_ERROR]), l);
}

JNIEXPORT void JNICALL PEER_FN(addVideoLossChangedListener)(JNIEnv *env, jobject thiz, jobject l) {
    keep_locked(env, thiz, offsetof(Peer, listeners[PEER_VIDEO_LOSS]), l);
}

JNIEXPORT void JNICALL PEER_FN(addVideoMotionChangedListener)(JNIEnv *env, jobject thiz, jobject l) {
    keep_locked(env, thiz, offsetof(Peer, listeners[PEER_VIDEO_MOTION]), l);
}

/* ---- MediaDispatcher ---- */

typedef struct {
    int channels;
    jobject videoBuffer;   /* byte[channels][3][] */
    jobject audioBuffer;   /* byte[8192] */
    jobject glPanel;
    jobject audioRender;
    jobject videoListener;
    jobject audioListener;
} Dispatcher;

#define DISPATCHER_FN(name) Java_bridavex_swiftconnection_Native_LibMedia_MediaDispatcher_##name

JNIEXPORT void JNICALL DISPATCHER_FN(nativeInit)(JNIEnv *env, jobject thiz, jint identifier, jint playType,
        jobjectArray videoBuffer, jobject glPanel, jbyteArray audioBuffer, jobject audioRender) {
    Dispatcher *d = new_handle(env, thiz, sizeof(Dispatcher));
    d->channels = identifier;
    keep(env, &d->videoBuffer, videoBuffer);
    keep(env, &d->audioBuffer, audioBuffer);
    keep(env, &d->glPanel, glPanel);
    keep(env, &d->audioRender, audioRender);
}

JNIEXPORT void JNICALL DISPATCHER_FN(nativeRelease)(JNIEnv *env, jobject thiz) {
    Dispatcher *d = take_handle(env, thiz);
    if (!d)
        return;
    pthread_mutex_lock(&g_lock);
    jobject *refs[] = {&d->videoBuffer, &d->audioBuffer, &d->glPanel, &d->audioRender,
                       &d->videoListener, &d->audioListener};
    for (size_t i = 0; i < sizeof refs / sizeof refs[0]; i++)
        keep(env, refs[i], NULL);
    pthread_mutex_unlock(&g_lock);
    free(d);
}

JNIEXPORT void JNICALL DISPATCHER_FN(setGLView)(JNIEnv *env, jobject thiz, jobject glPanel) {
    keep_locked(env, thiz, offsetof(Dispatcher, glPanel), glPanel);
}

JNIEXPORT void JNICALL DISPATCHER_FN(setAudioRender)(JNIEnv *env, jobject thiz, jobject audioRender) {
    keep_locked(env, thiz, offsetof(Dispatcher, audioRender), audioRender);
}

JNIEXPORT void JNICALL DISPATCHER_FN(addVideoDecodeEventListener)(JNIEnv *env, jobject thiz, jobject l) {
    keep_locked(env, thiz, offsetof(Dispatcher, videoListener), l);
}

JNIEXPORT void JNICALL DISPATCHER_FN(addAudioDecodeEventListener)(JNIEnv *env, jobject thiz, jobject l) {
    keep_locked(env, thiz, offsetof(Dispatcher, audioListener), l);
}

/* ---- PeerStream ---- */

enum { STREAM_ERROR, STREAM_BACKUP, STREAM_COMPLETED, STREAM_VIDEO, STREAM_AUDIO, STREAM_LISTENERS };

typedef struct {
    jobject self;          /* held while the thread runs */
    jobject dispatcher;    /* the MediaDispatcher object */
    int active;            /* channel mask */
    int playing;
    int hasThread;
    pthread_t thread;
    jobject listeners[STREAM_LISTENERS];
} Stream;

#define STREAM_FN(name) Java_bridavex_swiftconnection_Native_PeerSDK_Peer_Stream_PeerStream_##name

/* Writes one planar YUV frame (format 2) of the channel through the panel's beginVideo/endVideo. */
static void deliver_video(JNIEnv *env, jobject glPanel, jobjectArray planes, int channel) {
    jmethodID begin = method(env, glPanel, "beginVideo", "(IIII[[B[I)Z");
    jintArray strideArray = (*env)->NewIntArray(env, 3);
    jboolean begun = begin && (*env)->CallBooleanMethod(env, glPanel, begin, channel, FRAME_WIDTH, FRAME_HEIGHT, 2,
            planes, strideArray);
    clear_exception(env);
    jint stride[3];
    (*env)->GetIntArrayRegion(env, strideArray, 0, 3, stride);
    (*env)->DeleteLocalRef(env, strideArray);
    if (!begun)
        return;
    /* A flat colour of the channel's own: Y, U and V differ with the channel. */
    const int value[3] = {16 + channel * 37 % 220, (64 + channel * 29) % 256, (192 + channel * 53) % 256};
    for (int i = 0; i < 3; i++) {
        jbyteArray plane = (*env)->GetObjectArrayElement(env, planes, i);
        int width = i ? FRAME_WIDTH / 2 : FRAME_WIDTH;
        int height = i ? FRAME_HEIGHT / 2 : FRAME_HEIGHT;
        jsize length = plane ? (*env)->GetArrayLength(env, plane) : 0;
        jbyte *bits = plane ? (*env)->GetByteArrayElements(env, plane, NULL) : NULL;
        for (int row = 0; bits && row < height && (row + 1) * stride[i] <= length; row++)
            memset(bits + row * stride[i], value[i], width);
        if (bits)
            (*env)->ReleaseByteArrayElements(env, plane, bits, 0);
        (*env)->DeleteLocalRef(env, plane);
    }
    call_void(env, glPanel, "endVideo", "(I)V", channel);
}

/* Writes one plain RGBA OSD picture through the panel's beginDrawing/endDrawing. */
static void deliver_osd(JNIEnv *env, jobject glPanel) {
    jmethodID begin = method(env, glPanel, "beginDrawing", "(II[I)Ljava/nio/ByteBuffer;");
    jintArray strideArray = (*env)->NewIntArray(env, 1);
    jobject buffer = begin ? (*env)->CallObjectMethod(env, glPanel, begin, OSD_WIDTH, OSD_HEIGHT, strideArray) : NULL;
    clear_exception(env);
    if (!buffer)
        return;
    jint stride;
    (*env)->GetIntArrayRegion(env, strideArray, 0, 1, &stride);
    jbyteArray array = (*env)->CallObjectMethod(env, buffer, method(env, buffer, "array", "()[B"));
    clear_exception(env);
    if (array) {
        jbyte *bits = (*env)->GetByteArrayElements(env, array, NULL);
        jsize length = (*env)->GetArrayLength(env, array);
        for (int row = 0; row < OSD_HEIGHT && row * stride + OSD_WIDTH * 4 <= length; row++)
            for (int x = 0; x < OSD_WIDTH; x++) {
                jbyte *pixel = bits + row * stride + x * 4;
                pixel[0] = (jbyte)255; pixel[1] = (jbyte)255; pixel[2] = (jbyte)255; pixel[3] = (jbyte)128;
            }
        (*env)->ReleaseByteArrayElements(env, array, bits, 0);
    }
    call_void(env, glPanel, "endDrawing", "()V");
}

/* One round: frames of the active channels, the OSD, a render request, the listeners, then audio. */
static void deliver_round(JNIEnv *env, Stream *s) {
    pthread_mutex_lock(&g_lock);
    int active = s->active;
    jobject stream = (*env)->NewLocalRef(env, s->self);
    jobject videoArrived = (*env)->NewLocalRef(env, s->listeners[STREAM_VIDEO]);
    jobject audioArrived = (*env)->NewLocalRef(env, s->listeners[STREAM_AUDIO]);
    jobject dispatcher = (*env)->NewLocalRef(env, s->dispatcher);
    Dispatcher *d = get_handle(env, dispatcher);
    int channels = d ? d->channels : 0;
    jobject videoBuffer = d ? (*env)->NewLocalRef(env, d->videoBuffer) : NULL;
    jobject audioBuffer = d ? (*env)->NewLocalRef(env, d->audioBuffer) : NULL;
    jobject glPanel = d ? (*env)->NewLocalRef(env, d->glPanel) : NULL;
    jobject audioRender = d ? (*env)->NewLocalRef(env, d->audioRender) : NULL;
    jobject videoDecoded = d ? (*env)->NewLocalRef(env, d->videoListener) : NULL;
    jobject audioDecoded = d ? (*env)->NewLocalRef(env, d->audioListener) : NULL;
    pthread_mutex_unlock(&g_lock);

    int first = -1;
    for (int ch = 0; ch < channels && ch < 32; ch++) {
        if (!(active & (1u << ch)))
            continue;
        if (first < 0)
            first = ch;
        if (glPanel) {
            jobject planes = (*env)->GetObjectArrayElement(env, videoBuffer, ch);
            deliver_video(env, glPanel, planes, ch);
            (*env)->DeleteLocalRef(env, planes);
        }
    }
    if (first < 0)
        return;
    if (glPanel) {
        deliver_osd(env, glPanel);
        call_void(env, glPanel, "requestRender", "()V");
    }
    call_void(env, videoArrived, "onVideoArrived", "(" SIG_BASE ")V", stream);
    call_void(env, videoDecoded, "onVideoDecode", "(" SIG_DISPATCHER ")V", dispatcher);

    if (audioRender) {
        /* A square wave whose period differs with the channel. */
        jbyte pcm[AUDIO_BYTES];
        for (int i = 0; i < AUDIO_BYTES / 2; i++) {
            short sample = (i / (8 + first)) % 2 ? 4000 : -4000;
            pcm[2 * i] = (jbyte)(sample & 0xff);
            pcm[2 * i + 1] = (jbyte)((sample >> 8) & 0xff);
        }
        (*env)->SetByteArrayRegion(env, audioBuffer, 0, AUDIO_BYTES, pcm);
        call_void(env, audioRender, "writeAudio", "([BI)V", audioBuffer, AUDIO_BYTES);
        call_void(env, audioArrived, "onAudioArrived", "(" SIG_BASE ")V", stream);
        call_void(env, audioDecoded, "onAudioDecode", "(" SIG_DISPATCHER ")V", dispatcher);
    }
}

static void *stream_thread(void *arg) {
    Stream *s = arg;
    JNIEnv *env;
    (*g_vm)->AttachCurrentThread(g_vm, (void **)&env, NULL);
    for (;;) {
        pthread_mutex_lock(&g_lock);
        int playing = s->playing;
        pthread_mutex_unlock(&g_lock);
        if (!playing)
            break;
        (*env)->PushLocalFrame(env, 64);
        deliver_round(env, s);
        (*env)->PopLocalFrame(env, NULL);

        struct timespec until;
        clock_gettime(CLOCK_REALTIME, &until);
        until.tv_nsec += ROUND_MS * 1000000L;
        until.tv_sec += until.tv_nsec / 1000000000L;
        until.tv_nsec %= 1000000000L;
        pthread_mutex_lock(&g_lock);
        while (s->playing && pthread_cond_timedwait(&g_wake, &g_lock, &until) != ETIMEDOUT)
            ;
        pthread_mutex_unlock(&g_lock);
    }
    (*g_vm)->DetachCurrentThread(g_vm);
    return NULL;
}

static void stream_stop(JNIEnv *env, Stream *s) {
    pthread_mutex_lock(&g_lock);
    s->playing = 0;
    int hasThread = s->hasThread;
    s->hasThread = 0;
    pthread_cond_broadcast(&g_wake);
    pthread_mutex_unlock(&g_lock);
    if (hasThread)
        pthread_join(s->thread, NULL);
    pthread_mutex_lock(&g_lock);
    keep(env, &s->self, NULL);
    pthread_mutex_unlock(&g_lock);
}

JNIEXPORT void JNICALL STREAM_FN(nativeInit)(JNIEnv *env, jobject thiz, jint deviceType) {
    new_handle(env, thiz, sizeof(Stream));
}

JNIEXPORT void JNICALL STREAM_FN(nativeRelease)(JNIEnv *env, jobject thiz) {
    Stream *s = get_handle(env, thiz);
    if (!s)
        return;
    stream_stop(env, s);
    take_handle(env, thiz);
    pthread_mutex_lock(&g_lock);
    keep(env, &s->dispatcher, NULL);
    for (int i = 0; i < STREAM_LISTENERS; i++)
        keep(env, &s->listeners[i], NULL);
    pthread_mutex_unlock(&g_lock);
    free(s);
}

JNIEXPORT jboolean JNICALL STREAM_FN(play)(JNIEnv *env, jobject thiz) {
    Stream *s = get_handle(env, thiz);
    if (!s)
        return JNI_FALSE;
    pthread_mutex_lock(&g_lock);
    if (!s->hasThread) {
        keep(env, &s->self, thiz);
        s->playing = 1;
        s->hasThread = pthread_create(&s->thread, NULL, stream_thread, s) == 0;
    }
    jboolean started = s->hasThread;
    pthread_mutex_unlock(&g_lock);
    return started;
}

JNIEXPORT jboolean JNICALL STREAM_FN(pause)(JNIEnv *env, jobject thiz) {
    Stream *s = get_handle(env, thiz);
    if (!s)
        return JNI_FALSE;
    stream_stop(env, s);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL STREAM_FN(dispose)(JNIEnv *env, jobject thiz) {
    return STREAM_FN(pause)(env, thiz);
}

JNIEXPORT void JNICALL STREAM_FN(setDispatcher)(JNIEnv *env, jobject thiz, jobject dispatcher) {
    keep_locked(env, thiz, offsetof(Stream, dispatcher), dispatcher);
}

JNIEXPORT jboolean JNICALL STREAM_FN(setActive)(JNIEnv *env, jobject thiz, jint active) {
    pthread_mutex_lock(&g_lock);
    Stream *s = get_handle(env, thiz);
    if (s)
        s->active = active;
    pthread_mutex_unlock(&g_lock);
    return s ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL STREAM_FN(deleteListener)(JNIEnv *env, jobject thiz) {
    pthread_mutex_lock(&g_lock);
    Stream *s = get_handle(env, thiz);
    for (int i = 0; s && i < STREAM_LISTENERS; i++)
        keep(env, &s->listeners[i], NULL);
    pthread_mutex_unlock(&g_lock);
}

JNIEXPORT void JNICALL STREAM_FN(addErrorOccurredListener)(JNIEnv *env, jobject thiz, jobject l) {
    keep_locked(env, thiz, offsetof(Stream, listeners[STREAM_ERROR]), l);
}

JNIEXPORT void JNICALL STREAM_FN(addBackupProgressChangedListener)(JNIEnv *env, jobject thiz, jobject l) {
    keep_locked(env, thiz, offsetof(Stream, listeners[STREAM_BACKUP]), l);
}

JNIEXPORT void JNICALL STREAM_FN(addCompletedListener)(JNIEnv *env, jobject thiz, jobject l) {
    keep_locked(env, thiz, offsetof(Stream, listeners[STREAM_COMPLETED]), l);
}

JNIEXPORT void JNICALL STREAM_FN(addVideoArrivedEventListener)(JNIEnv *env, jobject thiz, jobject l) {
    keep_locked(env, thiz, offsetof(Stream, listeners[STREAM_VIDEO]), l);
}

JNIEXPORT void JNICALL STREAM_FN(addAudioArrivedEventListener)(JNIEnv *env, jobject thiz, jobject l) {
    keep_locked(env, thiz, offsetof(Stream, listeners[STREAM_AUDIO]), l);
}

/* ---- DateTime: an instant in whole seconds, the device's time taken as UTC ---- */

typedef struct {
    time_t time;
} DateTime;

#define DATETIME_FN(name) Java_bridavex_swiftconnection_Native_PeerSDK_Type_DateTime_##name

static time_t datetime_of(JNIEnv *env, jobject other) {
    DateTime *t = get_handle(env, other);
    return t ? t->time : 0;
}

static void datetime_init(JNIEnv *env, jobject thiz, time_t time) {
    DateTime *t = new_handle(env, thiz, sizeof(DateTime));
    t->time = time;
}

static time_t utc(int year, int month, int day, int hour, int min, int sec) {
    struct tm tm = {0};
    tm.tm_year = year - 1900;
    tm.tm_mon = month - 1;
    tm.tm_mday = day;
    tm.tm_hour = hour;
    tm.tm_min = min;
    tm.tm_sec = sec;
    return timegm(&tm);
}

/* DateTime() */
JNIEXPORT void JNICALL DATETIME_FN(nativeInit__)(JNIEnv *env, jobject thiz) {
    datetime_init(env, thiz, time(NULL));
}

/* DateTime(DateTime other) */
JNIEXPORT void JNICALL DATETIME_FN(nativeInit__Lbridavex_swiftconnection_Native_PeerSDK_Type_DateTime_2)(
        JNIEnv *env, jobject thiz, jobject other) {
    datetime_init(env, thiz, datetime_of(env, other));
}

/* DateTime(year, month, day, peer) */
JNIEXPORT void JNICALL DATETIME_FN(nativeInit__IIILbridavex_swiftconnection_Native_PeerSDK_Peer_Peer_2)(
        JNIEnv *env, jobject thiz, jint year, jint month, jint day, jobject peer) {
    datetime_init(env, thiz, utc(year, month, day, 0, 0, 0));
}

/* DateTime(year, month, day, hour, min, sec, peer) */
JNIEXPORT void JNICALL DATETIME_FN(nativeInit__IIIIIILbridavex_swiftconnection_Native_PeerSDK_Peer_Peer_2)(
        JNIEnv *env, jobject thiz, jint year, jint month, jint day, jint hour, jint min, jint sec, jobject peer) {
    datetime_init(env, thiz, utc(year, month, day, hour, min, sec));
}

/* add(seconds) */
JNIEXPORT void JNICALL DATETIME_FN(nativeInit__Lbridavex_swiftconnection_Native_PeerSDK_Type_DateTime_2I)(
        JNIEnv *env, jobject thiz, jobject other, jint seconds) {
    datetime_init(env, thiz, datetime_of(env, other) + seconds);
}

JNIEXPORT void JNICALL DATETIME_FN(nativeRelease)(JNIEnv *env, jobject thiz) {
    free(take_handle(env, thiz));
}

static struct tm fields(JNIEnv *env, jobject thiz) {
    time_t time = datetime_of(env, thiz);
    struct tm tm;
    gmtime_r(&time, &tm);
    return tm;
}

JNIEXPORT jint JNICALL DATETIME_FN(getYear)(JNIEnv *env, jobject thiz) { return fields(env, thiz).tm_year + 1900; }
JNIEXPORT jint JNICALL DATETIME_FN(getMonth)(JNIEnv *env, jobject thiz) { return fields(env, thiz).tm_mon + 1; }
JNIEXPORT jint JNICALL DATETIME_FN(getDay)(JNIEnv *env, jobject thiz) { return fields(env, thiz).tm_mday; }
JNIEXPORT jint JNICALL DATETIME_FN(getHour)(JNIEnv *env, jobject thiz) { return fields(env, thiz).tm_hour; }
JNIEXPORT jint JNICALL DATETIME_FN(getMinute)(JNIEnv *env, jobject thiz) { return fields(env, thiz).tm_min; }
JNIEXPORT jint JNICALL DATETIME_FN(getSecond)(JNIEnv *env, jobject thiz) { return fields(env, thiz).tm_sec; }

/* ---- NativeGLRender: draws through the Java side's update() once a surface is set ---- */

typedef struct {
    int resumed;
    int hasSurface;
} Render;

#define RENDER_FN(name) Java_bridavex_swiftconnection_NativeGLRender_##name

JNIEXPORT void JNICALL RENDER_FN(nativeInit)(JNIEnv *env, jobject thiz) {
    new_handle(env, thiz, sizeof(Render));
}

JNIEXPORT void JNICALL RENDER_FN(nativeRelease)(JNIEnv *env, jobject thiz) {
    free(take_handle(env, thiz));
}

static void render_set(JNIEnv *env, jobject thiz, size_t offset, int value) {
    pthread_mutex_lock(&g_lock);
    char *r = get_handle(env, thiz);
    if (r)
        *(int *)(r + offset) = value;
    pthread_mutex_unlock(&g_lock);
}

JNIEXPORT void JNICALL RENDER_FN(nativeOnResume)(JNIEnv *env, jobject thiz) {
    render_set(env, thiz, offsetof(Render, resumed), 1);
}

JNIEXPORT void JNICALL RENDER_FN(nativeOnPause)(JNIEnv *env, jobject thiz) {
    render_set(env, thiz, offsetof(Render, resumed), 0);
}

/* With a surface, the real renderer sets up its GL context and reports the viewport; so does this. */
JNIEXPORT void JNICALL RENDER_FN(nativeSetSurface)(JNIEnv *env, jobject thiz, jobject surface,
        jint x, jint y, jint width, jint height) {
    render_set(env, thiz, offsetof(Render, hasSurface), surface != NULL);
    if (surface)
        call_void(env, thiz, "setResolution", "(IIII)V", x, y, width, height);
}

JNIEXPORT void JNICALL RENDER_FN(nativeRequestRender)(JNIEnv *env, jobject thiz) {
    pthread_mutex_lock(&g_lock);
    Render *r = get_handle(env, thiz);
    int draw = r && r->resumed && r->hasSurface;
    pthread_mutex_unlock(&g_lock);
    if (draw)
        call_void(env, thiz, "update", "()V");
}
