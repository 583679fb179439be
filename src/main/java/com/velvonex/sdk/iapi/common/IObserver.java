/*
 * Receives an update carrying the subject that sent it and its EventMessage.
 */
package com.velvonex.sdk.iapi.common;

import com.velvonex.sdk.framework.business.observer.EventMessage;

public interface IObserver {
    void update(IObservable observable, EventMessage msg);
}
