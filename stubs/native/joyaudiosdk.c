/*
 * Stand-in for the Joy audio library's native side libjoyaudiosdk (not served here).
 * Each JNI function prints one line "[native] <Class>.<method> <args>" saying what reached it.
 */
#include "say.h"

/* JoyAudioLibJNIWrapper.initFromJava: the activity the audio library plays for. */
JNIEXPORT void JNICALL
Java_joy_audio_JoyAudioLibJNIWrapper_initFromJava(JNIEnv *env, jobject thiz, jobject activity)
{
    jobject args[1] = { activity };
    say(env, "[native] JoyAudioLibJNIWrapper.initFromJava", 1, args);
}
