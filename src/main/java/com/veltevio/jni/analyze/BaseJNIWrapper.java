package com.veltevio.jni.analyze;

/**
 * Base of the game's JNI wrappers for statistics services; the wrappers have only static hooks.
 */
public class BaseJNIWrapper {
}
