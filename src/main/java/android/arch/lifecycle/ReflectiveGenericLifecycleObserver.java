/*
 * Calls an object's @OnLifecycleEvent-annotated methods, found by reflection, when lifecycle
 * events arrive. The constructor resolves a CallbackInfo for the wrapped object's class. It builds
 * one from the superclass, the interfaces and the class's own annotated methods, and shares it
 * across observers through the static cache. onStateChanged then runs the handlers for the event,
 * followed by the ON_ANY handlers. Each handler is invoked with zero, one or two arguments
 * according to the call type fixed when the class was scanned.
 */
package android.arch.lifecycle;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

class ReflectiveGenericLifecycleObserver implements GenericLifecycleObserver {
    /**
     * Maps each class to its scanned handler info so later observers of the same class skip the
     * reflection in createInfo(Class).
     */
    static final Map sInfoCache = new HashMap();
    private final Object mWrapped;
    /**
     * Resolved once per observer; observers wrapping objects of the same class share the same
     * cached instance.
     */
    private final CallbackInfo mInfo;

    ReflectiveGenericLifecycleObserver(Object wrapped) {
        this.mWrapped = wrapped;
        this.mInfo = getInfo(this.mWrapped.getClass());
    }

    /**
     * A cache miss builds the info, and createInfo(Class) also stores it in the cache.
     */
    private static CallbackInfo getInfo(Class klass) {
        CallbackInfo classInfo = (CallbackInfo) sInfoCache.get(klass);
        if (classInfo != null) {
            return classInfo;
        }
        return createInfo(klass);
    }

    private void invokeCallbacks(CallbackInfo info, LifecycleOwner source, Lifecycle.Event event) {
        // Handlers for the specific event run before ON_ANY handlers; a missing map entry yields
        // null, which invokeMethodsForEvent skips.
        invokeMethodsForEvent((List) info.mEventToHandlers.get(event), source, event);
        invokeMethodsForEvent((List) info.mEventToHandlers.get(Lifecycle.Event.ON_ANY), source, event);
    }

    private void invokeCallback(MethodReference methodInfo, LifecycleOwner source, Lifecycle.Event event) {
        try {
            // Call type 0 passes no arguments, 1 passes the owner, 2 passes the owner and the
            // event, as assigned in createInfo.
            switch (methodInfo.mCallType) {
                case 0:
                    methodInfo.mMethod.invoke(this.mWrapped);
                    break;
                case 1:
                    methodInfo.mMethod.invoke(this.mWrapped, source);
                    break;
                case 2:
                    methodInfo.mMethod.invoke(this.mWrapped, source, event);
                    break;
            }
        } catch (InvocationTargetException e) {
            // Rethrows the exception raised inside the observer method itself rather than the
            // reflective wrapper.
            throw new RuntimeException("Failed to call observer method", e.getCause());
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    // Handlers are called in reverse order of registration
    private void invokeMethodsForEvent(List list, LifecycleOwner source, Lifecycle.Event event) {
        if (list != null) {
            for (int i = list.size() - 1; i >= 0; i--) {
                invokeCallback((MethodReference) list.get(i), source, event);
            }
        }
    }

    /**
     * Superclass entries are copied first, then interface entries and then the class's own methods
     * go through verifyAndPutHandler. Because MethodReference keys compare by name and call type,
     * an override annotated like its parent method collapses into the existing entry rather than
     * adding a second call.
     */
    private static CallbackInfo createInfo(Class klass) {
        Class superclass = klass.getSuperclass();
        Map handlerToEvent = new HashMap();
        if (superclass != null) {
            CallbackInfo superInfo = getInfo(superclass);
            if (superInfo != null) {
                handlerToEvent.putAll(superInfo.mHandlerToEvent);
            }
        }
        Method[] declaredMethods = klass.getDeclaredMethods();
        Class[] interfaces = klass.getInterfaces();
        for (Class intrfc : interfaces) {
            for (Map.Entry entry : (Set<Map.Entry>) getInfo(intrfc).mHandlerToEvent.entrySet()) {
                verifyAndPutHandler(handlerToEvent, (MethodReference) entry.getKey(), (Lifecycle.Event) entry.getValue(), klass);
            }
        }
        for (int i = 0; i < declaredMethods.length; i++) {
            OnLifecycleEvent onLifecycleEvent = declaredMethods[i].getAnnotation(OnLifecycleEvent.class);
            if (onLifecycleEvent != null) {
                int callType;
                Method method = declaredMethods[i];
                Class[] parameterTypes = method.getParameterTypes();
                if (parameterTypes.length > 0) {
                    // The declared type must be LifecycleOwner or a supertype of it (for example
                    // Object), so passing the owner always fits the parameter.
                    if (!parameterTypes[0].isAssignableFrom(LifecycleOwner.class)) {
                        throw new IllegalArgumentException("invalid parameter type. Must be one and instanceof LifecycleOwner");
                    }
                    callType = 1;
                } else {
                    callType = 0;
                }
                Lifecycle.Event value = onLifecycleEvent.value();
                // A second parameter is accepted only for ON_ANY: a (LifecycleOwner, Event) method
                // annotated ON_STOP throws here.
                if (parameterTypes.length > 1) {
                    if (!parameterTypes[1].isAssignableFrom(Lifecycle.Event.class)) {
                        throw new IllegalArgumentException("invalid parameter type. second arg must be an event");
                    } else if (value == Lifecycle.Event.ON_ANY) {
                        callType = 2;
                    } else {
                        throw new IllegalArgumentException("Second arg is supported only for ON_ANY value");
                    }
                }
                // Reached after the first two parameters are checked, so a method with three or
                // more parameters fails on this count only if those checks passed.
                if (parameterTypes.length <= 2) {
                    verifyAndPutHandler(handlerToEvent, new MethodReference(callType, method), value, klass);
                } else {
                    throw new IllegalArgumentException("cannot have more than 2 params");
                }
            }
        }
        CallbackInfo classInfo = new CallbackInfo(handlerToEvent);
        // Stored after the full scan, so later getInfo calls for this class or its subclasses
        // return it directly.
        sInfoCache.put(klass, classInfo);
        return classInfo;
    }

    /**
     * The first entry for a key is kept; repeating the same event is ignored; a different event
     * for the same name and call type throws with both values.
     */
    private static void verifyAndPutHandler(Map map, MethodReference methodInfo, Lifecycle.Event event, Class klass) {
        Lifecycle.Event previous = (Lifecycle.Event) map.get(methodInfo);
        if (previous == null || event == previous) {
            if (previous == null) {
                map.put(methodInfo, event);
                return;
            }
            return;
        }
        Method method = methodInfo.mMethod;
        throw new IllegalArgumentException("Method " + method.getName() + " in " + klass.getName() + " already declared with different @OnLifecycleEvent" + " value: previous value " + previous + ", new value " + event);
    }

    @Override
    public void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
        invokeCallbacks(this.mInfo, source, event);
    }

    static class MethodReference {
        final int mCallType;
        final Method mMethod;

        MethodReference(int callType, Method method) {
            mCallType = callType;
            mMethod = method;
            // Lets private annotated methods be invoked through mMethod.
            mMethod.setAccessible(true);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o != null) {
                if (getClass() != o.getClass()) {
                    return false;
                }
                MethodReference other = (MethodReference) o;
                // Compares only call type and method name, not the declaring class or parameter
                // types, which is what lets a subclass method match its parent's entry.
                return mCallType == other.mCallType && mMethod.getName().equals(other.mMethod.getName());
            }
            return false;
        }

        @Override
        public int hashCode() {
            return mCallType * 31 + mMethod.getName().hashCode();
        }
    }

    /**
     * Holds handler→event for merging into subclasses and the inverted event→handlers lists used
     * at dispatch time.
     */
    static class CallbackInfo {
        final Map mHandlerToEvent;
        final Map mEventToHandlers;

        CallbackInfo(Map handlerToEvent) {
            mHandlerToEvent = handlerToEvent;
            mEventToHandlers = new HashMap();
            // Example: {onStart→ON_START, onAny→ON_ANY, log→ON_START} becomes ON_START→[onStart,
            // log] and ON_ANY→[onAny], with list order following the map's iteration.
            for (Map.Entry entry : (Set<Map.Entry>) handlerToEvent.entrySet()) {
                Lifecycle.Event value = (Lifecycle.Event) entry.getValue();
                List list = (List) mEventToHandlers.get(value);
                if (list == null) {
                    list = new ArrayList();
                    mEventToHandlers.put(value, list);
                }
                list.add(entry.getKey());
            }
        }
    }
}
