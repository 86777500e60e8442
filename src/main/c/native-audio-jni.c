/*
 * native-audio-jni: the metronome engine behind SBService (and the three tap natives of
 * MetronomeBaseFragment). It builds an android.media.AudioTrack through JNI and a native thread
 * writes 16-bit mono PCM into it: the tone samples handed over by nativeSetFloatBuffer are mixed
 * in at each beat and subdivision of the rhythm. Callbacks go back into the SBService instance
 * that created (or booted) the engine.
 *
 * Tone paths: SBService sends accent slot s (0..2) as path s + 1. A beat with accent a (0..2)
 * plays path a + 1; accent 3 is a rest (AccentView's fourth state) and plays nothing. A path whose
 * tone is DVC (id 4) plays the voice file of the beat's number (dvc[beat]); the voice set is kept
 * apart from the paths, so it stays in memory for the count-in once a path gets another tone.
 *
 * Every jclass/jmethodID is looked up in JNI_OnLoad (run from SBService's static block, so with
 * the app's class loader) and kept as global refs: FindClass on the audio thread would see the
 * system class loader. Callbacks are never made while the engine lock is held.
 */
#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include "com_fendebex_pulse_services_SBService.h"
#include "com_fendebex_pulse_ui_metronome_MetronomeBaseFragment.h"

#define STREAM_MUSIC 3
#define CHANNEL_OUT_MONO 4
#define ENCODING_PCM_16BIT 2
#define MODE_STREAM 1

#define PATHS 4          /* 1..3 used */
#define DVC_TONE 4       /* Constants.sbToneIdentifier.DVC */
#define DVC_BEATS 16
#define MAX_BEATS 16
#define CHUNK 256
#define MAX_VOICES 32
#define MAX_EVENTS 256
#define TAPS 4
#define TAP_RESET_MS 2000.0 /* MetronomeBaseFragment.WAITING_TIME */

typedef struct { float *data; int len; double rate; } Sample;
typedef struct { const float *data; int len; double pos, step; int wait, metronome; } Voice;
enum { EV_TICK, EV_COUNT_IN, EV_PREROLL_END, EV_CLOCK, EV_SYNC };
typedef struct { int type, a, b, c, d, e; double ts; } Event;

static JavaVM *g_vm;
static jclass g_trackClass;
static jmethodID g_trackCtor, g_trackMinBuffer, g_trackPlay, g_trackStop, g_trackRelease, g_trackWrite;
static jmethodID g_playCb, g_prerollCb, g_bpmCb, g_tapTimerCb, g_countInCb, g_dvcLoadedCb, g_tickCb,
    g_midiClockCb, g_syncCb;
static jobject g_service, g_track;

static pthread_mutex_t g_lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t g_wake = PTHREAD_COND_INITIALIZER;
static pthread_t g_thread;
static int g_running;
static long long g_budget = -1; /* frames the writer may still write; -1 = paced by the clock */

/* settings */
static int g_rate = 44100, g_bufferFrames = 256, g_systemLatencyMs, g_userLatencyMs;
static float g_bpm = 120;
static int g_numerator = 4, g_accents[MAX_BEATS] = {1}, g_subdivisions[MAX_BEATS];
static int g_mute, g_countInEnabled, g_countInBars = 1, g_countInVoice = 1;
static int g_midiInSync, g_midiOutSync, g_linkEnabled;
static float g_syncIntervalS, g_sbpTapLatencyMs;
static Sample g_path[PATHS], g_dvc[DVC_BEATS];
static int g_pathTone[PATHS];

/* transport (frames are counted from the start of play) */
static int g_playing, g_preroll, g_beat, g_bar, g_onset, g_clock, g_countInLeft, g_midiBeatNumber;
static long long g_frame, g_beatsDone, g_writerFrame, g_nextSync;
static double g_beatStart, g_beatLen, g_pendingPhase = -1, g_playStartMs;
static Voice g_voices[MAX_VOICES];
static Event g_events[MAX_EVENTS];
static int g_eventCount;

/* prelisten */
static int g_plPath, g_plLeft, g_plBeat;
static long long g_plNext;

/* tap tempo */
static double g_taps[TAPS];
static int g_tapCount, g_tapActive;

/* Onsets inside a beat, as fractions of it, per subdivision identifier
 * (RhythmUtilities.getSubdivisionIdentifierForString): 0 rest, 1 quarter, 2 eighths,
 * 3 eighth rest + eighth, 4..7 and 15 triplet figures, 8 sixteenths, 9..14 sixteenth figures. */
static const float kOnsets[16][4] = {
    {0}, {0}, {0, .5f}, {.5f}, {0, 1 / 3.f, 2 / 3.f}, {1 / 3.f, 2 / 3.f}, {0, 2 / 3.f}, {0, 1 / 3.f},
    {0, .25f, .5f, .75f}, {.25f, .75f}, {0, .25f, .5f}, {0, .5f, .75f}, {0, .75f}, {0, .25f},
    {0, .25f, .75f}, {1 / 3.f}};
static const int kOnsetCount[16] = {0, 1, 2, 1, 3, 2, 2, 2, 4, 2, 3, 3, 2, 2, 3, 1};

static double now_ms(void) {
    struct timespec t;
    clock_gettime(CLOCK_MONOTONIC, &t);
    return t.tv_sec * 1000.0 + t.tv_nsec / 1e6;
}

static void push_event(int type, int a, int b, int c, int d, int e, double ts) {
    if (g_eventCount < MAX_EVENTS) g_events[g_eventCount++] = (Event) {type, a, b, c, d, e, ts};
}

static int latency_ms(void) { return g_systemLatencyMs + g_userLatencyMs; }

static const Sample *sample_for(int path, int beat) {
    if (path < 1 || path >= PATHS) return NULL;
    const Sample *s = g_pathTone[path] == DVC_TONE ? &g_dvc[beat % DVC_BEATS] : &g_path[path];
    return s->data ? s : NULL;
}

static void start_voice(const Sample *s, int metronome) {
    if (!s) return;
    for (int i = 0; i < MAX_VOICES; i++) {
        if (!g_voices[i].data) {
            /* a negative total latency means the picture runs late: hold the sound back instead */
            int wait = metronome && latency_ms() < 0 ? -latency_ms() * g_rate / 1000 : 0;
            g_voices[i] = (Voice) {s->data, s->len, 0, s->rate / g_rate, wait, metronome};
            return;
        }
    }
}

static void stop_voices(const float *data, int metronomeOnly) {
    for (int i = 0; i < MAX_VOICES; i++)
        if ((data && g_voices[i].data == data) || (!data && (!metronomeOnly || g_voices[i].metronome)))
            g_voices[i].data = NULL;
}

static int in_count_in(void) { return g_countInLeft > 0; }

static int beat_subdivision(void) {
    int s = in_count_in() ? 1 : g_subdivisions[g_beat];
    return s >= 0 && s < 16 ? s : 1;
}

/* A new beat begins at g_beatStart: tell the service (broadcastTick) and reset the onset cursor. */
static void begin_beat(void) {
    g_onset = 0;
    g_clock = 0;
    int accent = in_count_in() ? 2 : g_accents[g_beat];
    int beatMs = (int) (60000 / g_bpm);
    int delay = latency_ms() > 0 ? latency_ms() : 0;
    push_event(EV_TICK, accent, beatMs / 2, g_bar, g_beat, delay, 0);
}

/* Moves the transport to the pending phase (beats from the bar start) at the current frame. */
static void seek(void) {
    double frac = g_pendingPhase - (long long) g_pendingPhase;
    g_beat = (int) g_pendingPhase % g_numerator;
    g_pendingPhase = -1;
    g_beatStart = g_frame - frac * g_beatLen;
    begin_beat();
    int sub = beat_subdivision();
    while (g_onset < kOnsetCount[sub] && kOnsets[sub][g_onset] < frac) g_onset++;
    while (g_clock < 24 && g_clock < frac * 24) g_clock++;
}

static void start_transport(void) {
    g_frame = 0;
    g_beat = 0;
    g_bar = 0;
    g_beatsDone = 0;
    g_beatStart = 0;
    g_beatLen = g_rate * 60.0 / g_bpm;
    g_nextSync = 0;
    g_playStartMs = now_ms();
    g_countInLeft = g_countInEnabled ? g_countInBars * g_numerator : 0;
    if (g_countInEnabled) push_event(EV_COUNT_IN, 1, 0, 0, 0, 0, 0);
    g_playing = 1;
    if (g_pendingPhase >= 0) seek(); /* a Song Position Pointer received before the start */
    else begin_beat();
}

static void next_beat(void) {
    g_beatStart += g_beatLen;
    g_beatLen = g_rate * 60.0 / g_bpm; /* a new tempo applies from the next beat */
    g_beatsDone++;
    g_midiBeatNumber++;
    int wasCountIn = in_count_in();
    if (wasCountIn) g_countInLeft--;
    if (++g_beat >= g_numerator) {
        g_beat = 0;
        g_bar++;
    }
    if (wasCountIn && !in_count_in()) {
        g_beat = 0;
        g_bar = 0;
        push_event(EV_COUNT_IN, 0, 0, 0, 0, 0, 0);
    }
    begin_beat();
}

/* One frame of the transport: beats, onsets, MIDI clock and device sync requests. */
static void step_transport(void) {
    if (g_pendingPhase >= 0) seek();
    while (g_frame >= g_beatStart + g_beatLen) next_beat();
    if (g_beat >= g_numerator) g_beat = 0;
    int sub = beat_subdivision();
    while (g_onset < kOnsetCount[sub] && g_frame >= g_beatStart + kOnsets[sub][g_onset] * g_beatLen) {
        int accent = in_count_in() ? 2 : g_accents[g_beat];
        if (accent >= 0 && accent <= 2) {
            if (in_count_in() && g_countInVoice && g_dvc[g_beat % DVC_BEATS].data)
                start_voice(&g_dvc[g_beat % DVC_BEATS], 1);
            else /* the beat itself takes its accent's tone, subdivisions the first accent's */
                start_voice(sample_for(kOnsets[sub][g_onset] == 0 ? accent + 1 : 1, g_beat), 1);
        }
        g_onset++;
    }
    double ms = g_playStartMs + g_frame * 1000.0 / g_rate + latency_ms();
    while (g_midiOutSync && g_clock < 24 && g_frame >= g_beatStart + g_clock * g_beatLen / 24) {
        push_event(EV_CLOCK, 0, 0, 0, 0, 0, ms);
        g_clock++;
    }
    if (g_syncIntervalS > 0 && g_frame >= g_nextSync) {
        push_event(EV_SYNC, 0, 0, 0, 0, 0, 0);
        g_nextSync = g_frame + (long long) (g_syncIntervalS * g_rate);
    }
    g_frame++;
}

static void render(int16_t *out, int n) {
    for (int i = 0; i < n; i++) {
        if (g_preroll) { /* no Link peers or clock to wait for: the preroll ends at once */
            g_preroll = 0;
            start_transport();
            push_event(EV_PREROLL_END, 0, 0, 0, 0, 0, 0);
        }
        if (g_playing) step_transport();
        if (g_plLeft > 0 && g_writerFrame >= g_plNext) {
            start_voice(sample_for(g_plPath, g_plBeat++), 0);
            g_plLeft--;
            g_plNext = g_writerFrame + (long long) (g_rate * 60.0 / g_bpm);
        }
        float mix = 0;
        for (int v = 0; v < MAX_VOICES; v++) {
            Voice *voice = &g_voices[v];
            if (!voice->data) continue;
            if (voice->wait > 0) {
                voice->wait--;
                continue;
            }
            int p = (int) voice->pos;
            if (p + 1 >= voice->len) {
                voice->data = NULL;
                continue;
            }
            float x = voice->data[p] + (float) (voice->pos - p) * (voice->data[p + 1] - voice->data[p]);
            if (!(voice->metronome && g_mute)) mix += x;
            voice->pos += voice->step;
        }
        if (mix > 1) mix = 1;
        if (mix < -1) mix = -1;
        out[i] = (int16_t) (mix * 32767);
        g_writerFrame++;
    }
}

static int has_work(void) {
    if (g_playing || g_preroll || g_plLeft > 0) return 1;
    for (int v = 0; v < MAX_VOICES; v++)
        if (g_voices[v].data) return 1;
    return 0;
}

static void check(JNIEnv *env) {
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
    }
}

static void dispatch(JNIEnv *env, jobject service, const Event *e) {
    switch (e->type) {
        case EV_TICK:
            (*env)->CallVoidMethod(env, service, g_tickCb, e->a, e->b, e->c, e->d, e->e);
            break;
        case EV_COUNT_IN:
            (*env)->CallVoidMethod(env, service, g_countInCb, (jboolean) e->a);
            break;
        case EV_PREROLL_END:
            (*env)->CallVoidMethod(env, service, g_prerollCb, JNI_FALSE);
            check(env);
            (*env)->CallVoidMethod(env, service, g_playCb, JNI_TRUE, JNI_TRUE);
            break;
        case EV_CLOCK:
            (*env)->CallVoidMethod(env, service, g_midiClockCb, e->ts);
            break;
        case EV_SYNC:
            (*env)->CallVoidMethod(env, service, g_syncCb);
            break;
    }
    check(env);
}

static void *writer(void *arg) {
    (void) arg;
    JNIEnv *env;
    JavaVMAttachArgs attach = {JNI_VERSION_1_6, "native-audio", NULL};
    (*g_vm)->AttachCurrentThread(g_vm, (void **) &env, &attach);
    jbyteArray array = (*env)->NewByteArray(env, CHUNK * 2);
    static Event events[MAX_EVENTS];
    int16_t pcm[CHUNK];
    double t0 = 0;
    long long paced = 0;
    int idle = 1;
    pthread_mutex_lock(&g_lock);
    for (;;) {
        while (g_running && (!has_work() || g_budget == 0)) {
            idle = 1;
            pthread_cond_wait(&g_wake, &g_lock);
        }
        if (!g_running) break;
        if (idle) {
            t0 = now_ms();
            paced = 0;
            idle = 0;
        }
        int n = g_budget > 0 && g_budget < CHUNK ? (int) g_budget : CHUNK;
        render(pcm, n);
        if (g_budget > 0) g_budget -= n;
        int count = g_eventCount;
        memcpy(events, g_events, sizeof(Event) * count);
        g_eventCount = 0;
        jobject service = g_service ? (*env)->NewLocalRef(env, g_service) : NULL;
        int realtime = g_budget < 0, lead = g_bufferFrames;
        pthread_mutex_unlock(&g_lock);

        for (int i = 0; service && i < count; i++) dispatch(env, service, &events[i]);
        if (service) (*env)->DeleteLocalRef(env, service);
        (*env)->SetByteArrayRegion(env, array, 0, n * 2, (const jbyte *) pcm); /* little-endian */
        (*env)->CallIntMethod(env, g_track, g_trackWrite, array, 0, n * 2);
        check(env);
        if (realtime) { /* stay at most one buffer ahead of the clock, as a blocking write would */
            paced += n;
            double due = t0 + (paced - lead) * 1000.0 / g_rate - now_ms();
            if (due > 0) {
                struct timespec ts = {(time_t) (due / 1000), (long) ((due - (long) (due / 1000) * 1000) * 1e6)};
                nanosleep(&ts, NULL);
            }
        }
        pthread_mutex_lock(&g_lock);
    }
    pthread_mutex_unlock(&g_lock);
    (*env)->DeleteLocalRef(env, array);
    (*g_vm)->DetachCurrentThread(g_vm);
    return NULL;
}

static jmethodID method(JNIEnv *env, jclass c, const char *name, const char *sig) {
    return (*env)->GetMethodID(env, c, name, sig);
}

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    (void) reserved;
    JNIEnv *env;
    g_vm = vm;
    if ((*vm)->GetEnv(vm, (void **) &env, JNI_VERSION_1_6) != JNI_OK) return JNI_ERR;
    for (int i = 0; i < MAX_BEATS; i++) g_subdivisions[i] = 1;
    jclass track = (*env)->FindClass(env, "android/media/AudioTrack");
    jclass service = (*env)->FindClass(env, "com/fendebex/pulse/services/SBService");
    if (!track || !service) return JNI_ERR;
    g_trackClass = (*env)->NewGlobalRef(env, track);
    g_trackCtor = method(env, track, "<init>", "(IIIIII)V");
    g_trackMinBuffer = (*env)->GetStaticMethodID(env, track, "getMinBufferSize", "(III)I");
    g_trackPlay = method(env, track, "play", "()V");
    g_trackStop = method(env, track, "stop", "()V");
    g_trackRelease = method(env, track, "release", "()V");
    g_trackWrite = method(env, track, "write", "([BII)I"); /* byte[]: what ShadowAudioTrack records */
    g_playCb = method(env, service, "playCallback", "(ZZ)V");
    g_prerollCb = method(env, service, "prerollCallback", "(Z)V");
    g_bpmCb = method(env, service, "bpmCallback", "(FZ)V");
    g_tapTimerCb = method(env, service, "tapTimerCallback", "(F)V");
    g_countInCb = method(env, service, "countInSBPCallback", "(Z)V");
    g_dvcLoadedCb = method(env, service, "dvcFinishedLoadingCallback", "()V");
    g_tickCb = method(env, service, "broadcastTick", "(IIIII)V");
    g_midiClockCb = method(env, service, "triggerMidiClockMessage", "(D)V");
    g_syncCb = method(env, service, "sendTimeStampRequestToAll", "()V");
    return (*env)->ExceptionCheck(env) ? JNI_ERR : JNI_VERSION_1_6;
}

static void set_service(JNIEnv *env, jobject thiz) {
    pthread_mutex_lock(&g_lock);
    if (!g_service || !(*env)->IsSameObject(env, g_service, thiz)) {
        if (g_service) (*env)->DeleteGlobalRef(env, g_service);
        g_service = (*env)->NewGlobalRef(env, thiz);
    }
    pthread_mutex_unlock(&g_lock);
}

JNIEXPORT void JNICALL Java_com_fendebex_pulse_services_SBService_nativeShutdown(JNIEnv *env, jclass clazz) {
    (void) clazz;
    pthread_mutex_lock(&g_lock);
    int running = g_running;
    g_running = 0;
    g_playing = g_preroll = g_plLeft = 0;
    stop_voices(NULL, 0);
    pthread_cond_broadcast(&g_wake);
    pthread_mutex_unlock(&g_lock);
    if (!running) return;
    pthread_join(g_thread, NULL); /* the thread detaches itself from the VM */
    (*env)->CallVoidMethod(env, g_track, g_trackStop);
    (*env)->CallVoidMethod(env, g_track, g_trackRelease);
    (*env)->DeleteGlobalRef(env, g_track);
    g_track = NULL;
}

/* Exclusive cores and the ultrasound latency test are not used: the writer is one plain thread. */
JNIEXPORT jobject JNICALL Java_com_fendebex_pulse_services_SBService_nativeCreateEngine(
    JNIEnv *env, jobject thiz, jint version, jint samplingRate, jint bufferSizeInFrames, jint latencyAdjustment,
    jint uiLatencyAdjustment, jboolean isUltrasoundLatencyTestRunning, jintArray cores) {
    (void) version, (void) isUltrasoundLatencyTestRunning, (void) cores;
    Java_com_fendebex_pulse_services_SBService_nativeShutdown(env, NULL);
    set_service(env, thiz);
    jint minBytes = (*env)->CallStaticIntMethod(env, g_trackClass, g_trackMinBuffer, samplingRate, CHANNEL_OUT_MONO,
                                                ENCODING_PCM_16BIT);
    jint bytes = bufferSizeInFrames * 2 > minBytes ? bufferSizeInFrames * 2 : minBytes;
    jobject track = (*env)->NewObject(env, g_trackClass, g_trackCtor, STREAM_MUSIC, samplingRate, CHANNEL_OUT_MONO,
                                      ENCODING_PCM_16BIT, bytes, MODE_STREAM);
    if (!track) return NULL; /* the exception goes on to Java */
    (*env)->CallVoidMethod(env, track, g_trackPlay);
    if ((*env)->ExceptionCheck(env)) return NULL;
    pthread_mutex_lock(&g_lock);
    g_track = (*env)->NewGlobalRef(env, track);
    g_rate = samplingRate;
    g_bufferFrames = bufferSizeInFrames;
    g_systemLatencyMs = latencyAdjustment;
    g_userLatencyMs = uiLatencyAdjustment;
    g_eventCount = 0;
    g_running = 1;
    pthread_create(&g_thread, NULL, writer, NULL);
    pthread_mutex_unlock(&g_lock);
    return track;
}

JNIEXPORT jboolean JNICALL Java_com_fendebex_pulse_services_SBService_nativeBootMetronomeCallback(JNIEnv *env,
                                                                                                 jobject thiz) {
    set_service(env, thiz);
    return g_running ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jint JNICALL Java_com_fendebex_pulse_services_SBService_nativePlay(JNIEnv *env, jclass clazz,
                                                                            jboolean play) {
    (void) env, (void) clazz;
    pthread_mutex_lock(&g_lock);
    if (!play) {
        g_playing = g_preroll = 0;
        stop_voices(NULL, 1);
    } else if (!g_playing) {
        g_preroll = 0;
        start_transport();
    }
    pthread_cond_broadcast(&g_wake);
    int playing = g_playing;
    pthread_mutex_unlock(&g_lock);
    return playing;
}

JNIEXPORT void JNICALL Java_com_fendebex_pulse_services_SBService_nativePreroll(JNIEnv *env, jclass clazz) {
    (void) env, (void) clazz;
    pthread_mutex_lock(&g_lock);
    if (!g_playing) g_preroll = 1;
    pthread_cond_broadcast(&g_wake);
    pthread_mutex_unlock(&g_lock);
}

JNIEXPORT void JNICALL Java_com_fendebex_pulse_services_SBService_nativeSetFloatBuffer(
    JNIEnv *env, jclass clazz, jfloatArray floatBuffer, jfloat samplingRate, jint bufferIdentifier, jint tone,
    jint channels, jint beat) {
    (void) clazz;
    if (bufferIdentifier < 1 || bufferIdentifier >= PATHS || beat < 0 || beat >= DVC_BEATS) return;
    Sample sample = {NULL, 0, samplingRate};
    if (floatBuffer && channels > 0) { /* mixed down to mono */
        jsize n = (*env)->GetArrayLength(env, floatBuffer);
        float *in = (*env)->GetFloatArrayElements(env, floatBuffer, NULL);
        sample.len = n / channels;
        sample.data = malloc(sizeof(float) * (sample.len + 1));
        for (int i = 0; i < sample.len; i++) {
            float x = 0;
            for (int c = 0; c < channels; c++) x += in[i * channels + c];
            sample.data[i] = x / channels;
        }
        (*env)->ReleaseFloatArrayElements(env, floatBuffer, in, JNI_ABORT);
    }
    pthread_mutex_lock(&g_lock);
    int dvcWasLoaded = 1;
    for (int i = 0; i < DVC_BEATS; i++) dvcWasLoaded &= g_dvc[i].data != NULL;
    Sample *slot = tone == DVC_TONE ? &g_dvc[beat] : &g_path[bufferIdentifier];
    g_pathTone[bufferIdentifier] = tone;
    if (sample.data || tone != DVC_TONE) { /* a null DVC buffer keeps the voice already in memory */
        stop_voices(slot->data, 0);
        free(slot->data);
        *slot = sample;
    }
    int dvcLoaded = 1;
    for (int i = 0; i < DVC_BEATS; i++) dvcLoaded &= g_dvc[i].data != NULL;
    jobject service = g_service ? (*env)->NewLocalRef(env, g_service) : NULL;
    pthread_mutex_unlock(&g_lock);
    if (service && dvcLoaded && !dvcWasLoaded) {
        (*env)->CallVoidMethod(env, service, g_dvcLoadedCb);
    }
    if (service) (*env)->DeleteLocalRef(env, service);
}

JNIEXPORT void JNICALL Java_com_fendebex_pulse_services_SBService_nativeInitSBTickAudioStructureForDVCOnAppStart(
    JNIEnv *env, jclass clazz, jint audioPathIndex, jint index) {
    (void) env, (void) clazz;
    pthread_mutex_lock(&g_lock);
    if (audioPathIndex >= 1 && audioPathIndex < PATHS) g_pathTone[audioPathIndex] = index;
    pthread_mutex_unlock(&g_lock);
}

JNIEXPORT jboolean JNICALL Java_com_fendebex_pulse_services_SBService_nativeIsDVCLoadedInMemory(JNIEnv *env,
                                                                                               jclass clazz) {
    (void) env, (void) clazz;
    pthread_mutex_lock(&g_lock);
    int loaded = 1;
    for (int i = 0; i < DVC_BEATS; i++) loaded &= g_dvc[i].data != NULL;
    pthread_mutex_unlock(&g_lock);
    return loaded ? JNI_TRUE : JNI_FALSE;
}

/* Plays the path's tone once; with play, counts one bar through the path's beat sounds (the DVC
 * voices) at the current tempo. */
JNIEXPORT void JNICALL Java_com_fendebex_pulse_services_SBService_nativePrelisten(JNIEnv *env, jobject thiz,
                                                                                 jint accentPath, jboolean play) {
    (void) env, (void) thiz;
    pthread_mutex_lock(&g_lock);
    g_plPath = accentPath;
    g_plBeat = 0;
    g_plLeft = play ? g_numerator : 1;
    g_plNext = g_writerFrame;
    pthread_cond_broadcast(&g_wake);
    pthread_mutex_unlock(&g_lock);
}

#define SETTER(name, type, statement)                                                                   \
    JNIEXPORT void JNICALL Java_com_fendebex_pulse_services_SBService_##name(JNIEnv *env, jclass clazz, \
                                                                             type value) {             \
        (void) env, (void) clazz;                                                                       \
        pthread_mutex_lock(&g_lock);                                                                    \
        statement;                                                                                      \
        pthread_mutex_unlock(&g_lock);                                                                  \
    }

SETTER(nativeAdjustUserSelectedLatency, jint, g_userLatencyMs = value)
SETTER(nativeSetBPM, jfloat, if (value > 0) g_bpm = value)
SETTER(nativeSetNumerator, jint, if (value >= 1 && value <= MAX_BEATS) g_numerator = value)
SETTER(nativeSetSubdivision, jint, for (int i = 0; i < MAX_BEATS; i++) g_subdivisions[i] = value)
SETTER(nativeSetCountInEnabled, jboolean, g_countInEnabled = value)
SETTER(nativeSetCountInBars, jint, g_countInBars = value > 0 ? value : 1)
SETTER(nativeSetCountInVoiceEnabled, jboolean, g_countInVoice = value)
SETTER(nativeSetMute, jboolean, g_mute = value)
SETTER(nativeSetSBPTapLatency, jfloat, g_sbpTapLatencyMs = value)
SETTER(nativeSetSBPSyncInterval, jfloat, g_syncIntervalS = value)
SETTER(nativeSetMidiClockInputSyncEnabled, jboolean, g_midiInSync = value)
SETTER(nativeSetMidiClockOutputSyncEnabled, jboolean, g_midiOutSync = value)
SETTER(nativeSetMetronomePhaseFromSPP, jfloat, g_pendingPhase = value >= 0 ? value : 0)

JNIEXPORT void JNICALL Java_com_fendebex_pulse_services_SBService_nativeSetRhythm(JNIEnv *env, jclass clazz,
                                                                                 jint numerator, jintArray accents,
                                                                                 jintArray subdivisions) {
    (void) clazz;
    pthread_mutex_lock(&g_lock);
    if (numerator >= 1 && numerator <= MAX_BEATS) g_numerator = numerator;
    jsize n = (*env)->GetArrayLength(env, accents);
    (*env)->GetIntArrayRegion(env, accents, 0, n < MAX_BEATS ? n : MAX_BEATS, g_accents);
    n = (*env)->GetArrayLength(env, subdivisions);
    (*env)->GetIntArrayRegion(env, subdivisions, 0, n < MAX_BEATS ? n : MAX_BEATS, g_subdivisions);
    pthread_mutex_unlock(&g_lock);
}

JNIEXPORT void JNICALL Java_com_fendebex_pulse_services_SBService_nativeSetAccent(JNIEnv *env, jclass clazz,
                                                                                 jint beat, jint accent) {
    (void) env, (void) clazz;
    pthread_mutex_lock(&g_lock);
    if (beat >= 0 && beat < MAX_BEATS) g_accents[beat] = accent;
    pthread_mutex_unlock(&g_lock);
}

JNIEXPORT jfloat JNICALL Java_com_fendebex_pulse_services_SBService_nativeGetTimestamp(JNIEnv *env, jclass clazz) {
    (void) env, (void) clazz;
    pthread_mutex_lock(&g_lock); /* beats played since the start, with the fraction of the current one */
    float beats = g_playing ? (float) (g_beatsDone + (g_frame - g_beatStart) / g_beatLen) : 0;
    pthread_mutex_unlock(&g_lock);
    return beats;
}

JNIEXPORT jdouble JNICALL Java_com_fendebex_pulse_services_SBService_nativeGetMetronomePhase(JNIEnv *env,
                                                                                            jclass clazz) {
    (void) env, (void) clazz;
    pthread_mutex_lock(&g_lock); /* position in the bar, in beats */
    double phase = g_playing ? g_beat + (g_frame - g_beatStart) / g_beatLen : 0;
    pthread_mutex_unlock(&g_lock);
    return phase;
}

JNIEXPORT jboolean JNICALL Java_com_fendebex_pulse_services_SBService_nativeIsMetronomePhaseAdjusting(JNIEnv *env,
                                                                                                     jclass clazz) {
    (void) env, (void) clazz;
    return g_pendingPhase >= 0 ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_fendebex_pulse_services_SBService_nativeResetMidiClockStreamBeatNumber(JNIEnv *env,
                                                                                                      jclass clazz) {
    (void) env, (void) clazz;
    pthread_mutex_lock(&g_lock);
    g_midiBeatNumber = 0;
    pthread_mutex_unlock(&g_lock);
}

JNIEXPORT void JNICALL Java_com_fendebex_pulse_services_SBService_nativeClearMidiSyncQueues(JNIEnv *env,
                                                                                           jclass clazz) {
    (void) env, (void) clazz;
    pthread_mutex_lock(&g_lock);
    g_pendingPhase = -1;
    int kept = 0;
    for (int i = 0; i < g_eventCount; i++)
        if (g_events[i].type != EV_CLOCK) g_events[kept++] = g_events[i];
    g_eventCount = kept;
    pthread_mutex_unlock(&g_lock);
}

/* Ableton Link: there are no Link peers on the machines this runs on, so the engine only keeps
 * the enabled state and always reports 0 peers; it never joins a session. */
SETTER(nativeEnableAbletonLink, jboolean, g_linkEnabled = value)

JNIEXPORT jint JNICALL Java_com_fendebex_pulse_services_SBService_nativeNumPeersConnectedToLinkSession(JNIEnv *env,
                                                                                                      jclass clazz) {
    (void) env, (void) clazz;
    return 0;
}

/* Tap tempo: the tempo is the mean interval of the last taps; a pause longer than
 * TAP_RESET_MS starts a new series. A tap from a Pulse (source 0) is moved back by its latency. */
static void tap(JNIEnv *env, double timeMs, int source) {
    pthread_mutex_lock(&g_lock);
    double t = timeMs - (source == 0 ? g_sbpTapLatencyMs : 0);
    if (g_tapCount > 0 && (t <= g_taps[g_tapCount - 1] || t - g_taps[g_tapCount - 1] > TAP_RESET_MS)) g_tapCount = 0;
    if (g_tapCount == TAPS) memmove(g_taps, g_taps + 1, sizeof(double) * --g_tapCount);
    g_taps[g_tapCount++] = t;
    g_tapActive = 1;
    float period = 0, bpm = 0;
    if (g_tapCount >= 2) {
        period = (float) ((t - g_taps[0]) / (g_tapCount - 1));
        bpm = (int) (600000 / period + 0.5f) / 10.0f;
        if (bpm < 20) bpm = 20;
        if (bpm > 400) bpm = 400;
        g_bpm = bpm;
    }
    jobject service = g_service ? (*env)->NewLocalRef(env, g_service) : NULL;
    pthread_mutex_unlock(&g_lock);
    if (service && bpm > 0) {
        (*env)->CallVoidMethod(env, service, g_bpmCb, bpm, JNI_TRUE);
        if (!(*env)->ExceptionCheck(env)) (*env)->CallVoidMethod(env, service, g_tapTimerCb, period);
    }
    if (service) (*env)->DeleteLocalRef(env, service);
}

JNIEXPORT void JNICALL Java_com_fendebex_pulse_services_SBService_nativeTap(JNIEnv *env, jclass clazz, jdouble timeMs,
                                                                           jint periodToSkip) {
    (void) clazz;
    tap(env, timeMs, periodToSkip);
}

JNIEXPORT void JNICALL Java_com_fendebex_pulse_ui_metronome_MetronomeBaseFragment_nativeTap(JNIEnv *env, jclass clazz,
                                                                                           jdouble inputTime,
                                                                                           jint callSource) {
    (void) clazz;
    tap(env, inputTime, callSource);
}

JNIEXPORT void JNICALL Java_com_fendebex_pulse_ui_metronome_MetronomeBaseFragment_nativeUpdateTapTimerState(
    JNIEnv *env, jclass clazz, jboolean isTapping) {
    (void) env, (void) clazz;
    pthread_mutex_lock(&g_lock);
    g_tapActive = isTapping;
    if (!isTapping) g_tapCount = 0;
    pthread_mutex_unlock(&g_lock);
}

JNIEXPORT jboolean JNICALL Java_com_fendebex_pulse_services_SBService_nativeIsTapTimerActive(JNIEnv *env,
                                                                                            jclass clazz) {
    (void) env, (void) clazz;
    return g_tapActive ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_fendebex_pulse_ui_metronome_MetronomeBaseFragment_nativeGetMetronomeState(
    JNIEnv *env, jclass clazz) {
    (void) env, (void) clazz;
    return g_playing ? JNI_TRUE : JNI_FALSE;
}

/* Test hook (declared by the tests' EngineTestHook class): a budget >= 0 lets the writer run
 * without the clock and stop after that many frames; -1 goes back to real-time pacing. */
JNIEXPORT void JNICALL Java_com_fendebex_pulse_services_EngineTestHook_nativeSetFrameBudget(JNIEnv *env, jclass clazz,
                                                                                           jlong frames);
JNIEXPORT void JNICALL Java_com_fendebex_pulse_services_EngineTestHook_nativeSetFrameBudget(JNIEnv *env, jclass clazz,
                                                                                           jlong frames) {
    (void) env, (void) clazz;
    pthread_mutex_lock(&g_lock);
    g_budget = frames;
    pthread_cond_broadcast(&g_wake);
    pthread_mutex_unlock(&g_lock);
}
