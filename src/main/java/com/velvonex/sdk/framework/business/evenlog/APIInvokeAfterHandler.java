package com.velvonex.sdk.framework.business.evenlog;

import com.velvonex.sdk.framework.business.aop.AbstractHandler;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Calls the target, then handleAfter. A call that throws is rethrown as the target threw it, and
 * handleAfter does not run for it.
 */
public abstract class APIInvokeAfterHandler extends AbstractHandler {

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        Object result;
        try {
            // args is null for a method without arguments, and Method.invoke accepts that.
            result = method.invoke(getTargetObject(), args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
        // handleAfter receives the outer proxy, not the target. If it throws, that exception
        // replaces the result.
        handleAfter(proxy, method, args);
        return result;
    }

    public abstract void handleAfter(Object proxy, Method method, Object[] args);
}
