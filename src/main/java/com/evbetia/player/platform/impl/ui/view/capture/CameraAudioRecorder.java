/*
 * Captures microphone audio and plays it straight back through a playback track as a live monitor.
 * The constructor sizes one buffer from the playback minimum for 48 kHz stereo 16-bit PCM and, on
 * API 23 and later, builds both the recorder and the track. start() begins recording and playback
 * and spawns a thread that loops reading recorder buffers into playAudio. stop() clears the shared
 * volatile isRecording flag, waits for that thread and halts both devices, and release() frees
 * them. The public methods log failures instead of throwing.
 */
package com.evbetia.player.platform.impl.ui.view.capture;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Build;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.log.ObjectLogger;

public class CameraAudioRecorder {
    private ObjectLogger log = new ObjectLogger(AppContext.logger(), this);

    /**
     * Volatile because callers write it while the pulling thread reads it in its loop condition.
     */
    private volatile boolean isRecording = false;

    private Thread pullingThread = null;

    private AudioRecord audioRecord = null;
    private AudioTrack audioTrack = null;

    /**
     * Used as the recorder buffer size and the length of each read; the track gets twice this, so
     * two full reads fit in it.
     */
    private final int bufferSize;

    public CameraAudioRecorder() {
        bufferSize = AudioTrack.getMinBufferSize(48000,
                AudioFormat.CHANNEL_OUT_STEREO,
                AudioFormat.ENCODING_PCM_16BIT);

        try {
            AudioFormat mAudioFormat = null;

            // Below API 23 neither object is built and both stay null; the later null checks on
            // audioTrack cover that case.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                mAudioFormat = new AudioFormat.Builder().setEncoding(AudioFormat.ENCODING_PCM_16BIT).setSampleRate(48000).setChannelMask(AudioFormat.CHANNEL_IN_STEREO).build();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                audioRecord = new AudioRecord.Builder().setAudioSource(MediaRecorder.AudioSource.UNPROCESSED).setAudioFormat(mAudioFormat).setBufferSizeInBytes(bufferSize).build();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                audioTrack = new AudioTrack.Builder().
                        setAudioFormat(new AudioFormat.Builder().setEncoding(AudioFormat.ENCODING_PCM_16BIT).setSampleRate(48000).setChannelMask(AudioFormat.CHANNEL_IN_STEREO).build()).
                        setBufferSizeInBytes(bufferSize * 2).
                        setTransferMode(AudioTrack.MODE_STREAM).
                        build();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                audioTrack.setVolume(0.8f);
        } catch (Exception e) {
            log.trace("error: " + e);
        }
    }

    public void start() {
        log.trace("start");

        try {
            // Every start while not recording builds a fresh AudioRecord, releasing the previous one;
            // below API 23 neither is built, so audioRecord stays null.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !isRecording) {
                if (audioRecord != null)
                    audioRecord.release();
                audioRecord = new AudioRecord.Builder().setAudioSource(MediaRecorder.AudioSource.UNPROCESSED).setAudioFormat(new AudioFormat.Builder().setEncoding(AudioFormat.ENCODING_PCM_16BIT).setSampleRate(48000).setChannelMask(AudioFormat.CHANNEL_IN_STEREO).build()).setBufferSizeInBytes(bufferSize).build();
            }

            // Taken before starting and used only in the failure log message.
            int st = audioRecord.getRecordingState();
            // Both conditions must hold, so a second start while running does nothing and never
            // spawns a second pulling thread.
            if (audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING && !isRecording) {
                try {
                    audioRecord.startRecording();
                } catch (Exception e) {
                    log.trace("startRecording error: " + st);
                }

                if (audioTrack != null)
                    audioTrack.play();

                // Must be set before the thread starts, because its loop exits at once if the flag
                // is still false.
                isRecording = true;

                startPullingData();
            }
        } catch (Exception e) {
            log.trace("start error: " + e);
        }
    }

    public void stop() {
        log.trace("stop");

        try {
            // Cleared first so the pulling thread leaves its loop, then waited for.
            isRecording = false;

            Thread thread = pullingThread;
            // Skips the join when stop runs on the pulling thread itself, which would otherwise
            // wait on itself forever.
            if (thread != null && thread != Thread.currentThread()) {
                try {
                    thread.join();
                } catch (InterruptedException e) {
                    // Restores the interrupt status that the caught exception cleared.
                    Thread.currentThread().interrupt();
                }
            }
            pullingThread = null;

            // The recorder is stopped only after the thread has exited, so no read is still
            // running against it.
            audioRecord.stop();

            if (audioTrack != null) {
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
            audioRecord.release();

            if (audioTrack != null) {
                audioTrack.release();
                // Nulled so later playAudio and stop calls skip the track; audioRecord is rebuilt
                // by start on API 23 and later instead.
                audioTrack = null;
            }
        } catch (Exception e) {
            log.trace("release error: " + e);
        }
    }

    public void playAudio(byte[] buffer, int size) {
        try {
            // Restarts a stopped or paused track, for example after stop(), so written data is
            // heard again.
            CheckPlayerState();

            if (audioTrack != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    audioTrack.write(buffer, 0, size, AudioTrack.WRITE_NON_BLOCKING);

                audioTrack.flush();
            }
        } catch (Exception e) {
            log.trace("playAudio error: " + e);
        }
    }

    private void CheckPlayerState() {
        if (audioTrack != null) {
            try {
                int state = audioTrack.getPlayState();

                switch (state) {
                    case AudioTrack.PLAYSTATE_STOPPED:
                    case AudioTrack.PLAYSTATE_PAUSED:
                        audioTrack.play();
                        break;
                }
            } catch (IllegalStateException e) {
                log.trace("CheckPlayerState error: " + e);
            }
        }
    }

    // Feeds recorded audio straight to the playback track until recording stops or a read fails
    private void startPullingData() {
        Thread thread = new Thread() {
            @Override
            public void run() {
                int size = 0;
                // read returns a negative error code on failure, which ends the loop; a read of
                // zero keeps it going.
                while (isRecording && size >= 0) {
                    byte[] buf = new byte[bufferSize];

                    size = audioRecord.read(buf, 0, bufferSize);
                    if (size > 0)
                        playAudio(buf, buf.length);
                }
            }
        };

        pullingThread = thread;
        thread.start();
    }
}
