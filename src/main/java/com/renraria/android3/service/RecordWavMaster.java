/*
 * Captures microphone audio on a background thread and stores it as a WAV file. recordWavStart
 * creates the destination file and starts AudioRecord, then hands both to a writer thread that
 * streams PCM bytes until mIsRecording turns false. recordWavStop and releaseRecord both go
 * through finishRecording, which clears the flag, joins the writer so the header has been filled
 * in, and then stops the recorder. The volatile flag is the only signal between the caller's
 * thread and the writer. recordWavStop only stops the recorder; releaseRecord is what frees it.
 */
package com.renraria.android3.service;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Records raw microphone audio (16-bit PCM, mono, 44.1 kHz) with AudioRecord into a .wav file in
 * the app's music directory. Needs the RECORD_AUDIO permission.
 */
public class RecordWavMaster {
    private static final String TAG = RecordWavMaster.class.getSimpleName();

    private static final int SAMPLE_RATE = 44100;
    private static final int CHANNEL_CONFIG = AudioFormat.CHANNEL_IN_MONO;
    private static final int AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT;
    private static final int CHANNELS = 1;
    private static final int BITS_PER_SAMPLE = 16;
    /**
     * Bytes reserved at the start of the file and the size of the array wavHeader fills, so the
     * PCM data always begins at offset 44.
     */
    private static final int HEADER_SIZE = 44;

    private final Context mContext;
    private AudioRecord mAudioRecord;
    private Thread mRecordingThread;
    /**
     * Volatile so the writer thread sees the false stored by finishRecording; otherwise its loop
     * could keep running.
     */
    private volatile boolean mIsRecording = false;
    /**
     * Path of the latest started recording; it is kept after stopping so recordWavStop can return
     * it, and it is null until a recording has started.
     */
    private String mWavPath;

    public RecordWavMaster(Context context) {
        mContext = context;
    }

    /**
     * Starts a new recording into a fresh file; does nothing while a recording is running.
     */
    public void recordWavStart() {
        if (mIsRecording) {
            return;
        }
        final File wavFile;
        try {
            wavFile = createDestinationFile();
        } catch (IOException e) {
            Log.e(TAG, "Could not create the wav file", e);
            return;
        }
        // getMinBufferSize returns a negative error code for unsupported settings, and the max
        // turns that into 4096. The same size is used for each read: at 44100 samples times 2
        // bytes = 88200 bytes per second, 4096 bytes is about 46 ms of audio.
        final int bufferSize = Math.max(AudioRecord.getMinBufferSize(SAMPLE_RATE, CHANNEL_CONFIG, AUDIO_FORMAT), 4096);
        try {
            mAudioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, CHANNEL_CONFIG, AUDIO_FORMAT, bufferSize);
            mAudioRecord.startRecording();
        } catch (RuntimeException e) {
            // No permission or no microphone
            Log.e(TAG, "Could not start recording", e);
            // Frees a recorder that was built but could not start, so a later recordWavStart
            // creates a new one.
            releaseRecord();
            return;
        }
        mWavPath = wavFile.getAbsolutePath();
        // Set before the thread starts so the first loop check in writeAudioData sees true.
        mIsRecording = true;
        // The thread reads from this local reference rather than the field, which releaseRecord
        // sets to null.
        final AudioRecord audioRecord = mAudioRecord;
        mRecordingThread = new Thread(() -> writeAudioData(audioRecord, wavFile, bufferSize), "RecordWavMaster");
        mRecordingThread.start();
    }

    /**
     * Stops the recording, waits until the file is complete and returns its path (null when
     * nothing was recorded).
     */
    public String recordWavStop() {
        finishRecording();
        return mWavPath;
    }

    /**
     * Ends any running recording and frees the microphone; safe to call more than once.
     */
    public void releaseRecord() {
        finishRecording();
        if (mAudioRecord != null) {
            mAudioRecord.release();
            mAudioRecord = null;
        }
    }

    private void finishRecording() {
        // The flag is cleared first and join waits for the current read to return and the header
        // to be written. The recorder is stopped only after that, so when recordWavStop returns
        // the file is complete.
        mIsRecording = false;
        if (mRecordingThread != null) {
            try {
                mRecordingThread.join();
            } catch (InterruptedException e) {
                // Restores the interrupt status so the caller can still see it.
                Thread.currentThread().interrupt();
            }
            mRecordingThread = null;
        }
        // Checking the state lets repeated calls, and a recorder that never started, skip stop().
        if (mAudioRecord != null && mAudioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
            mAudioRecord.stop();
        }
    }

    private void writeAudioData(AudioRecord audioRecord, File wavFile, int bufferSize) {
        byte[] buffer = new byte[bufferSize];
        long dataLength = 0;
        try (RandomAccessFile out = new RandomAccessFile(wavFile, "rw")) {
            // Drops anything already in the file before the placeholder header is written.
            out.setLength(0);
            // The header is written last, once the data length is known
            out.write(new byte[HEADER_SIZE]);
            while (mIsRecording) {
                // Returns the number of bytes read or a negative error code. A zero-length read is
                // simply tried again.
                int read = audioRecord.read(buffer, 0, buffer.length);
                if (read > 0) {
                    out.write(buffer, 0, read);
                    dataLength += read;
                } else if (read < 0) {
                    Log.e(TAG, "AudioRecord read error " + read);
                    break;
                }
            }
            // Reached after a normal stop and also after a read error, so the header always
            // matches the bytes written so far.
            out.seek(0);
            out.write(wavHeader(dataLength));
        } catch (IOException e) {
            Log.e(TAG, "Could not write the wav file", e);
        }
    }

    /**
     * The 44-byte RIFF/WAVE header for PCM data of the given length in bytes.
     */
    private static byte[] wavHeader(long dataLength) {
        // 44100 * 1 * 16 / 8 = 88200 bytes per second, and each sample frame is 1 * 16 / 8 = 2
        // bytes.
        long byteRate = (long) SAMPLE_RATE * CHANNELS * BITS_PER_SAMPLE / 8;
        int blockAlign = CHANNELS * BITS_PER_SAMPLE / 8;
        byte[] header = new byte[HEADER_SIZE];
        writeString(header, 0, "RIFF");
        // The RIFF size counts everything after its own 8 bytes: 44 - 8 = 36 plus the data. For
        // one second of audio that is 88200 + 36 = 88236.
        writeInt(header, 4, dataLength + 36);
        writeString(header, 8, "WAVE");
        writeString(header, 12, "fmt ");
        // Length of the PCM fmt chunk body that follows (offsets 20 to 35).
        writeInt(header, 16, 16);
        writeShort(header, 20, 1); // PCM
        writeShort(header, 22, CHANNELS);
        writeInt(header, 24, SAMPLE_RATE);
        writeInt(header, 28, byteRate);
        writeShort(header, 32, blockAlign);
        writeShort(header, 34, BITS_PER_SAMPLE);
        writeString(header, 36, "data");
        writeInt(header, 40, dataLength);
        return header;
    }

    private static void writeString(byte[] target, int offset, String value) {
        for (int i = 0; i < value.length(); i++) {
            // Each char becomes one byte, which is exact only for the ASCII chunk tags used here.
            target[offset + i] = (byte) value.charAt(i);
        }
    }

    /**
     * Little-endian, low byte first, and only the low 32 bits are kept. For example, 88236 =
     * 0x158AC becomes AC 58 01 00.
     */
    private static void writeInt(byte[] target, int offset, long value) {
        target[offset] = (byte) (value & 0xff);
        target[offset + 1] = (byte) ((value >> 8) & 0xff);
        target[offset + 2] = (byte) ((value >> 16) & 0xff);
        target[offset + 3] = (byte) ((value >> 24) & 0xff);
    }

    private static void writeShort(byte[] target, int offset, int value) {
        target[offset] = (byte) (value & 0xff);
        target[offset + 1] = (byte) ((value >> 8) & 0xff);
    }

    private File createDestinationFile() throws IOException {
        // Timestamped audio file in the app's music directory, as for the other recordings
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String fileName = timeStamp + "_MW";
        File storageDir = mContext.getExternalFilesDir(Environment.DIRECTORY_MUSIC);
        // createTempFile adds generated characters to the prefix and creates the file empty, so
        // two starts in the same second still get separate files.
        return File.createTempFile(fileName, ".wav", storageDir);
    }
}
