/*
 * One cached pool shared across the process, which creates threads on demand and reuses idle ones.
 */
package jp.synotia.sdk.internal.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ThreadPool {
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    private ThreadPool() {
    }

    public static ExecutorService getExecutor() {
        return EXECUTOR;
    }
}
