package com.velvonex.sdk.iapi.common;

/**
 * A screen that can show and hide a progress dialog.
 */
public interface IDialog {
    void showMyDialog(String msg);

    /**
     * Takes the message by id instead of as text.
     */
    void showMyDialog(int id);

    /**
     * Hides the dialog shown by either showMyDialog overload.
     */
    void hideMyDialog();
}
