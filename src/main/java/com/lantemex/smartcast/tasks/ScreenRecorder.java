/*
 * Encodes the screen to H.264 and sends each encoder output buffer through the client: type 1 for
 * codec config, 0 for frames, and type 2 as a heartbeat after a full second without output. The
 * media projection draws a virtual display onto the encoder's input surface. The setters must be
 * called before start, because run reads them only once. The loop ends on quit, on the
 * projection's stop callback, on a failed send or on an exception. Cleanup then releases what was
 * created and calls screenCaptureStopped on this thread.
 */
package com.lantemex.smartcast.tasks;

import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.projection.MediaProjection;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Surface;

import com.lantemex.smartcast.IAirplaySrvListener;
import com.lantemex.smartcast.airplay.AirplayClient;

import java.nio.ByteBuffer;

/** Sends the screen as H.264, and a heartbeat after each second with no frame, until quit() or the session closes. */
public class ScreenRecorder extends Thread {
    private static final String TAG = "ScreenRecorder";
    private static final int BIT_RATE = 4000000;
    private final IAirplaySrvListener mListener;
    private final Display mDisplay;
    private final MediaProjection mMediaProjection;
    private final AirplayClient mAirplayClient;
    private boolean mResolutionOptimize;
    private boolean mHighVideoRate;
    private volatile boolean mQuit;

    public ScreenRecorder(IAirplaySrvListener listener, Display display, MediaProjection projection, AirplayClient client) {
        super(TAG);
        mListener = listener;
        mDisplay = display;
        mMediaProjection = projection;
        mAirplayClient = client;
    }

    public void setResolutionOptimize(boolean optimize) {
        mResolutionOptimize = optimize;
    }

    public void setHighVideoRate(boolean highRate) {
        mHighVideoRate = highRate;
    }

    public boolean getStatus() {
        return isAlive();
    }

    public void quit() {
        mQuit = true;
        try {
            join();
        } catch (InterruptedException ignored) {
        }
    }

    @Override
    public void run() {
        DisplayMetrics metrics = new DisplayMetrics();
        mDisplay.getRealMetrics(metrics);
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;
        if (mResolutionOptimize) {
            // Halves each dimension and clears the low bit so that both stay even: 1082 becomes
            // 541, then 540.
            width = width / 2 & ~1;
            height = height / 2 & ~1;
        }
        MediaProjection.Callback callback = new MediaProjection.Callback() {
            @Override
            public void onStop() {
                // Called on the main looper; the loop sees the flag within one 100 ms dequeue
                // wait.
                mQuit = true;
            }
        };
        MediaCodec codec = null;
        Surface surface = null;
        VirtualDisplay display = null;
        try {
            MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
            // 4 Mbit/s, or 8 Mbit/s with the high rate option.
            format.setInteger(MediaFormat.KEY_BIT_RATE, mHighVideoRate ? 2 * BIT_RATE : BIT_RATE);
            format.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
            // One key frame per second.
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
            codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            surface = codec.createInputSurface();
            codec.start();
            // Android 14 wants a callback before the virtual display.
            mMediaProjection.registerCallback(callback, new Handler(Looper.getMainLooper()));
            display = mMediaProjection.createVirtualDisplay(TAG, width, height, metrics.densityDpi,
                    DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC, surface, null, null);
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            long lastSent = System.nanoTime();
            boolean sent = true;
            while (!mQuit && sent) {
                // Waits at most 100 ms so that the quit flag and the heartbeat clock are checked
                // often; negative results such as try-again fall through to the heartbeat branch.
                int index = codec.dequeueOutputBuffer(info, 100000);
                if (index >= 0) {
                    int type = (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0 ? 1 : 0;
                    // The codec sets the buffer's position and limit to the output data, so the
                    // packet length equals info.size; the buffer is returned to the codec only
                    // after it has been sent.
                    sent = mAirplayClient.SendVideoPacket(type, codec.getOutputBuffer(index), info.presentationTimeUs);
                    codec.releaseOutputBuffer(index, false);
                    lastSent = System.nanoTime();
                } else if (System.nanoTime() - lastSent >= 1000000000L) {
                    lastSent = System.nanoTime();
                    // The heartbeat has no payload, and its time is the current nanoTime in
                    // microseconds.
                    sent = mAirplayClient.SendVideoPacket(2, ByteBuffer.allocate(0), lastSent / 1000);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "screen capture failed", e);
        }
        // Runs after any exception as well; the virtual display that draws into the surface is
        // released before the codec and the surface.
        mMediaProjection.unregisterCallback(callback);
        if (display != null)
            display.release();
        if (codec != null)
            codec.release();
        if (surface != null)
            surface.release();
        mListener.screenCaptureStopped();
    }
}
