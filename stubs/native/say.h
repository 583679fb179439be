/*
 * Part of the native stand-ins (stubs/native): the one printing helper they share.
 */
#ifndef STANDIN_SAY_H
#define STANDIN_SAY_H

#include <jni.h>

/*
 * Prints one line through java.lang.System.out (looked up on every call, so a test that swaps
 * System.out sees it): head, then " " and String.valueOf(arg) for each of the n args.
 */
static void say(JNIEnv *env, const char *head, int n, jobject *args)
{
    jclass systemClass = (*env)->FindClass(env, "java/lang/System");
    jfieldID outField = (*env)->GetStaticFieldID(env, systemClass, "out", "Ljava/io/PrintStream;");
    jobject out = (*env)->GetStaticObjectField(env, systemClass, outField);
    jclass stringClass = (*env)->FindClass(env, "java/lang/String");
    jmethodID valueOf = (*env)->GetStaticMethodID(env, stringClass, "valueOf", "(Ljava/lang/Object;)Ljava/lang/String;");
    jmethodID concat = (*env)->GetMethodID(env, stringClass, "concat", "(Ljava/lang/String;)Ljava/lang/String;");
    jstring line = (*env)->NewStringUTF(env, head);
    jstring space = (*env)->NewStringUTF(env, " ");
    int i;

    for (i = 0; i < n; i++) {
        jstring text = (jstring) (*env)->CallStaticObjectMethod(env, stringClass, valueOf, args[i]);
        line = (jstring) (*env)->CallObjectMethod(env, line, concat, space);
        line = (jstring) (*env)->CallObjectMethod(env, line, concat, text);
    }
    if ((*env)->ExceptionCheck(env)) {
        return;
    }
    jclass printStream = (*env)->GetObjectClass(env, out);
    jmethodID println = (*env)->GetMethodID(env, printStream, "println", "(Ljava/lang/String;)V");
    (*env)->CallVoidMethod(env, out, println, line);
}

#endif
