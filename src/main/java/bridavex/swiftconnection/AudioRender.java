/*
 * Opens a streaming AudioTrack and starts it in the constructor, so writeAudio only queues bytes
 * for playback; release stops and frees the track, and no write may follow it.
 */
package bridavex.swiftconnection;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

/**
 * Plays the 16-bit mono PCM that the media dispatcher hands it (writeAudio, called from the
 * native layer) through an AudioTrack.
 */
public class AudioRender {

    private static final int SAMPLE_RATE = 8000;

    private final AudioTrack mTrack;

    public AudioRender() {
        int size = AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        // The buffer is the larger of the platform minimum and 8192 bytes; at 8000 mono 16-bit
        // samples a second (16000 bytes), 8192 bytes hold 512 ms.
        mTrack = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT, Math.max(size, 8192), AudioTrack.MODE_STREAM);
        mTrack.play();
    }

    void writeAudio(byte[] pcm, int length) {
        mTrack.write(pcm, 0, length);
    }

    public void release() {
        mTrack.stop();
        mTrack.release();
    }
}
