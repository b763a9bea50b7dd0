/*
 * Keeps the audio manager and this listener in statics, so request works from any caller once the
 * vehicle screen has set both. Focus changes then pause or resume FMODService's stream, and a
 * resume also depends on VehicleActivity.isPlaying.
 */
package w2;

import android.media.AudioManager;

import com.velnetix.potenzadrive.FMODService;
import com.velnetix.potenzadrive.VehicleActivity;

/**
 * The engine sound's audio focus. The vehicle screen sets the audio manager and this listener;
 * the engine start requests the focus and back abandons it. While another app holds the focus the
 * audio stream is paused, and it resumes with the focus while the sound plays.
 */
public final class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {
    public static AudioManager audioManager;
    public static AudioFocusHelper listener;

    /**
     * Asks for the music stream's focus; true when it is granted.
     */
    @SuppressWarnings("deprecation")
    public static boolean request() {
        // If either static is unset, the method returns false without asking the system.
        return audioManager != null && listener != null
                && audioManager.requestAudioFocus(listener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // Only a full gain resumes the stream, and only while the sound is playing.
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            if (VehicleActivity.isPlaying) FMODService.requestAudioStream(true);
        } else {
            // Every other change, including transient and can-duck losses, pauses the stream.
            FMODService.requestAudioStream(false);
        }
    }
}
