/*
 * Operations that a web page flow calls into: start a payment, fetch order parameters, show or
 * hide a dialog, report an order id or a pay result, and return to the game.
 */
package com.velvonex.sdk.iapi.common;

public interface WebViewCallInterface {
    void pay(int payType, String orderParams);
    String getOrderParams(int payType);
    void hideDialogFromWeb();
    void showDialogFromWeb(String message);
    void notifyGetOrderSuccess(String orderId);
    void notifyPayResult(String params);

    void backToGame();

}
