/*
 * Calls from the caller's thread only set flags: start() spawns the worker, finish() records how
 * many frames are queued, and release() asks the worker to stop. The worker takes frames from the
 * shared list under its lock, encodes and recycles each one, and sleeps 5 ms when idle. Once
 * finishing and out of counted frames, it sends end of stream, closes the codec and muxer, and
 * posts onFinished to the main thread. The encoder and muxer are created from the first frame and
 * are used only by the worker.
 */
package recorder;

import android.graphics.Bitmap;
import android.media.Image;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * H.264 in an MP4 file, encoded with the platform MediaCodec (YUV420 flexible input) and written
 * with MediaMuxer on a thread of its own. The video size is videoWidth x videoHeight, swapped when
 * the first frame's orientation differs (a 320x240 preview recorded as upright 240x320 frames), and
 * each frame is scaled to it. Timestamps are the times the frames are taken from the list.
 */
public class Mp4VideoRecorder
        extends VideoRecorder
        implements Runnable {
    public static final String TAG = "Mp4VideoRecorder";
    public static final String MIME_TYPE = MediaFormat.MIMETYPE_VIDEO_AVC;
    public static final int FRAME_RATE = 15;
    public static final int BIT_RATE = 1000000;
    /**
     * Ten milliseconds for each buffer wait; the end-of-stream input buffer is given ten times
     * that, 100 ms.
     */
    public static final long TIMEOUT_US = 10000L;

    public Thread thread;
    /**
     * Volatile because caller threads write these flags while the worker reads them on every loop
     * pass.
     */
    public volatile boolean finishing = false;
    public volatile boolean released = false;
    /**
     * After finish(), the number of frames still to be encoded.
     */
    public int framesLeft = 0;

    public MediaCodec encoder;
    public MediaMuxer muxer;
    public int trackIndex = -1;
    public boolean muxerStarted = false;
    public int width;
    public int height;
    public long firstFrameNanos = -1L;
    public long lastTimeUs = 0L;

    @Override
    public void start() {
        thread = new Thread(this, TAG);
        thread.start();
    }

    @Override
    public void finish() {
        // The count and the flag are set together under the list lock so takeFrame sees both at
        // once; frames added after this moment are not counted and are never encoded.
        List<Bitmap> list = frames;
        synchronized (list) {
            framesLeft = list.size();
            finishing = true;
        }
    }

    @Override
    public void release() {
        // Stops the worker at its next loop check; the stream is still ended and closed, but
        // completed stays false, so onFinished is not posted.
        released = true;
    }

    @Override
    public void run() {
        boolean completed = false;
        // After an encoder error the frames are still taken (and dropped), so that finish() is
        // answered all the same.
        boolean failed = false;
        while (!released) {
            Bitmap frame = takeFrame();
            if (frame != null) {
                if (!failed) {
                    try {
                        encodeFrame(frame);
                    } catch (Exception e) {
                        e.printStackTrace();
                        failed = true;
                    }
                }
                frame.recycle();
            } else if (finishing) {
                completed = true;
                break;
            } else {
                try {
                    // The 5 ms sleep keeps an idle worker from spinning; an interrupt leaves the
                    // loop without marking it completed.
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    break;
                }
            }
        }
        try {
            if (encoder != null && !failed) {
                // An empty input buffer flagged END_OF_STREAM, stamped just after the last frame,
                // makes the encoder flush, and drain(true) waits for that flush; with no free
                // buffer within 100 ms the flush is skipped and close() runs anyway.
                int index = encoder.dequeueInputBuffer(TIMEOUT_US * 10);
                if (index >= 0) {
                    encoder.queueInputBuffer(index, 0, 0, lastTimeUs + 1, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                    drain(true);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            close();
        }
        // Posted on the main looper, and only when finishing ended the loop, never after release()
        // or an interrupt.
        if (completed && listener != null) {
            final Listener l = listener;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    l.onFinished();
                }
            });
        }
    }

    /**
     * Oldest waiting frame, or null when there is none (or, after finish(), when the frames that
     * were there at that moment are done).
     */
    public Bitmap takeFrame() {
        List<Bitmap> list = frames;
        synchronized (list) {
            if (list.isEmpty()) return null;
            if (finishing) {
                // After finish(), frames beyond the count are refused: with framesLeft 3 and five
                // frames queued, three are returned and then null.
                if (framesLeft <= 0) return null;
                framesLeft--;
            }
            return list.remove(0);
        }
    }

    public void encodeFrame(Bitmap frame) throws IOException {
        if (frame.isRecycled()) return;
        if (encoder == null) prepareEncoder(frame);
        long now = System.nanoTime();
        if (firstFrameNanos < 0) firstFrameNanos = now;
        long timeUs = (now - firstFrameNanos) / 1000L;
        // Timestamps must strictly increase once past zero: measured times 0, 66000 and 66000 µs
        // become 0, 66000 and 66001.
        if (timeUs <= lastTimeUs && lastTimeUs > 0) timeUs = lastTimeUs + 1;
        lastTimeUs = timeUs;

        Bitmap scaled = frame;
        // A frame of another size or orientation is stretched to the encoder size, not cropped.
        if (frame.getWidth() != width || frame.getHeight() != height) {
            scaled = Bitmap.createScaledBitmap(frame, width, height, true);
        }
        int index = encoder.dequeueInputBuffer(TIMEOUT_US);
        // With no free input buffer the frame is dropped rather than holding up the queue.
        if (index >= 0) {
            Image image = encoder.getInputImage(index);
            if (image != null) {
                fillImage(image, scaled);
                // The size is the YUV 4:2:0 total: for 240x320, 76800 luma bytes plus two
                // 19200-byte chroma planes give 115200.
                encoder.queueInputBuffer(index, 0, width * height * 3 / 2, timeUs, 0);
            } else {
                encoder.queueInputBuffer(index, 0, 0, timeUs, 0);
            }
        }
        if (scaled != frame) scaled.recycle();
        drain(false);
    }

    public void prepareEncoder(Bitmap first) throws IOException {
        int w = videoWidth > 0 ? videoWidth : first.getWidth();
        int h = videoHeight > 0 ? videoHeight : first.getHeight();
        // Only orientation is compared, and a square frame counts as landscape: a 300x300 first
        // frame against 240x320 swaps to 320x240.
        if ((first.getHeight() > first.getWidth()) != (h > w)) {
            int t = w;
            w = h;
            h = t;
        }
        // The encoder wants even dimensions.
        width = w & ~1;
        height = h & ~1;
        MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, width, height);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);
        format.setInteger(MediaFormat.KEY_BIT_RATE, BIT_RATE);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
        encoder = MediaCodec.createEncoderByType(MIME_TYPE);
        encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        encoder.start();
        muxer = new MediaMuxer(outputFile, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        Log.d(TAG, "recording " + width + "x" + height + " to " + outputFile);
    }

    /**
     * ARGB to YUV 4:2:0 (BT.601 limited range), written through each plane's row and pixel
     * strides so that planar and semi-planar encoders both work.
     */
    public void fillImage(Image image, Bitmap bitmap) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] argb = new int[w * h];
        bitmap.getPixels(argb, 0, w, 0, 0, w, h);
        Image.Plane[] planes = image.getPlanes();
        // Plane 0 is Y at full size; planes 1 and 2 take every second pixel of every second row,
        // sampling the top-left pixel of each 2x2 block.
        for (int p = 0; p < 3; p++) {
            ByteBuffer buffer = planes[p].getBuffer();
            int rowStride = planes[p].getRowStride();
            int pixelStride = planes[p].getPixelStride();
            int shift = p == 0 ? 0 : 1;
            for (int y = 0; y < (h >> shift); y++) {
                for (int x = 0; x < (w >> shift); x++) {
                    int c = argb[(y << shift) * w + (x << shift)];
                    int r = (c >> 16) & 0xff;
                    int g = (c >> 8) & 0xff;
                    int b = c & 0xff;
                    int v;
                    if (p == 0) {
                        // Example: white gives Y 235 with U and V 128; black gives Y 16.
                        v = ((66 * r + 129 * g + 25 * b + 128) >> 8) + 16;
                    } else if (p == 1) {
                        v = ((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128;
                    } else {
                        v = ((112 * r - 94 * g - 18 * b + 128) >> 8) + 128;
                    }
                    // Absolute puts leave the buffer position alone, and with pixel stride 2
                    // interleaved chroma lands on every second byte.
                    buffer.put(y * rowStride + x * pixelStride, (byte) Math.max(0, Math.min(255, v)));
                }
            }
        }
    }

    /**
     * Moves encoded output to the muxer. At the end of the stream it waits (a bounded number of
     * times) for the encoder's last buffer.
     */
    public void drain(boolean endOfStream) {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        int idleTries = 0;
        while (true) {
            int index = encoder.dequeueOutputBuffer(info, TIMEOUT_US);
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                // Without end of stream the first empty poll ends the drain; at the end it allows
                // 100 empty polls, about a second, before giving up.
                if (!endOfStream || ++idleTries > 100) break;
            } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                trackIndex = muxer.addTrack(encoder.getOutputFormat());
                muxer.start();
                muxerStarted = true;
            } else if (index >= 0) {
                ByteBuffer data = encoder.getOutputBuffer(index);
                // Codec config data travels in the track format, so that buffer is released
                // without being written.
                if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) info.size = 0;
                if (data != null && info.size > 0 && muxerStarted) {
                    data.position(info.offset);
                    data.limit(info.offset + info.size);
                    muxer.writeSampleData(trackIndex, data, info);
                }
                encoder.releaseOutputBuffer(index, false);
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) break;
            }
        }
    }

    public void close() {
        if (encoder != null) {
            try {
                // Stop errors are only logged so that release() still runs on both objects;
                // nulling the fields makes a second close() do nothing.
                encoder.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
            encoder.release();
            encoder = null;
        }
        if (muxer != null) {
            try {
                if (muxerStarted) muxer.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
            muxer.release();
            muxer = null;
        }
    }
}
