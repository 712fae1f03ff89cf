/*
 * Part of the stand-in for the app's closed native DJ engine (see engine.c): reading 16-bit PCM
 * WAV data and the analysis the engine reports after a load.
 */
#ifndef ENGINE_WAV_H
#define ENGINE_WAV_H

typedef struct {
    short *pcm;      /* interleaved frames */
    long frames;
    int channels;    /* 1 or 2 */
    int rate;
} sample_t;

typedef struct {
    double bpm;            /* 60..180 */
    double first_beat_ms;
    unsigned short *levels, *peaks;   /* 150 a second, 0..255 (jchar-sized) */
    long count;
} analysis_t;

#define WAV_OK 0
#define WAV_CANT_OPEN (-1)
#define WAV_NOT_PCM16 (-2)

/* Reads the WAV at offset..offset+length of path (length <= 0: to the end of the file). */
int wav_read(const char *path, long offset, long length, sample_t *out);
void analyze(const sample_t *s, analysis_t *a);

#endif
