/*
 * Works out a buffer size in bytes for mono PCM audio of a given sample rate and sample width. It
 * starts from the platform's minimum recording buffer, raises it to at least a tenth of a second
 * of audio, then rounds it up to a whole number of 160-frame blocks.
 */
package com.lordavia.audiofitplus.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;

public class AudioBufferUtils {

    public static int calculateBufferSize(int sampleRate, PcmFormat pcmFormat) {
        int bufferSize = AudioRecord.getMinBufferSize(sampleRate
                , AudioFormat.CHANNEL_IN_MONO, pcmFormat.getEncoding());

        // Any smaller value, including a negative error result from getMinBufferSize, is replaced
        // by 0.1 s of data: at 44100 Hz and 16 bits that is 44100 * 2 / 10 = 8820 bytes.
        if (bufferSize < sampleRate * pcmFormat.getBytesPerSample() / 10) {
            bufferSize = sampleRate * pcmFormat.getBytesPerSample() / 10;
        }

        //调整bufferSize，使之为0.1秒数据和 buffer的较大值，并且为帧大小的整数倍
        //对于pcm数据来说，一帧的字节数
        int frameSize = pcmFormat.getBytesPerSample();
        //帧数
        int size = bufferSize / frameSize;
        //向上取整为160帧的整数倍
        int remainder = size % 160;
        if (remainder != 0) {
            // Example: 8820 bytes is 4410 frames, 4410 % 160 = 90, so the size becomes (4410 + 70)
            // * 2 = 8960 bytes.
            bufferSize = (size + (160 - remainder)) * frameSize;
        }
        return bufferSize;
    }

    /**
     * Pairs each sample width in bytes with the matching AudioFormat encoding constant.
     */
    public enum PcmFormat {
        PCM_8BIT(1, AudioFormat.ENCODING_PCM_8BIT),
        PCM_16BIT(2, AudioFormat.ENCODING_PCM_16BIT);
        private int bytesPerSample;
        private int encoding;

        PcmFormat(int bytesPerSample, int encoding) {
            this.bytesPerSample = bytesPerSample;
            this.encoding = encoding;
        }

        public int getBytesPerSample() {
            return bytesPerSample;
        }

        public int getEncoding() {
            return encoding;
        }
    }
}
