/*
 * startRecording builds and starts an AudioRecord, then hands it to a new thread that runs
 * capture. capture writes a zero-size header, loops reading and writing samples while the volatile
 * recording flag holds, and in its finally block releases the recorder and rewrites the header
 * with the real sizes. stop clears that flag under the lock and joins the thread, so the file is
 * complete before stop returns. The volatile flags are the only state shared between the caller's
 * thread and the recording thread.
 */
package com.melvalia.voice.utils;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;

/**
 * Records the microphone (44100 Hz, mono, 16-bit PCM) on its own thread into the WAV file that the
 * listener's onAudioStartRecord returns. Pausing keeps the same file: buffers read while paused are
 * dropped.
 */
public class AudioRecording {

    private static final String TAG = "AudioRecording";

    private static final int SAMPLE_RATE = 44100;
    private static final int CHANNEL_CONFIG = AudioFormat.CHANNEL_IN_MONO;
    private static final int AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT;
    private static final int CHANNELS = 1;
    private static final int BITS_PER_SAMPLE = 16;
    /**
     * 12 bytes of RIFF chunk header, 24 bytes of fmt chunk and 8 bytes of data chunk header.
     */
    private static final int HEADER_SIZE = 44;

    /**
     * Posts onAudioRecordStopped to the main thread when stop runs on another thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private OnAudioRecordListener listener;
    /**
     * Volatile so the capture loop sees a stop without taking the lock.
     */
    private volatile boolean recording;
    private volatile boolean paused;
    private Thread recordThread;

    public AudioRecording() {
    }

    public void setOnAudioRecordListener(OnAudioRecordListener listener) {
        this.listener = listener;
    }

    public boolean isRecording() {
        return recording;
    }

    /**
     * Asks the listener for the file (on this thread), then records into it on a new thread.
     */
    public synchronized void startRecording() {
        // The listener is read once, so the same one gets every event of this take, even if it is
        // replaced meanwhile.
        final OnAudioRecordListener currentListener = listener;
        // Together with the synchronized block in stop, this check keeps a second capture thread
        // from being started over a running one.
        if (recording || currentListener == null) {
            return;
        }
        // Runs while holding this object's lock, so stop and another start wait until it returns.
        final File file = currentListener.onAudioStartRecord();
        if (file == null) {
            return;
        }
        int minBufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, CHANNEL_CONFIG, AUDIO_FORMAT);
        // getMinBufferSize reports an unsupported format or a query failure as a negative error
        // code.
        if (minBufferSize <= 0) {
            Log.e(TAG, "Unsupported recording format: " + minBufferSize);
            return;
        }
        final AudioRecord audioRecord;
        try {
            // The buffer size is in bytes. With a minimum of 3584 bytes it is 7168, and each read
            // takes 1792 samples, which is 3584 bytes.
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, CHANNEL_CONFIG,
                    AUDIO_FORMAT, minBufferSize * 2);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "Cannot create AudioRecord", e);
            return;
        }
        if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
            Log.e(TAG, "AudioRecord not initialized");
            // Released on every failure path so the native recorder is not held.
            audioRecord.release();
            return;
        }
        try {
            audioRecord.startRecording();
        } catch (IllegalStateException e) {
            Log.e(TAG, "Cannot start AudioRecord", e);
            audioRecord.release();
            return;
        }
        // One read takes half of the record buffer, in samples
        final int samplesPerRead = minBufferSize / 2;
        // Cleared before the flag below so a new take never starts paused, and both are set before
        // the thread starts so its loop runs.
        paused = false;
        recording = true;
        recordThread = new Thread(new Runnable() {
            @Override
            public void run() {
                capture(audioRecord, file, samplesPerRead, currentListener);
            }
        }, TAG);
        recordThread.start();
    }

    /**
     * Runs on the caller's thread without the lock; it does nothing unless recording and not
     * already paused.
     */
    public void pauseRecord() {
        if (recording && !paused) {
            paused = true;
            if (listener != null) {
                listener.onAudioRecordPaused();
            }
        }
    }

    public void resumeRecord() {
        if (recording && paused) {
            paused = false;
            if (listener != null) {
                listener.onAudioRecordResumed();
            }
        }
    }

    /**
     * Ends the capture, waits until the WAV file is complete, then calls onAudioRecordStopped on
     * the main thread.
     */
    public void stopRecording() {
        stop(true);
    }

    /**
     * Ends the capture and completes the WAV file without calling onAudioRecordStopped.
     */
    public void stopRecordingWithoutCB() {
        stop(false);
    }

    private void stop(boolean callback) {
        Thread thread;
        final OnAudioRecordListener currentListener = listener;
        // Only the first of two concurrent stop calls gets past this block; the join happens
        // outside it so other synchronized calls don't wait for the capture to end.
        synchronized (this) {
            if (!recording) {
                return;
            }
            recording = false;
            thread = recordThread;
            recordThread = null;
        }
        if (thread != null) {
            try {
                // Waits through capture's finally block, which rewrites the header, so the
                // callback below sees a finished file. The loop ends only after the read in
                // progress returns.
                thread.join();
            } catch (InterruptedException e) {
                // Restores the interrupt status that join cleared.
                Thread.currentThread().interrupt();
            }
        }
        if (callback && currentListener != null) {
            // Called directly on the main thread and posted from any other thread, so the listener
            // always hears of the stop on the main thread.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                currentListener.onAudioRecordStopped();
            } else {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        currentListener.onAudioRecordStopped();
                    }
                });
            }
        }
    }

    private void capture(AudioRecord audioRecord, File file, int samplesPerRead, OnAudioRecordListener currentListener) {
        RandomAccessFile out = null;
        long dataSize = 0;
        try {
            out = new RandomAccessFile(file, "rw");
            // Truncates an existing file so bytes of an older, longer take don't trail the new
            // one.
            out.setLength(0);
            // Reserves the 44 header bytes with sizes for no data; they are overwritten once the
            // real size is known.
            out.write(wavHeader(0));
            short[] buffer = new short[samplesPerRead];
            byte[] bytes = new byte[samplesPerRead * 2];
            while (recording) {
                int read = audioRecord.read(buffer, 0, buffer.length);
                if (read < 0) {
                    Log.e(TAG, "AudioRecord read error " + read);
                    break;
                }
                // Paused buffers are still read, which keeps the recorder drained, but they are
                // dropped.
                if (read == 0 || paused) {
                    continue;
                }
                for (int i = 0; i < read; i++) {
                    // Little-endian, low byte first: sample 0x1234 becomes 0x34 then 0x12, and -2
                    // becomes 0xFE then 0xFF.
                    bytes[i * 2] = (byte) buffer[i];
                    bytes[i * 2 + 1] = (byte) (buffer[i] >> 8);
                }
                out.write(bytes, 0, read * 2);
                dataSize += read * 2;
                if (currentListener != null) {
                    // copyOf gives the listener its own array of exactly read samples, because
                    // buffer is overwritten by the next read.
                    currentListener.onAudioRecordRunning(new AudioChunk(Arrays.copyOf(buffer, read)));
                }
            }
        } catch (IOException e) {
            Log.e(TAG, "Cannot write " + file, e);
        } finally {
            // stop throws IllegalStateException when the recorder isn't recording; it is ignored
            // so release and the header rewrite still run.
            try {
                audioRecord.stop();
            } catch (IllegalStateException ignore) {
            }
            audioRecord.release();
            if (out != null) {
                try {
                    // Back to the start of the file to replace the placeholder header with the
                    // final sizes.
                    out.seek(0);
                    out.write(wavHeader(dataSize));
                    out.close();
                } catch (IOException e) {
                    Log.e(TAG, "Cannot finish " + file, e);
                }
            }
        }
    }

    /**
     * The 44-byte header of a PCM WAV file holding dataSize bytes of samples.
     */
    private static byte[] wavHeader(long dataSize) {
        // 44100 × 1 × 16 / 8 = 88200 bytes per second.
        int byteRate = SAMPLE_RATE * CHANNELS * BITS_PER_SAMPLE / 8;
        byte[] header = new byte[HEADER_SIZE];
        writeAscii(header, 0, "RIFF");
        // The RIFF size counts everything after its own 8 bytes: one second of 88200 data bytes
        // gives 88236.
        writeInt(header, 4, (int) (dataSize + HEADER_SIZE - 8));
        writeAscii(header, 8, "WAVE");
        writeAscii(header, 12, "fmt ");
        writeInt(header, 16, 16);
        // Format 1 is uncompressed PCM; the fmt chunk above is 16 bytes long for PCM.
        writeShort(header, 20, 1);
        writeShort(header, 22, CHANNELS);
        writeInt(header, 24, SAMPLE_RATE);
        writeInt(header, 28, byteRate);
        // Bytes per sample frame: 1 × 16 / 8 = 2.
        writeShort(header, 32, CHANNELS * BITS_PER_SAMPLE / 8);
        writeShort(header, 34, BITS_PER_SAMPLE);
        writeAscii(header, 36, "data");
        writeInt(header, 40, (int) dataSize);
        return header;
    }

    private static void writeAscii(byte[] target, int offset, String text) {
        for (int i = 0; i < text.length(); i++) {
            target[offset + i] = (byte) text.charAt(i);
        }
    }

    /**
     * Little-endian, low byte first.
     */
    private static void writeInt(byte[] target, int offset, int value) {
        target[offset] = (byte) value;
        target[offset + 1] = (byte) (value >> 8);
        target[offset + 2] = (byte) (value >> 16);
        target[offset + 3] = (byte) (value >> 24);
    }

    private static void writeShort(byte[] target, int offset, int value) {
        target[offset] = (byte) value;
        target[offset + 1] = (byte) (value >> 8);
    }
}
