/*
 * Holds the single shared flag that keeps the sound thread alive.
 */
package l2;

/**
 * The engine sound's play mode: 1 while the vehicle screen plays it, 0 when it is stopped. The
 * sound thread (ui.FMODRunnable) runs until the mode is back at 0.
 */
public final class SoundState {
    /**
     * volatile, so the sound thread's polling loop sees a write from another thread without
     * further locking.
     */
    public static volatile int mode;

    private SoundState() {
    }
}
