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
     * reflection in b(Class).
     */
    static final Map a_4 = new HashMap();
    private final Object b_3;
    private final a c;

    ReflectiveGenericLifecycleObserver(Object wrapped) {
        this.b_3 = wrapped;
        this.c = a(this.b_3.getClass());
    }

    /**
     * A cache miss builds the info, and b(Class) also stores it in the cache.
     */
    private static a a(Class klass) {
        a classInfo = (a) a_4.get(klass);
        if (classInfo != null) {
            return classInfo;
        }
        return b(klass);
    }

    /**
     * Handlers for the specific event run before the ON_ANY handlers.
     */
    private void a(a info, LifecycleOwner source, Lifecycle.Event event) {
        a((List) info.a.get(event), source, event);
        a((List) info.a.get(Lifecycle.Event.ON_ANY), source, event);
    }

    /**
     * The call type picks the arguments: 0 passes none, 1 the owner, 2 the owner and the event. A
     * handler's own exception is rethrown as the cause.
     */
    private void a(b methodInfo, LifecycleOwner source, Lifecycle.Event event) {
        try {
            switch (methodInfo.a) {
                case 0:
                    methodInfo.b.invoke(this.b_3, new Object[0]);
                    break;
                case 1:
                    methodInfo.b.invoke(this.b_3, new Object[]{source});
                    break;
                case 2:
                    methodInfo.b.invoke(this.b_3, new Object[]{source, event});
                    break;
            }
        } catch (InvocationTargetException e) {
            throw new RuntimeException("Failed to call observer method", e.getCause());
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    // Handlers are called in reverse order of registration
    private void a(List list, LifecycleOwner source, Lifecycle.Event event) {
        if (list != null) {
            for (int size = list.size() - 1; size >= 0; size--) {
                a((b) list.get(size), source, event);
            }
        }
    }

    /**
     * Collects handlers from the superclass first, then interfaces, then declared methods. Rules:
     * the first parameter must accept a LifecycleOwner, a second must accept an Event and is
     * allowed only with ON_ANY, and at most two parameters.
     */
    private static a b(Class klass) {
        int i;
        Class cls = klass;
        Class superclass = klass.getSuperclass();
        Map hashMap = new HashMap();
        if (superclass != null) {
            a superInfo = a(superclass);
            if (superInfo != null) {
                hashMap.putAll(superInfo.b);
            }
        }
        Method[] declaredMethods = klass.getDeclaredMethods();
        Class[] interfaces = klass.getInterfaces();
        for (Class info : interfaces) {
            for (Map.Entry entry : (Set<Map.Entry>) a(info).b.entrySet()) {
                a(hashMap, (b) entry.getKey(), (Lifecycle.Event) entry.getValue(), cls);
            }
        }
        int length = declaredMethods.length;
        for (int i2 = 0; i2 < length; i2++) {
            OnLifecycleEvent onLifecycleEvent = (OnLifecycleEvent) declaredMethods[i2].getAnnotation(OnLifecycleEvent.class);
            if (onLifecycleEvent != null) {
                int callType;
                Method method = declaredMethods[i2];
                Class[] parameterTypes = method.getParameterTypes();
                if (parameterTypes.length > 0) {
                    // The parameter type must be LifecycleOwner or a supertype of it, such as
                    // Object, so the owner can be passed in.
                    if (!parameterTypes[0].isAssignableFrom(LifecycleOwner.class)) {
                        throw new IllegalArgumentException("invalid parameter type. Must be one and instanceof LifecycleOwner");
                    }
                    callType = 1;
                } else {
                    callType = 0;
                }
                Lifecycle.Event value = onLifecycleEvent.value();
                if (parameterTypes.length > 1) {
                    if (!parameterTypes[1].isAssignableFrom(Lifecycle.Event.class)) {
                        throw new IllegalArgumentException("invalid parameter type. second arg must be an event");
                    } else if (value == Lifecycle.Event.ON_ANY) {
                        i = 2;
                    } else {
                        throw new IllegalArgumentException("Second arg is supported only for ON_ANY value");
                    }
                } else {
                    i = callType;
                }
                if (parameterTypes.length <= 2) {
                    a(hashMap, new b(i, method), value, cls);
                } else {
                    throw new IllegalArgumentException("cannot have more than 2 params");
                }
            }
        }
        a classInfo = new a(hashMap);
        a_4.put(cls, classInfo);
        return classInfo;
    }

    /**
     * Re-adding a handler with the same event is ignored. A different event for the same key
     * throws, so an override cannot change an inherited handler's event.
     */
    private static void a(Map map, b methodInfo, Lifecycle.Event event, Class klass) {
        Lifecycle.Event previous = (Lifecycle.Event) map.get(methodInfo);
        if (previous == null || event == previous) {
            if (previous == null) {
                map.put(methodInfo, event);
                return;
            }
            return;
        }
        Method method = methodInfo.b;
        throw new IllegalArgumentException("Method " + method.getName() + " in " + klass.getName() + " already declared with different @OnLifecycleEvent" + " value: previous value " + previous + ", new value " + event);
    }

    @Override
    public void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
        a(this.c, source, event);
    }

    static class b {
        final int a;
        final Method b;

        b(int callType, Method method) {
            a = callType;
            b = method;
            // Lets private and package-private handlers be invoked.
            b.setAccessible(true);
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
                b other = (b) o;
                // Compares only the call type and method name, so an override matches its
                // superclass entry and is called once.
                return a == other.a && b.getName().equals(other.b.getName());
            }
            return false;
        }

        @Override
        public int hashCode() {
            // Matches equals: call type 1 with name hash h gives 31 + h.
            return a * 31 + b.getName().hashCode();
        }
    }

    /**
     * Holds the handler-to-event map and its inverse, event to a list of handlers.
     */
    static class a {
        final Map b;
        final Map a;

        a(Map handlerToEvent) {
            b = handlerToEvent;
            a = new HashMap();
            for (Map.Entry entry : (Set<Map.Entry>) handlerToEvent.entrySet()) {
                Lifecycle.Event value = (Lifecycle.Event) entry.getValue();
                List list = (List) a.get(value);
                if (list == null) {
                    list = new ArrayList();
                    a.put(value, list);
                }
                // List order follows HashMap iteration, not declaration order.
                list.add(entry.getKey());
            }
        }
    }
}
