package com.veltevio.jni.usersystem;

/**
 * Values shared with the game's native side, which maps each enum by its ordinal: keep the
 * order.
 */
public interface UserSystemConfig {
    /**
     * Ordinals run from kActionLogin 0 to kActionExtraApi 5. Appending at the end keeps the
     * existing numbers.
     */
    enum USAction {
        kActionLogin,
        kActionLogout,
        kActionOpenUserCenter,
        kActionUpdate,
        kActionPurchase,
        kActionExtraApi
    }

    enum USStatusCode {
        kStatusSuccess,
        kStatusFail,
        kStatusCancel
    }

    enum USPayType {
        kPayTypeDefault,
        kPayTypeMaxCount
    }

    enum USPayResult {
        SUCCESS
    }
}
