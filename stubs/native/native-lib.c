/*
 * Stand-in for the app's native library "native-lib" (the engine-sound renderer on FMOD). It
 * exports the JNI functions that FMODService and OBDIIHandler declare and renders no sound: each
 * call is printed, with its name and values, to standard error (Java's System.err), so a run shows
 * what reached the sound engine.
 */
#include <jni.h>
#include <stdio.h>

static void print(JNIEnv *env, const char *line)
{
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jobject err = (*env)->GetStaticObjectField(env, system, (*env)->GetStaticFieldID(env, system, "err", "Ljava/io/PrintStream;"));
    jmethodID println = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, err), "println", "(Ljava/lang/String;)V");
    (*env)->CallVoidMethod(env, err, println, (*env)->NewStringUTF(env, line));
}

/* One exported function of the given class taking one int or boolean value. */
#define ONE_VALUE(cls, name, type)                                                                  \
    JNIEXPORT void JNICALL Java_com_velnetix_potenzadrive_##cls##_##name(JNIEnv *env, jclass c, type v) \
    {                                                                                               \
        char line[96];                                                                              \
        snprintf(line, sizeof line, #name " %d", (int) v);                                          \
        print(env, line);                                                                           \
    }

JNIEXPORT void JNICALL Java_com_velnetix_potenzadrive_FMODService_initializeFMODFromJNI(JNIEnv *env, jclass c,
        jint sampleRate, jint bufferSize, jint driverID, jint smpteMode, jint outputType, jint outputValue,
        jboolean retainData, jint maxChannels, jboolean isDebug)
{
    char line[192];
    snprintf(line, sizeof line, "initializeFMODFromJNI %d %d %d %d %d %d %d %d %d", (int) sampleRate, (int) bufferSize,
             (int) driverID, (int) smpteMode, (int) outputType, (int) outputValue, (int) retainData, (int) maxChannels, (int) isDebug);
    print(env, line);
}

JNIEXPORT void JNICALL Java_com_velnetix_potenzadrive_FMODService_setRPMFromJNI(JNIEnv *env, jclass c, jint idleRPM, jint peakRPM)
{
    char line[96];
    snprintf(line, sizeof line, "setRPMFromJNI %d %d", (int) idleRPM, (int) peakRPM);
    print(env, line);
}

JNIEXPORT void JNICALL Java_com_velnetix_potenzadrive_FMODService_terminateFMODFromJNI(JNIEnv *env, jclass c)
{
    print(env, "terminateFMODFromJNI");
}

ONE_VALUE(FMODService, requestAudioStreamFromJNI, jboolean)
ONE_VALUE(FMODService, setDrivingModeFromJNI, jint)
ONE_VALUE(FMODService, setExhaustPositionFromJNI, jint)
ONE_VALUE(FMODService, setVolumeFromJNI, jint)

ONE_VALUE(OBDIIHandler, dynamicTimeFromJNI, jint)
ONE_VALUE(OBDIIHandler, fuelFromJNI, jint)
ONE_VALUE(OBDIIHandler, loadFromJNI, jint)
ONE_VALUE(OBDIIHandler, obdFromJNI, jint)
ONE_VALUE(OBDIIHandler, rpmFromJNI, jint)
ONE_VALUE(OBDIIHandler, speedFromJNI, jint)
ONE_VALUE(OBDIIHandler, supportISO157654CANFromJNI, jint)
ONE_VALUE(OBDIIHandler, throttleFromJNI, jint)
