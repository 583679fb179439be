package com.velvonex.sdk.framework.business.aop;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

public class ProxyFactory {

    /**
     * Wraps the target once per handler, in list order: the first handler sits next to the
     * target, the last one is outermost. The proxy implements every interface of the target's
     * class and its superclasses.
     */
    public static Object getProxy(Object target, List<AbstractHandler> handlers) {
        List<Class<?>> interfaces = new ArrayList<>();
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            for (Class<?> i : c.getInterfaces()) {
                // Duplicates are skipped because Proxy.newProxyInstance rejects a repeated
                // interface.
                if (!interfaces.contains(i)) {
                    interfaces.add(i);
                }
            }
        }
        Class<?>[] types = interfaces.toArray(new Class<?>[0]);
        Object proxy = target;
        for (AbstractHandler handler : handlers) {
            // A handler shared between two getProxy calls ends up pointing at the later chain.
            handler.setTargetObject(proxy);
            // The result can be cast only to these interfaces, never to the target's class. An
            // empty handler list returns the target itself.
            proxy = Proxy.newProxyInstance(target.getClass().getClassLoader(), types, handler);
        }
        return proxy;
    }
}
