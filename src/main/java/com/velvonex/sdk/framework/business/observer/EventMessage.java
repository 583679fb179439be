/*
 * Carries an event code in what and that code's payload in obj.
 */
package com.velvonex.sdk.framework.business.observer;

public class EventMessage {
    public int what;
    public Object obj;

    public EventMessage(){

    }

    public EventMessage(int what, Object obj){
        this.what = what;
        this.obj = obj;
    }
}
