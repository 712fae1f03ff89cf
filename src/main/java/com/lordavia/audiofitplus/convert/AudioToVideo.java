/*
 * Builds an MP4 file from one audio file and one bitmap. convert first turns the bitmap into a YUV
 * picture, then writes all the audio samples into a PCM track. It picks the MP3 path by the file
 * name's extension and the WAV path for everything else, then adds a video track sized to the
 * audio's measured duration. The audio and video writers share only the muxer and the duration in
 * milliseconds that the audio step returns. All the work runs synchronously inside convert.
 */
package com.lordavia.audiofitplus.convert;

import android.graphics.Bitmap;

import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.codecs.mpa.Mp3Decoder;
import org.jcodec.codecs.wav.WavHeader;
import org.jcodec.common.AudioFormat;
import org.jcodec.common.Codec;
import org.jcodec.common.MuxerTrack;
import org.jcodec.common.VideoCodecMeta;
import org.jcodec.common.VideoEncoder;
import org.jcodec.common.io.FileChannelWrapper;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.model.AudioBuffer;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Packet;
import org.jcodec.common.model.Picture;
import org.jcodec.common.model.Size;
import org.jcodec.containers.mp3.MPEGAudioDemuxer;
import org.jcodec.containers.mp4.muxer.MP4Muxer;
import org.jcodec.containers.mp4.muxer.PCMMP4MuxerTrack;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Locale;

/**
 * Renders a still picture and an audio file into an MP4 with JCodec: an H.264 video track that
 * shows the picture at one frame a second for the whole audio, and a PCM audio track with the
 * file's sound. The audio is a PCM WAV or an MP3.
 */
public class AudioToVideo {
    /**
     * Video timescale: packet times are in milliseconds.
     */
    private static final int TIMESCALE = 1000;
    /**
     * The nominal gap between video frames; MAX_FRAMES stretches it for long audio. For 45 s of
     * audio frameMs stays 1000 and 45 frames are written. For 300000 ms it becomes 5000 and 60
     * frames are written.
     */
    private static final int FRAME_MS = 1000;
    /**
     * Each frame is encoded in full, so long audio gets frames further apart than FRAME_MS rather
     * than more of them.
     */
    private static final int MAX_FRAMES = 60;
    /**
     * Audio frames (samples per channel) written per muxer call.
     */
    private static final int AUDIO_CHUNK_FRAMES = 8192;

    /**
     * The constructor only stores these values; nothing is read or opened until convert runs.
     */
    private final String audioPath;
    private final Bitmap bitmap;
    private final String outPath;

    public AudioToVideo(String audioPath, Bitmap bitmap, String outPath) {
        this.audioPath = audioPath;
        this.bitmap = bitmap;
        this.outPath = outPath;
    }

    /**
     * Writes the MP4 at outPath. Throws when the audio can't be read or there is no picture; a
     * partly written file is deleted then.
     */
    public void convert() throws IOException {
        // The picture is converted first, so a bad picture fails before the file is created.
        Picture picture = toPicture(bitmap);
        File outFile = new File(outPath);
        FileChannelWrapper out = null;
        // done becomes true only after muxer.finish returns. Any exception from muxing, including
        // one from finish, leaves it false, and the finally block then removes the incomplete
        // file.
        boolean done = false;
        try {
            out = NIOUtils.writableChannel(outFile);
            MP4Muxer muxer = MP4Muxer.createMP4MuxerToChannel(out);
            // The audio goes first: its length sets how long the picture is shown.
            long durationMs;
            // Locale.US keeps the lower-casing independent of the device language. Any name not
            // ending in .mp3 is tried as a WAV, and muxWav rejects it if it is not one.
            if (audioPath.toLowerCase(Locale.US).endsWith(".mp3")) {
                durationMs = muxMp3(muxer);
            } else {
                durationMs = muxWav(muxer);
            }
            muxPicture(muxer, picture, durationMs);
            // Called only after both tracks have all their samples; the file is complete only once
            // this returns.
            muxer.finish();
            done = true;
        } finally {
            NIOUtils.closeQuietly(out);
            if (!done) {
                outFile.delete();
            }
        }
    }

    /**
     * Copies the WAV's PCM data into a PCM track and returns its duration in ms.
     */
    private long muxWav(MP4Muxer muxer) throws IOException {
        File file = new File(audioPath);
        WavHeader header = WavHeader.read(file);
        // read gives null when the file is not RIFF WAVE.
        if (header == null || header.fmt.audioFormat != 1) {
            throw new IOException("Not a PCM WAV file: " + audioPath);
        }
        AudioFormat format = header.getFormat();
        int frameSize = format.getFrameSize();
        // The size is trimmed to whole frames. With 16-bit stereo the frame size is 4, so a data
        // size of 1003 becomes 1000 and the three trailing bytes are never read.
        long dataSize = header.dataSize - header.dataSize % frameSize;
        PCMMP4MuxerTrack track = muxer.addPCMAudioTrack(format);
        FileChannelWrapper in = NIOUtils.readableChannel(file);
        try {
            in.setPosition(header.dataOffset);
            long left = dataSize;
            while (left > 0) {
                // Each read asks for at most 8192 frames, which for 16-bit stereo is 32768 bytes;
                // the last read asks only for what is left.
                int size = (int) Math.min(left, (long) AUDIO_CHUNK_FRAMES * frameSize);
                // The track keeps each buffer until its chunk is written, so each read gets a new
                // one.
                ByteBuffer buf = ByteBuffer.allocate(size);
                NIOUtils.readFromChannel(in, buf);
                buf.flip();
                // A read near the end can return fewer bytes than asked, so only whole frames are
                // passed on. Reading less than one frame, as when the file ends before the
                // header's data size, ends the loop.
                int whole = buf.remaining() - buf.remaining() % frameSize;
                if (whole <= 0) {
                    break;
                }
                buf.limit(whole);
                track.addSamples(buf);
                left -= whole;
            }
            // Whatever was not read is subtracted, so the returned duration matches the samples
            // actually written, not the header's size.
            dataSize -= left;
        } finally {
            NIOUtils.closeQuietly(in);
        }
        // Example: 441000 bytes of 16-bit stereo at 44100 Hz is 110250 frames, and 110250 * 1000 /
        // 44100 = 2500 ms. Multiplying before dividing keeps millisecond precision, and the long
        // arithmetic avoids overflow.
        return dataSize / frameSize * 1000L / format.getSampleRate();
    }

    /**
     * Decodes the MP3 frame by frame into a PCM track and returns its duration in ms.
     */
    private long muxMp3(MP4Muxer muxer) throws IOException {
        FileChannelWrapper in = NIOUtils.readableChannel(new File(audioPath));
        try {
            MPEGAudioDemuxer demuxer = new MPEGAudioDemuxer(in);
            Mp3Decoder decoder = new Mp3Decoder();
            PCMMP4MuxerTrack track = null;
            AudioFormat format = null;
            long frames = 0;
            Packet packet;
            while ((packet = demuxer.nextFrame()) != null) {
                if (track == null) {
                    // The first frame's header gives the rate and channels; the decoder writes
                    // 16-bit little-endian samples.
                    format = decoder.getCodecMeta(packet.getData()).getFormat();
                    track = muxer.addPCMAudioTrack(format);
                }
                // Room for one frame: at most 1152 samples a channel, 2 channels, 2 bytes each.
                ByteBuffer pcm = ByteBuffer.allocate(1152 * 2 * 2);
                AudioBuffer decoded = decoder.decodeFrame(packet.getData(), pcm);
                ByteBuffer data = decoded.getData();
                // Only whole sample frames are added. A decoded buffer with no complete frame is
                // skipped and the loop goes on, unlike on the WAV path.
                int whole = data.remaining() - data.remaining() % format.getFrameSize();
                if (whole <= 0) {
                    continue;
                }
                // The limit is measured from the buffer's current position, so it stays correct
                // whatever offset the decoded data starts at.
                data.limit(data.position() + whole);
                track.addSamples(data);
                // frames counts samples per channel, the unit the sample rate uses; 1152 of them
                // at 44100 Hz add about 26 ms.
                frames += format.bytesToFrames(whole);
            }
            // No frames at all means no audio track was added; the exception makes convert delete
            // the file.
            if (track == null) {
                throw new IOException("No MP3 frames in " + audioPath);
            }
            return frames * 1000L / format.getSampleRate();
        } finally {
            NIOUtils.closeQuietly(in);
        }
    }

    /**
     * Adds an H.264 track showing the picture for durationMs: one frame a second (at most
     * MAX_FRAMES, spaced further for long audio), the last one shortened so the track ends with
     * the audio.
     */
    private void muxPicture(MP4Muxer muxer, Picture picture, long durationMs) throws IOException {
        // A zero duration, as from an empty WAV, still gets one frame of 1 ms, so the video track
        // is never empty.
        if (durationMs <= 0) {
            durationMs = 1;
        }
        Size size = new Size(picture.getWidth(), picture.getHeight());
        MuxerTrack track = muxer.addVideoTrack(Codec.H264,
                VideoCodecMeta.createSimpleVideoCodecMeta(size, ColorSpace.YUV420J));
        H264Encoder encoder = H264Encoder.createH264Encoder();
        // The output buffer for each frame is 3 bytes a pixel plus 65536 spare. For a 1080x1080
        // picture that is 3499200 + 65536 = 3564736 bytes.
        int bufferSize = picture.getWidth() * picture.getHeight() * 3 + 65536;
        // (durationMs + MAX_FRAMES - 1) / MAX_FRAMES is durationMs / MAX_FRAMES rounded up, and it
        // is never allowed below FRAME_MS.
        long frameMs = Math.max(FRAME_MS, (durationMs + MAX_FRAMES - 1) / MAX_FRAMES);
        long pts = 0;
        int frameNo = 0;
        while (pts < durationMs) {
            // Example: 2500 ms of audio gives frames at 0, 1000 and 2000 ms. The last lasts only
            // 500 ms, so the video ends at 2500.
            long duration = Math.min(frameMs, durationMs - pts);
            // The first frame is an IDR frame; later ones are P frames of the same picture (an IDR
            // again at the encoder's key interval), which are only a few bytes each.
            VideoEncoder.EncodedFrame frame = encoder.encodeFrame(picture, ByteBuffer.allocate(bufferSize));
            // pts and duration are in TIMESCALE units, that is milliseconds, and frameNo counts
            // frames in display order.
            Packet packet = Packet.createPacket(frame.getData(), pts, TIMESCALE, duration, frameNo,
                    frame.isKeyFrame() ? Packet.FrameType.KEY : Packet.FrameType.INTER, null);
            track.addFrame(packet);
            pts += duration;
            frameNo++;
        }
    }

    /**
     * Converts the bitmap to a full-range YUV 4:2:0 picture (JPEG/BT.601 coefficients), the format
     * the H.264 encoder takes. An odd last row or column is dropped. JCodec stores each sample as
     * its value minus 128.
     */
    private static Picture toPicture(Bitmap bitmap) {
        // & ~1 clears the lowest bit, rounding each side down to an even number. A 1081x1080
        // bitmap gives a 1080x1080 picture, since 4:2:0 chroma covers 2x2 blocks.
        int width = bitmap.getWidth() & ~1;
        int height = bitmap.getHeight() & ~1;
        Picture picture = Picture.create(width, height, ColorSpace.YUV420J);
        byte[] yPlane = picture.getPlaneData(0);
        byte[] uPlane = picture.getPlaneData(1);
        byte[] vPlane = picture.getPlaneData(2);
        // Two bitmap rows are fetched at a time, so all four pixels of each 2x2 block are at hand
        // for luma and for their shared chroma.
        int[] rows = new int[width * 2];
        int chromaWidth = width / 2;
        for (int y = 0; y < height; y += 2) {
            bitmap.getPixels(rows, 0, width, 0, y, width, 2);
            for (int x = 0; x < width; x += 2) {
                int rSum = 0, gSum = 0, bSum = 0;
                // i walks the block: 0 is top-left, 1 top-right, 2 bottom-left and 3 bottom-right.
                for (int i = 0; i < 4; i++) {
                    int dx = i & 1;
                    int dy = i >> 1;
                    int argb = rows[dy * width + x + dx];
                    int r = (argb >> 16) & 0xff;
                    int g = (argb >> 8) & 0xff;
                    int b = argb & 0xff;
                    // The luma weights are scaled by 1000, and +500 rounds to nearest. White (255,
                    // 255, 255) gives 255, which is stored as 127.
                    int luma = (299 * r + 587 * g + 114 * b + 500) / 1000;
                    yPlane[(y + dy) * width + x + dx] = (byte) (clip(luma) - 128);
                    rSum += r;
                    gSum += g;
                    bSum += b;
                }
                // Chroma is computed from the sums of the four pixels, so dividing by 40000 both
                // undoes the 10000 weight scale and averages over 4; +20000 rounds. For a grey
                // block u and v both come out at 128 and are stored as 0.
                int u = (-1687 * rSum - 3313 * gSum + 5000 * bSum + 20000) / 40000 + 128;
                int v = (5000 * rSum - 4187 * gSum - 813 * bSum + 20000) / 40000 + 128;
                int c = (y / 2) * chromaWidth + x / 2;
                uPlane[c] = (byte) (clip(u) - 128);
                vPlane[c] = (byte) (clip(v) - 128);
            }
        }
        return picture;
    }

    /**
     * Keeps converted values within 0..255 before they are shifted into JCodec's signed range.
     */
    private static int clip(int value) {
        return value < 0 ? 0 : (value > 255 ? 255 : value);
    }
}
