/*
 * Reads 44.1 kHz mono 16-bit PCM from the microphone in chunks of the minimum buffer size and
 * sends each chunk as one RTP packet. The loop ends when quit sets the flag, a read returns an
 * error, a send fails because the session closed, or setup throws (for example on an error value
 * from getMinBufferSize). In every case the recorder is released and audioCaptureStopped is called
 * on this thread.
 */
package com.lantemex.smartcast.tasks;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.lantemex.smartcast.IAirplaySrvListener;
import com.lantemex.smartcast.airplay.AirplayClient;

/** Sends the mic until quit() or the session closes. */
public class AudioRecorder extends Thread {
    private static final int SAMPLE_RATE = 44100;
    private final IAirplaySrvListener mListener;
    private final AirplayClient mAirplayClient;
    private volatile boolean mQuit;

    public AudioRecorder(IAirplaySrvListener listener, AirplayClient client) {
        mListener = listener;
        mAirplayClient = client;
    }

    /**
     * Blocks until run has finished, so the listener has already been called when this returns,
     * unless the wait is interrupted.
     */
    public void quit() {
        mQuit = true;
        try {
            join();
        } catch (InterruptedException ignored) {
        }
    }

    @Override
    public void run() {
        int size = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        AudioRecord record = null;
        try {
            record = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, size);
            byte[] buffer = new byte[size];
            record.startRecording();
            while (!mQuit) {
                int read = record.read(buffer, 0, size);
                // A read of 0 still sends a header-only packet that leaves the timestamp
                // unchanged.
                if (read < 0 || !mAirplayClient.SendAudioPacket(buffer, read))
                    break;
            }
        } catch (Exception ignored) {
        } finally {
            if (record != null)
                record.release();
        }
        mListener.audioCaptureStopped();
    }
}
