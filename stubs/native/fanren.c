/*
 * Stand-in for the game's native library libfanren (the game and engine core, not served here).
 * Each JNI function prints one line "[native] <Class>.<method> <args>" saying what reached the game.
 */
#include <stdio.h>

#include "say.h"

/* UtilsHelper.initNative hands the game its context. */
JNIEXPORT void JNICALL
Java_com_veltevio_utils_UtilsHelper_nativeSetContext(JNIEnv *env, jclass clazz, jobject context)
{
    jobject args[1] = { context };
    say(env, "[native] UtilsHelper.nativeSetContext", 1, args);
}

/* CameraManager.capturedNotify: the path of the cropped picture. */
JNIEXPORT void JNICALL
Java_com_veltevio_jni_camera_CameraManager_nativeCapturedNotify(JNIEnv *env, jclass clazz, jstring path)
{
    jobject args[1] = { path };
    say(env, "[native] CameraManager.nativeCapturedNotify", 1, args);
}

/* TextInputPanel: the text typed when the keyboard's return action came. */
JNIEXPORT void JNICALL
Java_com_veltevio_view_textinput_TextInputPanel_nativeTextInputFinished(JNIEnv *env, jclass clazz, jstring text)
{
    jobject args[1] = { text };
    say(env, "[native] TextInputPanel.nativeTextInputFinished", 1, args);
}

/* UserSystemCallback: the action's and status's ordinals and the JSON payload. */
JNIEXPORT void JNICALL
Java_com_veltevio_jni_usersystem_UserSystemCallback_nativeCallback(JNIEnv *env, jobject thiz,
        jint action, jint code, jstring json)
{
    char head[96];
    jobject args[1] = { json };
    snprintf(head, sizeof(head), "[native] UserSystemCallback.nativeCallback %d %d", (int) action, (int) code);
    say(env, head, 1, args);
}

/* The engine's Cocos2dxHelper.nativeEnd: the game ends. */
JNIEXPORT void JNICALL
Java_org_cocos2dx_lib_Cocos2dxHelper_nativeEnd(JNIEnv *env, jclass clazz)
{
    say(env, "[native] Cocos2dxHelper.nativeEnd", 0, NULL);
}
