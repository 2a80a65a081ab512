/*
 * Checks how ReflectiveGenericLifecycleObserver turns @OnLifecycleEvent methods into callbacks:
 * which handlers run for an event and in what order, which parameter lists it rejects when it is
 * built, and how an exception inside a handler reaches the caller. Each nested class carries one
 * handler shape.
 */
package android.arch.lifecycle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class ReflectiveGenericLifecycleObserverTest {
    /**
     * A lambda owner whose getLifecycle returns null; handlers only compare it by reference.
     */
    private static final LifecycleOwner OWNER = () -> null;

    static class Observer {
        /**
         * Records each call in order, so a single assertion checks both which handlers ran and
         * their order.
         */
        final List<String> calls = new ArrayList<>();

        @OnLifecycleEvent(Lifecycle.Event.ON_START)
        void started() {
            calls.add("started");
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
        void stopped(LifecycleOwner owner) {
            // Appends true only when the wrapper passed on the same owner it was given.
            calls.add("stopped by " + (owner == OWNER));
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_ANY)
        void any(LifecycleOwner owner, Lifecycle.Event event) {
            calls.add("any " + event);
        }
    }

    /**
     * A one-argument handler must take a LifecycleOwner; a String parameter is rejected.
     */
    static class BadType {
        @OnLifecycleEvent(Lifecycle.Event.ON_START)
        void handler(String notAnOwner) {
        }
    }

    /**
     * A second argument is only allowed on ON_ANY, so this ON_START handler is rejected.
     */
    static class SecondArgOffAny {
        @OnLifecycleEvent(Lifecycle.Event.ON_START)
        void handler(LifecycleOwner owner, Lifecycle.Event event) {
        }
    }

    /**
     * Three parameters go past the limit of two.
     */
    static class ThreeArgs {
        @OnLifecycleEvent(Lifecycle.Event.ON_ANY)
        void handler(LifecycleOwner owner, Lifecycle.Event event, Object extra) {
        }
    }

    /**
     * Re-annotates the inherited started() with a different event, which the wrapper rejects.
     */
    static class OverrideToOtherEvent extends Observer {
        @Override
        @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
        void started() {
        }
    }

    /**
     * Throws from its handler so the test can see how the error is wrapped.
     */
    static class Failing {
        @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
        void created() {
            throw new IllegalStateException("boom");
        }
    }

    @Test
    public void handlersRunForTheirEventThenOnAny() {
        Observer observer = new Observer();
        GenericLifecycleObserver wrapped = new ReflectiveGenericLifecycleObserver(observer);
        wrapped.onStateChanged(OWNER, Lifecycle.Event.ON_START);
        wrapped.onStateChanged(OWNER, Lifecycle.Event.ON_STOP);
        wrapped.onStateChanged(OWNER, Lifecycle.Event.ON_RESUME);
        // ON_START and ON_STOP each run their own handler and then ON_ANY; ON_RESUME has no
        // handler of its own, so only ON_ANY runs for it.
        assertEquals(List.of("started", "any ON_START", "stopped by true", "any ON_STOP", "any ON_RESUME"), observer.calls);
    }

    @Test
    public void handlerRulesAreEnforced() {
        assertEquals("invalid parameter type. Must be one and instanceof LifecycleOwner", assertThrows(
                IllegalArgumentException.class, () -> new ReflectiveGenericLifecycleObserver(new BadType())).getMessage());
        assertEquals("Second arg is supported only for ON_ANY value", assertThrows(
                IllegalArgumentException.class, () -> new ReflectiveGenericLifecycleObserver(new SecondArgOffAny())).getMessage());
        assertEquals("cannot have more than 2 params", assertThrows(
                IllegalArgumentException.class, () -> new ReflectiveGenericLifecycleObserver(new ThreeArgs())).getMessage());
        // Here only the exception type is checked, not its message.
        assertThrows(IllegalArgumentException.class, () -> new ReflectiveGenericLifecycleObserver(new OverrideToOtherEvent()));
    }

    @Test
    public void aHandlersOwnExceptionIsTheCause() {
        GenericLifecycleObserver wrapped = new ReflectiveGenericLifecycleObserver(new Failing());
        // The handler's IllegalStateException comes back as the cause of a RuntimeException; if it
        // were thrown bare, getCause() would be null.
        RuntimeException thrown = assertThrows(RuntimeException.class, () -> wrapped.onStateChanged(OWNER, Lifecycle.Event.ON_CREATE));
        assertEquals("boom", thrown.getCause().getMessage());
    }
}
