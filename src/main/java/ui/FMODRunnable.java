/*
 * Runs the native sound engine's whole life on one thread: it starts the engine, polls the shared
 * mode flag and shuts the engine down.
 */
package ui;

import com.velnetix.potenzadrive.FMODService;

import org.fmod.FMOD;

import l2.SoundState;
import util.ActivityUtils;

/**
 * The sound thread's work: initialises the native sound engine for the given sound banks, keeps it
 * up while SoundState.mode is not 0, then terminates it, closes FMOD and clears
 * FMODService.thread so that a later start runs again.
 */
public final class FMODRunnable implements Runnable {
    /**
     * Fixed settings passed to initializeFMOD: a 48 kHz sample rate, a buffer size of 512 and up
     * to 32 channels.
     */
    public static final int SAMPLE_RATE = 48000;
    public static final int BUFFER_SIZE = 512;
    public static final int MAX_CHANNELS = 32;

    public final int soundbanksVersion;

    public FMODRunnable(int soundbanksVersion) {
        this.soundbanksVersion = soundbanksVersion;
    }

    @Override
    public void run() {
        // The sound banks version is handed on as the output value.
        FMODService.initializeFMOD(SAMPLE_RATE, BUFFER_SIZE, 0, 0, 0, soundbanksVersion, false, MAX_CHANNELS);
        // Polls every 50 ms, so the engine stops within about 50 ms of mode turning 0; if mode is
        // already 0, it shuts down at once.
        while (SoundState.mode != 0) {
            ActivityUtils.sleep(50, false);
        }
        FMODService.terminateFMOD();
        FMOD.close();
        // Cleared only after close, so while thread is still set the old engine may still be
        // shutting down.
        FMODService.thread = null;
    }
}
