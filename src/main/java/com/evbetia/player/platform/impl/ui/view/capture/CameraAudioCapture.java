/*
 * Plays captured audio straight back out. initAudio builds an AudioRecord and an AudioTrack with
 * one shared format (44100 Hz, left and right channels, 16-bit PCM) and one buffer size. start
 * begins recording and playback, then launches a reader thread that copies 256-byte chunks from
 * the recorder into the track. The volatile isRecording flag is shared by the calling thread and
 * the reader, and clearing it is what ends the reader loop. stop clears the flag, stops the
 * recorder, joins the reader and only then stops the track. release frees both objects.
 */
package com.evbetia.player.platform.impl.ui.view.capture;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Build;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.log.ObjectLogger;

import java.util.Collections;
import java.util.HashSet;

public class CameraAudioCapture {

    /**
     * Audio source id used instead of CAMCORDER on models listed in tryRealtekModels.
     */
    public final static int HDMIRX = 9;

    /**
     * Exact Build.MODEL strings that isRealtekModel compares against.
     */
    public final static HashSet<String> tryRealtekModels = new HashSet<>(Collections.singletonList("Realtek Kylin 32-bit OTT"));

    public final static HashSet<String> tryRKModels = new HashSet<>(Collections.singletonList("rk3288"));

    public final ObjectLogger log = new ObjectLogger(AppContext.logger(), this);

    public AudioTrack audioTrack;

    public AudioRecord audioRecord;

    /**
     * Written by start and stop on the caller's thread and read by the reader loop on another
     * thread, hence volatile.
     */
    public volatile boolean isRecording = false;

    public Thread pullingThread;

    public CameraAudioCapture() {
        initAudio();
    }

    public final void initAudio() {
        int captureID = isRealtekModel() ? HDMIRX : MediaRecorder.AudioSource.CAMCORDER;
        int channerlconfig = AudioFormat.CHANNEL_IN_LEFT | AudioFormat.CHANNEL_IN_RIGHT;
        int sampleRateInHz = 44100;
        int encodingBitrate = AudioFormat.ENCODING_PCM_16BIT;
        // The same buffer size is passed to both the recorder and the track.
        int bufferSizeInBytes = AudioTrack.getMinBufferSize(sampleRateInHz, channerlconfig, encodingBitrate);
        try {
            AudioFormat audioFormat = new AudioFormat.Builder()
                    .setEncoding(encodingBitrate)
                    .setSampleRate(sampleRateInHz)
                    .setChannelMask(channerlconfig)
                    .build();
            audioRecord = new AudioRecord.Builder()
                    .setAudioSource(captureID)
                    .setAudioFormat(audioFormat)
                    .setBufferSizeInBytes(bufferSizeInBytes)
                    .build();

            audioTrack = new AudioTrack.Builder()
                    .setAudioFormat(new AudioFormat.Builder().setEncoding(encodingBitrate)
                            .setSampleRate(sampleRateInHz)
                            .setChannelMask(channerlconfig)
                            .build())
                    .setBufferSizeInBytes(bufferSizeInBytes)
                    .setTransferMode(AudioTrack.MODE_STREAM)
                    .build();
        } catch (Exception e) {
            // A failure here leaves every object not yet built as null, and start, playAudio and
            // release each check for null before use.
            log.trace("initAudio error: " + e);
        }
    }

    public void start() {
        // Runs only when a recorder exists and neither AudioRecord's state nor the flag says
        // recording, so repeated calls don't launch a second reader thread.
        if (audioRecord != null && audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING && !isRecording) {
            try {
                audioRecord.startRecording();
            } catch (Exception e) {
                // A failed startRecording is only logged; the track still plays, the flag is set
                // and the reader is started.
                log.trace("startRecording error: " + e);
            }

            if (audioTrack != null) {
                audioTrack.play();
            }

            // The flag must be true before the thread starts, or the loop condition fails on its
            // first check and the reader exits at once.
            isRecording = true;
            startPullingData();
        }
    }

    public void stop() {
        log.trace("stop");
        try {
            // Clearing the flag first lets the reader leave its loop after its current read,
            // before the recorder is stopped under it.
            isRecording = false;

            if (audioRecord != null) {
                audioRecord.stop();
            }

            // The reader thread is waited for, so a start right after this stop runs only one.
            Thread thread = pullingThread;
            // Joining from the reader thread itself would wait on itself forever, so that case
            // skips the join.
            if (thread != null && thread != Thread.currentThread()) {
                try {
                    thread.join();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            pullingThread = null;

            if (audioTrack != null) {
                // flush discards audio written but not yet played, so a later start doesn't replay
                // stale chunks.
                audioTrack.flush();
                audioTrack.stop();
            }

        } catch (Exception e) {
            log.trace("stop error: " + e);
        }
    }

    public void release() {
        log.trace("release");
        try {
            if (audioRecord != null) {
                audioRecord.release();
            }

            if (audioTrack != null) {
                audioTrack.release();
                // Only the track field is nulled, which turns playAudio and checkPlayerState into
                // no-ops afterwards.
                audioTrack = null;
            }
        } catch (Exception e) {
            log.trace("release error: " + e);
        }
    }

    public final void playAudio(byte[] buffer, int bufferReadResult) {
        try {
            checkPlayerState();

            if (audioTrack != null) {
                // The non-blocking write returns at once and its count is ignored, so bytes that
                // don't fit in the track buffer are dropped instead of stalling the reader.
                audioTrack.write(buffer, 0, bufferReadResult, AudioTrack.WRITE_NON_BLOCKING);
            }

        } catch (Exception e) {
            log.trace("playAudio error: " + e);
        }
    }

    /**
     * Called before every write: a paused or stopped track is put back into play, so the next
     * chunk is heard again.
     */
    public final void checkPlayerState() {
        if (audioTrack != null) {
            try {
                int playSate = audioTrack.getPlayState();
                switch (playSate) {
                    case AudioTrack.PLAYSTATE_PLAYING:
                        break;
                    case AudioTrack.PLAYSTATE_PAUSED:
                    case AudioTrack.PLAYSTATE_STOPPED:
                        audioTrack.play();
                        break;
                }
            } catch (IllegalStateException e) {
                log.trace("CheckPlayerState error: " + e);
            }
        }
    }

    public final void startPullingData() {

        // 256 bytes hold 64 frames of stereo 16-bit audio (256 / 2 channels / 2 bytes).
        final int MIN_BUFFER_SIZE = 256;

        pullingThread = new Thread() {

            public void run() {

                byte[] data = new byte[MIN_BUFFER_SIZE];
                // Starts at 1 so the loop is entered. The loop ends when the flag is cleared or a
                // read returns zero or less.
                int bufferReadResult = 1;
                while (isRecording && bufferReadResult > 0) {
                    bufferReadResult = audioRecord.read(data, 0, MIN_BUFFER_SIZE);
                    if (bufferReadResult > 0) {
                        playAudio(data, bufferReadResult);
                    }
                }

                // Only a negative read result is logged as an error; zero ends the loop silently.
                if (bufferReadResult < 0) {
                    log.error("audioRecord read error. error code: " + bufferReadResult);
                }
            }
        };
        pullingThread.start();
    }

    public final boolean isRealtekModel() {
        return tryRealtekModels.contains(Build.MODEL);
    }
}
