/*
 * Stand-in for the native crash reporter libcrash_reporter (not served here).
 * Each JNI function prints one line "[native] <Class>.<method> <args>" saying what reached it.
 */
#include "say.h"

/* NativeCrashHandler.initFromJava: the folder the reporter writes its dumps to. */
JNIEXPORT void JNICALL
Java_com_veltevio_jni_exceptionhandler_NativeCrashHandler_nativeInit(JNIEnv *env, jclass clazz, jstring dumpPath)
{
    jobject args[1] = { dumpPath };
    say(env, "[native] NativeCrashHandler.nativeInit", 1, args);
}
