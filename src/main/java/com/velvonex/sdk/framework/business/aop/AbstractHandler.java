package com.velvonex.sdk.framework.business.aop;

import java.lang.reflect.InvocationHandler;

/**
 * A handler that ProxyFactory runs around each call on its target object.
 */
public abstract class AbstractHandler implements InvocationHandler {

    /**
     * Set by ProxyFactory. It can be an inner proxy rather than the original object.
     */
    private Object targetObject;

    public Object getTargetObject() {
        return targetObject;
    }

    public void setTargetObject(Object targetObject) {
        this.targetObject = targetObject;
    }
}
