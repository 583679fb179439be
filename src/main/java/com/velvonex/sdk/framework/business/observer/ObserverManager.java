/*
 * Holds one shared list of IObserver instances and passes each EventMessage to them in the order
 * they were added. When first built, it adds the AppsFlyer, Facebook and DatumInterface observers,
 * each only if Class.forName finds that library's class, so a missing library prints a stack trace
 * and its observer is skipped. newInstance creates the singleton lazily. deleteObservers empties
 * the list and drops the singleton, so the next newInstance probes and registers the observers
 * again.
 */
package com.velvonex.sdk.framework.business.observer;

import com.velvonex.sdk.iapi.common.IObservable;
import com.velvonex.sdk.iapi.common.IObserver;

import java.util.ArrayList;
import java.util.List;

public class ObserverManager implements IObservable {

    private static List<IObserver> mObservers;
    private static ObserverManager instance;

    private ObserverManager(){
        mObservers = new ArrayList<>();
        try {
            Class.forName("com.appsflyer.AppsFlyerLib");
            addObserver(new AppsFlyerObserver());
        }catch (ClassNotFoundException e){
            e.printStackTrace();
        }

        try {
            Class.forName("com.facebook.FacebookSdk");
            addObserver(new FacebookEventObserver());
        }catch (ClassNotFoundException e){
            e.printStackTrace();
        }
        try {
            Class.forName("com.ijunhai.sdk.datum.DatumInterface");
            addObserver(new VelvonexStatisticsObserver());
        }catch (ClassNotFoundException e){
            e.printStackTrace();
        }
    }

    public static ObserverManager newInstance(){
        if(instance == null){
            instance = new ObserverManager();
        }
        return instance;
    }

    @Override
    public void addObserver(IObserver observer) {
        if (observer == null)
            throw new NullPointerException("observer == null");
        synchronized (this) {
            // contains uses equals, so adding the same observer object twice leaves a single
            // entry.
            if (!mObservers.contains(observer))
                mObservers.add(observer);
        }
    }

    @Override
    public void deleteObserver(IObserver observer) {
        mObservers.remove(observer);
    }

    @Override
    public void deleteObservers() {
        mObservers.clear();
        mObservers = null;
        instance = null;
    }

    @Override
    public void notifyObservers() {
        notifyObservers(new EventMessage());
    }

    @Override
    public void notifyObservers(EventMessage eventMessage) {
        IObserver observers[];
        // The list is copied under the same lock addObserver uses, and update runs outside it, so
        // observers added or removed during a dispatch do not affect the current round.
        synchronized (this) {
            observers = new IObserver[mObservers.size()];
            mObservers.toArray(observers);
        }
        if (observers != null) {
            for (IObserver observer : observers) {
                // Each observer runs synchronously on the caller's thread, so notifyObservers
                // returns only after every observer has handled the message.
                observer.update(this, eventMessage);
            }
        }
    }

}
