package com.velvonex.sdk.iapi.callback;

/**
 * The exit result carries nothing: the status code says whether the player exits or goes on.
 */
public class ExitResult {
}
