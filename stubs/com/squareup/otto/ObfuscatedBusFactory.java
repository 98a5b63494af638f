// Not an obfuscated name: a helper for d.b.a.b_2 (Otto's Bus). It lives in Otto's package to reach the
// package-private Bus(ThreadEnforcer, String, HandlerFinder) constructor, so that Otto finds handlers
// marked with @d.b.a.h (the app's name for @Subscribe) by the rules of Otto's own finder.
package com.squareup.otto;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class ObfuscatedBusFactory {
    private ObfuscatedBusFactory() {}

    public static Bus create(ThreadEnforcer enforcer, final Class<? extends Annotation> subscribe) {
        return new Bus(enforcer, Bus.DEFAULT_IDENTIFIER, new HandlerFinder() {
            @Override public Map<Class<?>, EventProducer> findAllProducers(Object listener) {
                return Collections.emptyMap();
            }

            @Override public Map<Class<?>, Set<EventHandler>> findAllSubscribers(Object listener) {
                Map<Class<?>, Set<EventHandler>> handlers = new HashMap<>();
                for (Method method : listener.getClass().getDeclaredMethods()) {
                    if (method.isBridge() || !method.isAnnotationPresent(subscribe)) continue;
                    Class<?>[] types = method.getParameterTypes();
                    if (types.length != 1 || types[0].isInterface() || !Modifier.isPublic(method.getModifiers())) {
                        throw new IllegalArgumentException("Method " + method + " has @Subscribe annotation but is not public with one class parameter");
                    }
                    Set<EventHandler> set = handlers.get(types[0]);
                    if (set == null) handlers.put(types[0], set = new HashSet<>());
                    set.add(new EventHandler(listener, method));
                }
                return handlers;
            }
        });
    }
}
