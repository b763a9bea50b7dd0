/*
 * Static bridge from Java to native audio code: start() initialises the FMOD library with the
 * activity and launches one FMODRunnable worker thread, and the setters pass driving mode, exhaust
 * position, RPM limits, volume and stream requests on to native methods. The shared thread field
 * acts as the gate. Until start() has set it, every setter returns without calling native code,
 * while initializeFMOD and terminateFMOD call through regardless.
 */
package com.velnetix.potenzadrive;

import org.fmod.FMOD;

import ui.FMODRunnable;

public abstract class FMODService
{
    /**
     * Volatile so a value written by start() on one thread is seen by setters called on others.
     * Nothing in this class sets it back to null, so after the first start() any further start
     * calls do nothing.
     */
    public static volatile Thread thread;

    /**
     * Forwards every argument unchanged and fixes the trailing isDebug flag to false.
     */
    public static void initializeFMOD(int sampleRate, int bufferSize, int driverID, int smpteMode, int outputType, int outputValue, boolean retainData, int maxChannels)
    {
        initializeFMODFromJNI(sampleRate, bufferSize, driverID, smpteMode, outputType, outputValue, retainData, maxChannels, false);
    }

    public static void start(VehicleActivity relevantActivity, int soundbanksVersion)
    {
        if(thread == null)
        {
            // FMOD.init receives the activity before the worker thread is created and started.
            FMOD.init(relevantActivity);
            thread = new Thread(new FMODRunnable(soundbanksVersion));
            thread.start();
        }
    }

    public static void requestAudioStream(boolean requestStatus)
    {
        if(thread != null)
        {
            requestAudioStreamFromJNI(requestStatus);
        }
    }

    public static void setDrivingMode(int ordinal)
    {
        if(thread != null)
        {
            setDrivingModeFromJNI(ordinal);
        }
    }

    public static void setExhaustPosition(int ordinal)
    {
        if(thread != null)
        {
            setExhaustPositionFromJNI(ordinal);
        }
    }

    public static void setRPM(int idleRPM, int peakRPM)
    {
        if(thread != null)
        {
            setRPMFromJNI(idleRPM, peakRPM);
        }
    }

    public static void setVolume(int volumePercent)
    {
        if(thread != null)
        {
            setVolumeFromJNI(volumePercent);
        }
    }

    /**
     * Unlike the setters, this is not gated on thread, so it reaches native code even if start()
     * never ran.
     */
    public static void terminateFMOD()
    {
        terminateFMODFromJNI();
    }

    private static native void initializeFMODFromJNI(int sampleRate, int bufferSize, int driverID, int smpteMode, int outputType, int outputValue, boolean retainData, int maxChannels, boolean isDebug);
    private static native void requestAudioStreamFromJNI(boolean requestStatus);
    private static native void setDrivingModeFromJNI(int drivingModeOrdinal);
    private static native void setExhaustPositionFromJNI(int exhaustPositionOrdinal);
    private static native void setRPMFromJNI(int idleRPM, int peakRPM);
    private static native void setVolumeFromJNI(int volumePercent);
    private static native void terminateFMODFromJNI();
}
