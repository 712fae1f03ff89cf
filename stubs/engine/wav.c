/*
 * Part of the stand-in for the app's closed native DJ engine (see engine.c): reads 16-bit PCM
 * WAV data (mono or stereo, any rate) and works out what the engine reports after a load:
 * 150 levels (mean amplitude) and peaks a second, the BPM and the first beat.
 */
#include <math.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include "wav.h"

static unsigned rd16(const unsigned char *b) { return b[0] | b[1] << 8; }
static unsigned long rd32(const unsigned char *b) { return rd16(b) | (unsigned long)rd16(b + 2) << 16; }

int wav_read(const char *path, long offset, long length, sample_t *out)
{
    memset(out, 0, sizeof *out);
    FILE *f = fopen(path, "rb");
    if (!f)
        return WAV_CANT_OPEN;
    struct stat st;
    long size = fstat(fileno(f), &st) == 0 && S_ISREG(st.st_mode) ? (long)st.st_size : 0;
    if (offset < 0 || offset > size)
        offset = size;
    if (length <= 0 || length > size - offset)
        length = size - offset;
    unsigned char *buf = length >= 12 ? malloc(length) : NULL;
    int ok = buf && fseek(f, offset, SEEK_SET) == 0 && fread(buf, 1, length, f) == (size_t)length;
    fclose(f);
    int rc = WAV_NOT_PCM16, fmt_ok = 0;
    if (ok && !memcmp(buf, "RIFF", 4) && !memcmp(buf + 8, "WAVE", 4)) {
        /* walk the chunks; a chunk's size is padded to even */
        for (long at = 12; at + 8 <= length; ) {
            const unsigned char *c = buf + at;
            unsigned long size = rd32(c + 4);
            long avail = length - at - 8;
            if (!memcmp(c, "fmt ", 4) && size >= 16 && avail >= 16) {
                unsigned tag = rd16(c + 8);
                if (tag == 0xFFFE && size >= 40 && avail >= 40)
                    tag = rd16(c + 32);    /* WAVE_FORMAT_EXTENSIBLE: the sub-format's tag */
                out->channels = rd16(c + 10);
                out->rate = rd32(c + 12);
                fmt_ok = tag == 1 && rd16(c + 22) == 16 && (out->channels == 1 || out->channels == 2)
                        && rd16(c + 20) == 2u * out->channels && out->rate > 0;
            } else if (!memcmp(c, "data", 4) && fmt_ok) {
                long bytes = size > (unsigned long)avail ? avail : (long)size;
                out->frames = bytes / (2 * out->channels);
                out->pcm = malloc(out->frames * out->channels * sizeof(short) + 1);
                for (long i = 0; i < out->frames * out->channels; i++)
                    out->pcm[i] = (short)rd16(c + 8 + 2 * i);
                rc = out->frames > 0 ? WAV_OK : WAV_NOT_PCM16;
                break;
            }
            at += 8 + size + (size & 1);
        }
    }
    free(buf);
    if (rc != WAV_OK) {
        free(out->pcm);
        memset(out, 0, sizeof *out);
    }
    return rc;
}

static int mono(const sample_t *s, long i)
{
    return s->channels == 2 ? (s->pcm[2 * i] + s->pcm[2 * i + 1]) / 2 : s->pcm[i];
}

/* Autocorrelation of the onset envelope at a lag. */
static double ac(const double *o, long m, long lag)
{
    double sum = 0;
    for (long k = 0; k + lag < m; k++)
        sum += o[k] * o[k + lag];
    return sum;
}

void analyze(const sample_t *s, analysis_t *a)
{
    long n = s->frames;
    double rate = s->rate;

    /* waveform: mean and peak amplitude of each 1/150 s, 0..255 */
    a->count = (long)ceil(n * 150.0 / rate);
    a->levels = calloc(a->count + 1, sizeof *a->levels);
    a->peaks = calloc(a->count + 1, sizeof *a->peaks);
    for (long k = 0; k < a->count; k++) {
        long i0 = (long)(k * rate / 150), i1 = (long)((k + 1) * rate / 150);
        double sum = 0;
        int peak = 0;
        if (i1 > n)
            i1 = n;
        for (long i = i0; i < i1; i++) {
            int v = abs(mono(s, i));
            sum += v;
            if (v > peak)
                peak = v;
        }
        a->levels[k] = i1 > i0 ? (unsigned short)(sum / (i1 - i0) * 255 / 32768) : 0;
        a->peaks[k] = (unsigned short)(peak * 255 / 32768);
    }

    /* beat energy: rises of the log RMS over hops of about 1/300 s */
    int hop = (int)(rate / 300 + 0.5);
    if (hop < 1)
        hop = 1;
    double env_rate = rate / hop, prev = log(1e-4);
    long m = n / hop;
    double *o = calloc(m + 1, sizeof *o);
    for (long k = 0; k < m; k++) {
        double e = 0;
        for (long j = k * hop; j < (k + 1) * hop; j++)
            e += (double)mono(s, j) * mono(s, j);
        double le = log(1e-4 + sqrt(e / hop) / 32768);
        o[k] = le > prev ? le - prev : 0;
        prev = le;
    }

    /* tempo: the autocorrelation's best lag between 60 and 180 BPM, weighted towards 120 */
    long lmin = (long)(env_rate * 60 / 180), lmax = (long)ceil(env_rate), best_lag = 0;
    double best = 0, period = 0;
    for (long lag = lmin > 0 ? lmin : 1; lag <= lmax && lag < m; lag++) {
        double octaves = log2(60 * env_rate / lag / 120);
        double score = ac(o, m, lag) * exp(-0.5 * octaves * octaves);
        if (score > best) {
            best = score;
            best_lag = lag;
        }
    }
    if (best_lag) {
        /* twice the tempo when the half lag correlates nearly as well (beats without off-beats);
           three lags each, as an onset falls on one hop or the next */
        long half = (best_lag + 1) / 2, best_half = 0;
        double lag_sum = 0, half_sum = 0, top = 0;
        for (long d = -1; d <= 1; d++) {
            double v = half + d >= lmin && half + d > 0 ? ac(o, m, half + d) : 0;
            lag_sum += ac(o, m, best_lag + d);
            half_sum += v;
            if (v > top) {
                top = v;
                best_half = half + d;
            }
        }
        if (best_half && half_sum >= 0.8 * lag_sum)
            best_lag = best_half;
        /* refine on a multiple of the lag (up to 16 beats, within half the track), parabolic peak */
        long q = 1;
        while (q < 16 && 2 * q * best_lag * 2 <= m)
            q *= 2;
        long peak = q * best_lag;
        double peak_ac = ac(o, m, peak);
        for (long lag = q * (best_lag - 1); lag <= q * (best_lag + 1) && lag + 1 < m; lag++) {
            double v = ac(o, m, lag);
            if (v > peak_ac) {
                peak_ac = v;
                peak = lag;
            }
        }
        double l = ac(o, m, peak - 1), r = ac(o, m, peak + 1), d = l - 2 * peak_ac + r;
        period = (peak + (d < 0 ? 0.5 * (l - r) / d : 0)) / q;
    }
    a->bpm = period > 0 ? 60 * env_rate / period : 120;
    if (a->bpm < 60)
        a->bpm = 60;
    if (a->bpm > 180)
        a->bpm = 180;

    /* first beat: the phase whose beat grid collects the most onset */
    period = 60 * env_rate / a->bpm;
    double best_sum = -1;
    a->first_beat_ms = 0;
    for (long ph = 0; ph < period && ph < m; ph++) {
        double sum = 0;
        for (double t = ph; t < m; t += period)
            sum += o[(long)t];
        if (sum > best_sum) {
            best_sum = sum;
            a->first_beat_ms = ph * 1000 / env_rate;
        }
    }
    free(o);
}
