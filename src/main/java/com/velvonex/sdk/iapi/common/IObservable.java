/*
 * Observer-pattern subject: observers are added or removed, and notifyObservers informs them, with
 * or without an EventMessage.
 */
package com.velvonex.sdk.iapi.common;

import com.velvonex.sdk.framework.business.observer.EventMessage;

public interface IObservable {
    void addObserver(IObserver observer);
    void deleteObserver(IObserver observer);
    void deleteObservers();
    void notifyObservers();
    void notifyObservers(EventMessage msg);
}
