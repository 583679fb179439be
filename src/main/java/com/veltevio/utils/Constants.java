package com.veltevio.utils;

/**
 * Marker interface of the game's activities (FanRen, FRBaseActivity). It holds no values.
 */
public interface Constants {
}
