/*
 * Stand-in for the app's native library libffmpegutils.so (loaded by com.dalvotro.jni.NativeApi).
 * NativeApi.audioConverter: MP3 -> PCM WAV of the requested sample rate, channels and bits per
 * sample; decoding is done by Debian's libmpg123, the resampling (linear) and downmix here.
 * HKAmrInputStream.native*: AMR-NB (MR122) encoding of 160-sample frames by Debian's
 * opencore-amrnb.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <mpg123.h>
#include <opencore-amrnb/interf_enc.h>

typedef struct {
    FILE *out;
    long in_rate, out_rate;
    int in_ch, out_ch, bits;
    uint64_t n;         /* input frames seen */
    uint64_t k;         /* output frames written */
    float prev[2];
    uint64_t bytes;
} conv_t;

static void put_le(FILE *f, uint32_t v, int len) {
    for (int i = 0; i < len; i++) {
        fputc((v >> (8 * i)) & 0xff, f);
    }
}

static void write_header(conv_t *c) {
    int block = c->out_ch * c->bits / 8;
    fseek(c->out, 0, SEEK_SET);
    fwrite("RIFF", 1, 4, c->out);
    put_le(c->out, (uint32_t)(36 + c->bytes), 4);
    fwrite("WAVEfmt ", 1, 8, c->out);
    put_le(c->out, 16, 4);
    put_le(c->out, 1, 2);                      /* PCM */
    put_le(c->out, c->out_ch, 2);
    put_le(c->out, (uint32_t)c->out_rate, 4);
    put_le(c->out, (uint32_t)(c->out_rate * block), 4);
    put_le(c->out, block, 2);
    put_le(c->out, c->bits, 2);
    fwrite("data", 1, 4, c->out);
    put_le(c->out, (uint32_t)c->bytes, 4);
}

static void write_sample(conv_t *c, float v) {
    if (v > 1.0f) v = 1.0f;
    if (v < -1.0f) v = -1.0f;
    if (c->bits == 8) {
        fputc((int)(v * 127.0f) + 128, c->out);
    } else {
        put_le(c->out, (uint16_t)(int16_t)(v * 32767.0f), 2);
    }
    c->bytes += c->bits / 8;
}

/* Emits every output frame whose time lies before input frame `limit` (in input frames),
 * interpolating between prev and cur. */
static void emit(conv_t *c, const float *cur, uint64_t limit) {
    while (c->k * (uint64_t)c->in_rate < limit * (uint64_t)c->out_rate) {
        uint64_t base = (c->n - 1) * (uint64_t)c->out_rate;
        float t = (float)(c->k * (uint64_t)c->in_rate - base) / (float)c->out_rate;
        for (int ch = 0; ch < c->out_ch; ch++) {
            write_sample(c, c->prev[ch] + t * (cur[ch] - c->prev[ch]));
        }
        c->k++;
    }
}

/* Takes one decoded input frame (in_ch samples) and maps it onto the output channels. */
static void push_frame(conv_t *c, const int16_t *s) {
    float cur[2];
    if (c->out_ch == 1) {
        float sum = 0;
        for (int ch = 0; ch < c->in_ch; ch++) sum += s[ch];
        cur[0] = sum / c->in_ch / 32768.0f;
    } else {
        for (int ch = 0; ch < 2; ch++) cur[ch] = s[ch < c->in_ch ? ch : 0] / 32768.0f;
    }
    if (c->n > 0) {
        emit(c, cur, c->n);
    }
    memcpy(c->prev, cur, sizeof(cur));
    c->n++;
}

static int convert(const char *src, const char *dst, int rate, int channels, int bits) {
    if (rate <= 0 || channels < 1 || channels > 2 || (bits != 8 && bits != 16)) {
        return -2;
    }
    int err = 0;
    mpg123_init();
    mpg123_handle *mh = mpg123_new(NULL, &err);
    if (mh == NULL) {
        return -3;
    }
    mpg123_param(mh, MPG123_ADD_FLAGS, MPG123_QUIET, 0);
    const long *rates;
    size_t nrates;
    mpg123_rates(&rates, &nrates);
    mpg123_format_none(mh);
    for (size_t i = 0; i < nrates; i++) {
        mpg123_format(mh, rates[i], MPG123_MONO | MPG123_STEREO, MPG123_ENC_SIGNED_16);
    }
    if (mpg123_open(mh, src) != MPG123_OK) {
        mpg123_delete(mh);
        return -4;
    }
    conv_t c;
    memset(&c, 0, sizeof(c));
    c.out_rate = rate;
    c.out_ch = channels;
    c.bits = bits;
    c.out = fopen(dst, "wb");
    if (c.out == NULL) {
        mpg123_close(mh);
        mpg123_delete(mh);
        return -5;
    }
    write_header(&c);

    unsigned char buf[16384];
    size_t done = 0;
    int ret;
    int enc;
    for (;;) {
        ret = mpg123_read(mh, buf, sizeof(buf), &done);
        if (ret == MPG123_NEW_FORMAT) {
            mpg123_getformat(mh, &c.in_rate, &c.in_ch, &enc);
        }
        if (c.in_ch > 0 && done > 0) {
            const int16_t *s = (const int16_t *)buf;
            size_t frames = done / (2 * c.in_ch);
            for (size_t i = 0; i < frames; i++) {
                push_frame(&c, s + i * c.in_ch);
            }
        }
        if (ret != MPG123_OK && ret != MPG123_NEW_FORMAT) {
            break;
        }
    }
    if (ret == MPG123_DONE && c.n > 0) {
        /* the tail after the last input frame holds its value */
        emit(&c, c.prev, c.n);
        write_header(&c);
    }
    fclose(c.out);
    mpg123_close(mh);
    mpg123_delete(mh);
    if (ret != MPG123_DONE || c.n == 0) {
        remove(dst);
        return -6;
    }
    return 0;
}

JNIEXPORT jint JNICALL Java_com_dalvotro_jni_NativeApi_audioConverter(JNIEnv *env, jobject thiz,
        jstring src, jstring dst, jint sampleRate, jint channels, jint bitsPerSample) {
    if (src == NULL || dst == NULL) {
        return -1;
    }
    const char *s = (*env)->GetStringUTFChars(env, src, NULL);
    const char *d = (*env)->GetStringUTFChars(env, dst, NULL);
    int ret = convert(s, d, sampleRate, channels, bitsPerSample);
    (*env)->ReleaseStringUTFChars(env, src, s);
    (*env)->ReleaseStringUTFChars(env, dst, d);
    return ret;
}

JNIEXPORT jlong JNICALL Java_com_dalvotro_analysis_HKAmrInputStream_nativeInit(JNIEnv *env, jclass cls) {
    return (jlong)(intptr_t)Encoder_Interface_init(0);
}

JNIEXPORT jint JNICALL Java_com_dalvotro_analysis_HKAmrInputStream_nativeEncode(JNIEnv *env, jclass cls,
        jlong handle, jshortArray pcm, jbyteArray out) {
    if (handle == 0 || pcm == NULL || out == NULL || (*env)->GetArrayLength(env, pcm) < 160) {
        return -1;
    }
    jshort speech[160];
    unsigned char frame[64];
    (*env)->GetShortArrayRegion(env, pcm, 0, 160, speech);
    int n = Encoder_Interface_Encode((void *)(intptr_t)handle, MR122, speech, frame, 0);
    if (n < 0 || n > (*env)->GetArrayLength(env, out)) {
        return -1;
    }
    (*env)->SetByteArrayRegion(env, out, 0, n, (const jbyte *)frame);
    return n;
}

JNIEXPORT void JNICALL Java_com_dalvotro_analysis_HKAmrInputStream_nativeExit(JNIEnv *env, jclass cls,
        jlong handle) {
    if (handle != 0) {
        Encoder_Interface_exit((void *)(intptr_t)handle);
    }
}
