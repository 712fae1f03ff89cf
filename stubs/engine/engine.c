/*
 * Stand-in for the app's native DJ engine (libSuperpoweredExample.so), which was built on a
 * closed audio SDK that can't be had. It implements only the natives that
 * com.lordavia.audiofitplus.engine.Engine calls, with plain behaviour and no audio device:
 * - a player holds 16-bit PCM WAV data (wav.c): the decks' players come from addToMain (the ids
 *   Java gives, -1 for deck A and -2 for deck B), the pads' from addToPool (new positive ids);
 * - a player's position (ms) follows the monotonic clock times its tempo while it plays, wraps in
 *   a loop, follows the jog ticks while the disc is touched, and stops with EOF at the end;
 * - the mix of what plays (volume, crossfader, three EQ bands) is rendered only into a recording,
 *   in blocks of about 10 ms by the clock; FX settings are only kept;
 * - events come from the engine's own thread, attached to the JVM, through Engine's private
 *   onPlayerEventCallback and onPlayerDataEventCallback; Engine posts them to the main looper;
 * - with ENGINE_TRACE=1 in the environment each call prints a line to stderr.
 */
#include <jni.h>
#include <math.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include "wav.h"

#define JNI(ret, name) JNIEXPORT ret JNICALL Java_com_lordavia_audiofitplus_engine_Engine_##name

#define DECK_A (-1)              /* Engine.MainPlayerAID */
#define DECK_B (-2)              /* Engine.MainPlayerBID */
#define UN_OPEN_FILE (-1001)     /* Engine.ERRORCODE_UN_OPEN_FILE */
#define EV_LOAD_SUCCESS 0        /* codes of Engine.postCallbackToMain */
#define EV_LOAD_ERROR 1
#define EV_EOF 4
#define EV_ANALYZED 101
#define MS_PER_JOG_TICK 10.0     /* MainActivity sends disc degrees as ticks; a degree is 10 ms */
#define BLOCK_MS 10
#define LOW_HZ 300.0             /* EQ: low below, high above HIGH_HZ, mid between */
#define HIGH_HZ 4000.0

typedef struct player {
    jlong id;
    unsigned serial;             /* tells the player a load job was for from a newer one */
    sample_t s;                  /* s.frames == 0 until loaded */
    double bpm, tempo, vol;
    float eq[3];                 /* low, mid, high gains */
    float lp[2][2];              /* per channel, the low-pass states at LOW_HZ and HIGH_HZ */
    int playing, jogging, loop_on, loop_all;
    double pos;                  /* ms at the time anchor */
    long long anchor;            /* ns, monotonic */
    double rpos;                 /* ms where the next rendered block starts */
    double loop_start, loop_len, jog_base;
    int fx_type, fx_x, fx_y, fx_on;
    struct player *next;
} player_t;

/* A load job for the engine thread, or an event for it to deliver. */
typedef struct msg {
    int load;
    jlong id;
    unsigned serial;
    char *path;
    int code;
    analysis_t an;               /* for EV_ANALYZED */
    struct msg *next;
} msg_t;

static struct {
    pthread_mutex_t lock;
    pthread_cond_t wake;
    int trace, rate, running, stop;
    JavaVM *vm;
    jobject obj;                 /* global reference to the Engine */
    jmethodID on_event, on_data;
    pthread_t thread;
    player_t *players;
    jlong next_pool_id;
    unsigned serial;
    int crossfader;              /* 0: deck A only, 100: deck B only */
    msg_t *queue, *queue_tail;
    FILE *rec;
    long long rec_start;
    long rec_frames;
    float *mix;
    long mix_cap;
} E = { .lock = PTHREAD_MUTEX_INITIALIZER, .wake = PTHREAD_COND_INITIALIZER };

static long long now_ns(void)
{
    struct timespec t;
    clock_gettime(CLOCK_MONOTONIC, &t);
    return t.tv_sec * 1000000000LL + t.tv_nsec;
}

static void trace(const char *fmt, ...)
{
    if (!E.trace)
        return;
    va_list ap;
    va_start(ap, fmt);
    fputs("engine: ", stderr);
    vfprintf(stderr, fmt, ap);
    fputc('\n', stderr);
    va_end(ap);
}

static double clamp(double v, double lo, double hi) { return v < lo ? lo : v > hi ? hi : v; }
static double duration_ms(const player_t *p) { return p->s.frames * 1000.0 / (p->s.rate ? p->s.rate : 1); }

static player_t *find(jlong id)
{
    player_t *p = E.players;
    while (p && p->id != id)
        p = p->next;
    return p;
}

static void push(msg_t *m)
{
    if (E.queue_tail)
        E.queue_tail->next = m;
    else
        E.queue = m;
    E.queue_tail = m;
    pthread_cond_signal(&E.wake);
}

static void push_event(jlong id, int code, const analysis_t *an)
{
    msg_t *m = calloc(1, sizeof *m);
    m->id = id;
    m->code = code;
    if (an)
        m->an = *an;
    push(m);
}

static void free_msg(msg_t *m)
{
    free(m->path);
    free(m->an.levels);
    free(m->an.peaks);
    free(m);
}

/* Brings p->pos up to the clock: a playing player that is not jogged moves by the elapsed time
 * times its tempo, wraps in its loop or (setLoop) the whole sample, and stops at the end with EOF. */
static void advance(player_t *p, long long now)
{
    double dur = duration_ms(p);
    if (p->playing && !p->jogging && dur > 0) {
        double pos = p->pos + (now - p->anchor) / 1e6 * p->tempo;
        double end = p->loop_start + p->loop_len < dur ? p->loop_start + p->loop_len : dur;
        if (p->loop_on && end > p->loop_start && p->pos < end && pos >= end) {
            pos = p->loop_start + fmod(pos - p->loop_start, end - p->loop_start);
        } else if (pos >= dur && p->loop_all) {
            pos = fmod(pos, dur);
        } else if (pos >= dur) {
            pos = 0;
            p->playing = 0;
            push_event(p->id, EV_EOF, NULL);
        }
        p->pos = pos;
    }
    p->anchor = now;
}

/* Locks the engine and returns the player, brought up to the clock (or NULL); unlock() after. */
static player_t *lock_player(jlong id)
{
    pthread_mutex_lock(&E.lock);
    player_t *p = find(id);
    if (p)
        advance(p, now_ns());
    return p;
}

static void unlock(void) { pthread_mutex_unlock(&E.lock); }

static void remove_player(jlong id)
{
    player_t **pp = &E.players;
    while (*pp && (*pp)->id != id)
        pp = &(*pp)->next;
    if (*pp) {
        player_t *p = *pp;
        *pp = p->next;
        free(p->s.pcm);
        free(p);
    }
}

static player_t *new_player(jlong id)
{
    remove_player(id);           /* a new load replaces the player of that id */
    player_t *p = calloc(1, sizeof *p);
    p->id = id;
    p->serial = ++E.serial;
    p->tempo = p->vol = 1;
    p->eq[0] = p->eq[1] = p->eq[2] = 1;
    p->anchor = now_ns();
    p->next = E.players;
    E.players = p;
    return p;
}

/* --- rendering into the recording --- */

static double sample_at(const sample_t *s, double ms, int c)
{
    double f = ms * s->rate / 1000;
    long i = (long)f;
    if (f < 0 || i >= s->frames)
        return 0;
    int ch = s->channels == 2 ? c : 0;
    double a = s->pcm[i * s->channels + ch];
    double b = i + 1 < s->frames ? s->pcm[(i + 1) * s->channels + ch] : a;
    return a + (b - a) * (f - i);
}

static double xfade(const player_t *p)
{
    if (p->id == DECK_A)
        return E.crossfader <= 50 ? 1 : (100 - E.crossfader) / 50.0;
    if (p->id == DECK_B)
        return E.crossfader >= 50 ? 1 : E.crossfader / 50.0;
    return 1;
}

/* Adds n frames of p from position from (ms) to the stereo mix: played at its tempo with the
 * wrapping of advance(), or jogged evenly from from to to (a scratch). */
static void render(player_t *p, double from, double to, int jogged, long n)
{
    double dur = duration_ms(p), step = jogged ? (to - from) / n : 1000.0 / E.rate * p->tempo;
    double end = p->loop_start + p->loop_len < dur ? p->loop_start + p->loop_len : dur;
    double a_lo = 1 - exp(-2 * M_PI * LOW_HZ / E.rate), a_hi = 1 - exp(-2 * M_PI * HIGH_HZ / E.rate);
    double gain = p->vol * xfade(p), pos = from;
    if (step == 0)
        return;
    for (long i = 0; i < n; i++, pos += step) {
        if (!jogged) {
            if (p->loop_on && end > p->loop_start && pos >= end && pos - step < end)
                pos -= end - p->loop_start;
            else if (pos >= dur && p->loop_all)
                pos -= dur;
            else if (pos >= dur)
                break;
        }
        for (int c = 0; c < 2; c++) {
            float x = sample_at(&p->s, pos, c), *lp = p->lp[c];
            lp[0] += a_lo * (x - lp[0]);
            lp[1] += a_hi * (x - lp[1]);
            E.mix[2 * i + c] += gain * (p->eq[0] * lp[0] + p->eq[1] * (lp[1] - lp[0]) + p->eq[2] * (x - lp[1]));
        }
    }
}

static void put16(unsigned char *b, unsigned v) { b[0] = v & 0xff; b[1] = v >> 8 & 0xff; }
static void put32(unsigned char *b, unsigned long v) { put16(b, v & 0xffff); put16(b + 2, v >> 16); }

static void write_header(FILE *f, long frames)
{
    unsigned char h[44];
    memcpy(h, "RIFF", 4);
    put32(h + 4, 36 + frames * 4);
    memcpy(h + 8, "WAVEfmt ", 8);
    put32(h + 16, 16);
    put16(h + 20, 1);            /* PCM */
    put16(h + 22, 2);            /* stereo */
    put32(h + 24, E.rate);
    put32(h + 28, E.rate * 4);
    put16(h + 32, 4);
    put16(h + 34, 16);
    memcpy(h + 36, "data", 4);
    put32(h + 40, frames * 4);
    fseek(f, 0, SEEK_SET);
    fwrite(h, 1, sizeof h, f);
    fseek(f, 0, SEEK_END);
}

/* Brings every player up to the clock and, while recording, renders the time since the last
 * block into the file. Runs every BLOCK_MS on the engine thread, and on stopRecord. */
static void tick(long long now)
{
    long n = 0;
    if (E.rec) {
        n = (long)((now - E.rec_start) * 1e-9 * E.rate) - E.rec_frames;
        if (n > E.mix_cap) {
            E.mix = realloc(E.mix, n * 2 * sizeof *E.mix);
            E.mix_cap = n;
        }
        if (n > 0)
            memset(E.mix, 0, n * 2 * sizeof *E.mix);
    }
    for (player_t *p = E.players; p; p = p->next) {
        int played = p->playing && !p->jogging, jogged = p->jogging;
        double from = p->rpos;
        advance(p, now);
        if (n > 0 && p->s.frames && (played || jogged))
            render(p, from, p->pos, jogged, n);
        p->rpos = p->pos;
    }
    for (long i = 0; i < 2 * n; i++) {
        unsigned char b[2];
        put16(b, (unsigned)(int)clamp(lrint(E.mix[i]), -32768, 32767) & 0xffff);
        fwrite(b, 1, 2, E.rec);
    }
    if (n > 0)
        E.rec_frames += n;
}

static void finish_record(void)
{
    tick(now_ns());
    write_header(E.rec, E.rec_frames);
    fclose(E.rec);
    E.rec = NULL;
}

/* --- the engine thread: the clock, loads and events --- */

static void deliver(JNIEnv *env, jlong id, int code, const analysis_t *an)
{
    if (!E.on_event || !E.on_data)
        return;
    if (an) {
        jcharArray levels = (*env)->NewCharArray(env, an->count);
        jcharArray peaks = (*env)->NewCharArray(env, an->count);
        (*env)->SetCharArrayRegion(env, levels, 0, an->count, an->levels);
        (*env)->SetCharArrayRegion(env, peaks, 0, an->count, an->peaks);
        (*env)->CallVoidMethod(env, E.obj, E.on_data, id, code, (jfloat)an->first_beat_ms, levels, peaks);
        (*env)->DeleteLocalRef(env, levels);
        (*env)->DeleteLocalRef(env, peaks);
    } else {
        (*env)->CallVoidMethod(env, E.obj, E.on_event, id, code);
    }
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
    }
}

/* Decodes and analyses a track for addToMain, then reports LoadSuccess and the analysis, or
 * LoadError; nothing when the player was released or reloaded meanwhile. */
static void run_load(JNIEnv *env, msg_t *m)
{
    sample_t s;
    analysis_t an = { 0 };
    int rc = wav_read(m->path, 0, 0, &s);
    if (rc == WAV_OK)
        analyze(&s, &an);
    pthread_mutex_lock(&E.lock);
    player_t *p = find(m->id);
    int current = p && p->serial == m->serial;
    if (current && rc == WAV_OK) {
        p->s = s;
        s.pcm = NULL;
        p->bpm = an.bpm;
        p->pos = p->rpos = 0;
        p->anchor = now_ns();
    }
    unlock();
    free(s.pcm);
    trace("load %s: %s, %.2f BPM, first beat %.0f ms", m->path, rc == WAV_OK ? "ok" : "error",
          an.bpm, an.first_beat_ms);
    if (current) {
        deliver(env, m->id, rc == WAV_OK ? EV_LOAD_SUCCESS : EV_LOAD_ERROR, NULL);
        if (rc == WAV_OK)
            deliver(env, m->id, EV_ANALYZED, &an);
    }
    free(an.levels);
    free(an.peaks);
}

static void *engine_main(void *arg)
{
    JNIEnv *env;
    JavaVMAttachArgs args = { JNI_VERSION_1_6, "engine", NULL };
    (*E.vm)->AttachCurrentThread(E.vm, (void **)&env, &args);
    pthread_mutex_lock(&E.lock);
    while (!E.stop) {
        tick(now_ns());
        msg_t *m = E.queue;
        E.queue = E.queue_tail = NULL;
        unlock();
        while (m) {
            msg_t *next = m->next;
            if (m->load)
                run_load(env, m);
            else
                deliver(env, m->id, m->code, m->code == EV_ANALYZED ? &m->an : NULL);
            free_msg(m);
            m = next;
        }
        pthread_mutex_lock(&E.lock);
        if (!E.stop && !E.queue) {
            struct timespec t;
            clock_gettime(CLOCK_REALTIME, &t);
            t.tv_nsec += BLOCK_MS * 1000000L;
            if (t.tv_nsec >= 1000000000L) {
                t.tv_sec++;
                t.tv_nsec -= 1000000000L;
            }
            pthread_cond_timedwait(&E.wake, &E.lock, &t);
        }
    }
    unlock();
    (*E.vm)->DetachCurrentThread(E.vm);
    return arg;
}

/* Stops the thread and frees everything; a recording is finished. */
static void shutdown_engine(JNIEnv *env)
{
    pthread_mutex_lock(&E.lock);
    E.stop = 1;
    pthread_cond_signal(&E.wake);
    unlock();
    if (E.running)
        pthread_join(E.thread, NULL);
    pthread_mutex_lock(&E.lock);
    E.running = 0;
    if (E.rec)
        finish_record();
    while (E.players) {
        player_t *p = E.players;
        E.players = p->next;
        free(p->s.pcm);
        free(p);
    }
    while (E.queue) {
        msg_t *m = E.queue;
        E.queue = m->next;
        free_msg(m);
    }
    E.queue_tail = NULL;
    free(E.mix);
    E.mix = NULL;
    E.mix_cap = 0;
    unlock();
    if (E.obj)
        (*env)->DeleteGlobalRef(env, E.obj);
    E.obj = NULL;
}

/* --- the natives --- */

/* A Java string as a C string to free(); "" for null. */
static char *jstr(JNIEnv *env, jstring js)
{
    const char *c = js ? (*env)->GetStringUTFChars(env, js, NULL) : NULL;
    char *copy = strdup(c ? c : "");
    if (c)
        (*env)->ReleaseStringUTFChars(env, js, c);
    return copy;
}

JNI(void, SuperpoweredExample)(JNIEnv *env, jobject thiz, jint samplerate, jint buffersize)
{
    const char *t = getenv("ENGINE_TRACE");
    E.trace = t && !strcmp(t, "1");
    trace("SuperpoweredExample(%d, %d)", samplerate, buffersize);
    shutdown_engine(env);        /* a new Engine takes over from an earlier one */
    (*env)->GetJavaVM(env, &E.vm);
    E.obj = (*env)->NewGlobalRef(env, thiz);
    jclass cls = (*env)->GetObjectClass(env, thiz);
    E.on_event = (*env)->GetMethodID(env, cls, "onPlayerEventCallback", "(JI)V");
    E.on_data = (*env)->GetMethodID(env, cls, "onPlayerDataEventCallback", "(JIF[C[C)V");
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
    }
    E.rate = samplerate > 0 ? samplerate : 44100;
    E.crossfader = 50;
    E.next_pool_id = 1;
    E.stop = 0;
    E.running = pthread_create(&E.thread, NULL, engine_main, NULL) == 0;
}

JNI(void, release)(JNIEnv *env, jobject thiz)
{
    trace("release()");
    if (E.obj && (*env)->IsSameObject(env, thiz, E.obj))
        shutdown_engine(env);
}

JNI(jlong, addToPool)(JNIEnv *env, jobject thiz, jstring apkPath, jint offset, jint length, jboolean analyze_it)
{
    char *path = jstr(env, apkPath);
    sample_t s;
    analysis_t an = { 0 };
    int rc = wav_read(path, offset, length, &s);
    if (rc == WAV_OK)
        analyze(&s, &an);
    pthread_mutex_lock(&E.lock);
    player_t *p = new_player(E.next_pool_id++);
    jlong id = p->id;
    p->s = s;
    p->bpm = an.bpm;
    if (rc == WAV_OK && analyze_it) {
        push_event(id, EV_LOAD_SUCCESS, NULL);
        push_event(id, EV_ANALYZED, &an);
    } else {
        free(an.levels);
        free(an.peaks);
    }
    unlock();
    trace("addToPool(\"%s\", %d, %d, %d) = %lld%s", path, offset, length, analyze_it, (long long)id,
          rc == WAV_OK ? "" : " (not a 16-bit PCM WAV)");
    free(path);
    return id;
}

JNI(jlong, addToMain)(JNIEnv *env, jobject thiz, jlong id, jstring name)
{
    char *path = jstr(env, name);
    FILE *f = fopen(path, "rb");
    trace("addToMain(%lld, \"%s\") = %lld", (long long)id, path, f ? (long long)id : UN_OPEN_FILE);
    if (!f) {
        free(path);
        return UN_OPEN_FILE;
    }
    fclose(f);
    msg_t *m = calloc(1, sizeof *m);   /* decoded and reported by the engine thread */
    m->load = 1;
    m->id = id;
    m->path = path;
    pthread_mutex_lock(&E.lock);
    m->serial = new_player(id)->serial;
    push(m);
    unlock();
    return id;
}

JNI(jdouble, getBpm)(JNIEnv *env, jobject thiz, jlong id)
{
    player_t *p = lock_player(id);
    double bpm = p ? p->bpm : 0;
    unlock();
    trace("getBpm(%lld) = %.2f", (long long)id, bpm);
    return bpm;
}

JNI(jdouble, getCurrentBpm)(JNIEnv *env, jobject thiz, jlong id)
{
    player_t *p = lock_player(id);
    double bpm = p ? p->bpm * p->tempo : 0;
    unlock();
    trace("getCurrentBpm(%lld) = %.2f", (long long)id, bpm);
    return bpm;
}

JNI(jdouble, getCurrentPosition)(JNIEnv *env, jobject thiz, jlong id)
{
    player_t *p = lock_player(id);
    double pos = p ? p->pos : 0;
    unlock();
    trace("getCurrentPosition(%lld) = %.0f", (long long)id, pos);
    return pos;
}

JNI(jlong, getDurationMs)(JNIEnv *env, jobject thiz, jlong id)
{
    player_t *p = lock_player(id);
    jlong ms = p ? (jlong)duration_ms(p) : 0;
    unlock();
    trace("getDurationMs(%lld) = %lld", (long long)id, (long long)ms);
    return ms;
}

JNI(void, seek)(JNIEnv *env, jobject thiz, jlong id, jdouble ms)
{
    trace("seek(%lld, %.1f)", (long long)id, ms);
    player_t *p = lock_player(id);
    if (p)
        p->pos = p->rpos = clamp(ms, 0, duration_ms(p));
    unlock();
}

JNI(void, onPlayPause)(JNIEnv *env, jobject thiz, jlong id, jboolean play, jboolean now)
{
    trace("onPlayPause(%lld, %d, %d)", (long long)id, play, now);
    player_t *p = lock_player(id);
    if (p)
        p->playing = play && p->s.frames > 0;
    unlock();
}

JNI(void, onTempo)(JNIEnv *env, jobject thiz, jlong id, jdouble tempo)
{
    trace("onTempo(%lld, %.4f)", (long long)id, tempo);
    player_t *p = lock_player(id);
    if (p && tempo > 0)
        p->tempo = tempo;
    unlock();
}

JNI(void, onVol)(JNIEnv *env, jobject thiz, jlong id, jint idx)
{
    trace("onVol(%lld, %d)", (long long)id, idx);
    player_t *p = lock_player(id);
    if (p)
        p->vol = clamp(idx / 100.0, 0, 1);
    unlock();
}

JNI(void, onCrossfader)(JNIEnv *env, jobject thiz, jint value)
{
    trace("onCrossfader(%d)", value);
    pthread_mutex_lock(&E.lock);
    E.crossfader = (int)clamp(value, 0, 100);
    unlock();
}

JNI(void, onEQBand)(JNIEnv *env, jobject thiz, jlong id, jint band, jfloat gain)
{
    trace("onEQBand(%lld, %d, %.3f)", (long long)id, band, gain);
    player_t *p = lock_player(id);
    if (p && band >= 1 && band <= 3)   /* 1 low, 2 mid, 3 high */
        p->eq[band - 1] = gain;
    unlock();
}

JNI(void, onFxSelect)(JNIEnv *env, jobject thiz, jlong id, jint value)
{
    trace("onFxSelect(%lld, %d)", (long long)id, value);
    player_t *p = lock_player(id);
    if (p)
        p->fx_type = value;
    unlock();
}

JNI(void, onFxOff)(JNIEnv *env, jobject thiz, jlong id)
{
    trace("onFxOff(%lld)", (long long)id);
    player_t *p = lock_player(id);
    if (p)
        p->fx_on = 0;
    unlock();
}

JNI(void, onFxValue)(JNIEnv *env, jobject thiz, jlong id, jint ival, jint value)
{
    trace("onFxValue(%lld, %d, %d)", (long long)id, ival, value);
    player_t *p = lock_player(id);
    if (p) {
        p->fx_on = 1;
        p->fx_x = ival;
        p->fx_y = value;
    }
    unlock();
}

JNI(void, jogTouchBegin)(JNIEnv *env, jobject thiz, jlong id, jint x, jint y, jint pitch)
{
    trace("jogTouchBegin(%lld, %d, %d, %d)", (long long)id, x, y, pitch);
    player_t *p = lock_player(id);
    if (p) {
        p->jogging = 1;
        p->jog_base = p->pos;
    }
    unlock();
}

/* ticks count from the touch's start (MainActivity sends the disc's turn since then). */
JNI(void, jogTick)(JNIEnv *env, jobject thiz, jlong id, jint ticks, jboolean scratching,
                   jfloat radsPerSec, jint movingAverage, jboolean paused)
{
    trace("jogTick(%lld, %d, %d, %.2f, %d, %d)", (long long)id, ticks, scratching, radsPerSec,
          movingAverage, paused);
    player_t *p = lock_player(id);
    if (p && p->jogging)
        p->pos = clamp(p->jog_base + ticks * MS_PER_JOG_TICK, 0, duration_ms(p));
    unlock();
}

JNI(void, jogTouchEnd)(JNIEnv *env, jobject thiz, jlong id, jfloat vel, jboolean paused)
{
    trace("jogTouchEnd(%lld, %.2f, %d)", (long long)id, vel, paused);
    player_t *p = lock_player(id);
    if (p)
        p->jogging = 0;
    unlock();
}

JNI(void, loop)(JNIEnv *env, jobject thiz, jlong id, jdouble startMs, jdouble lengthMs,
                jboolean resync, jboolean quantize)
{
    trace("loop(%lld, %.1f, %.1f, %d, %d)", (long long)id, startMs, lengthMs, resync, quantize);
    player_t *p = lock_player(id);
    if (p) {
        p->loop_start = startMs;
        p->loop_len = lengthMs;
        p->loop_on = lengthMs > 0;
    }
    unlock();
}

JNI(void, exitLoop)(JNIEnv *env, jobject thiz, jlong id, jboolean immediate)
{
    trace("exitLoop(%lld, %d)", (long long)id, immediate);
    player_t *p = lock_player(id);
    if (p)
        p->loop_on = 0;
    unlock();
}

/* Loops (true) or stops looping the whole sample; returns the loop's length in ms. */
JNI(jdouble, setLoop)(JNIEnv *env, jobject thiz, jlong id, jboolean on)
{
    player_t *p = lock_player(id);
    double len = 0;
    if (p) {
        p->loop_all = on;
        len = on ? duration_ms(p) : 0;
    }
    unlock();
    trace("setLoop(%lld, %d) = %.0f", (long long)id, on, len);
    return len;
}

JNI(jboolean, startRecord)(JNIEnv *env, jobject thiz, jstring mixfile, jstring wavfile)
{
    char *temp = jstr(env, mixfile), *base = jstr(env, wavfile);
    char *path = malloc(strlen(base) + 5);
    sprintf(path, "%s.wav", base);
    pthread_mutex_lock(&E.lock);
    if (E.rec)
        finish_record();
    E.rec = *base ? fopen(path, "wb") : NULL;
    if (E.rec) {
        long long now = now_ns();
        write_header(E.rec, 0);
        E.rec_start = now;
        E.rec_frames = 0;
        for (player_t *p = E.players; p; p = p->next) {
            advance(p, now);
            p->rpos = p->pos;
        }
    }
    jboolean ok = E.rec != NULL;
    unlock();
    trace("startRecord(\"%s\", \"%s\") = %d", temp, base, ok);
    free(temp);
    free(base);
    free(path);
    return ok;
}

JNI(void, stopRecord)(JNIEnv *env, jobject thiz)
{
    pthread_mutex_lock(&E.lock);
    long frames = E.rec_frames;
    if (E.rec) {
        finish_record();
        frames = E.rec_frames;
    }
    unlock();
    trace("stopRecord() after %ld frames", frames);
}

JNI(void, releasePlayer)(JNIEnv *env, jobject thiz, jlong id)
{
    trace("releasePlayer(%lld)", (long long)id);
    pthread_mutex_lock(&E.lock);
    remove_player(id);
    unlock();
}
