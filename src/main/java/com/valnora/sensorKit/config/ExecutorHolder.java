package com.valnora.sensorKit.config;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * One background thread, so the pages of a message are handled in the order they arrive.
 */
public final class ExecutorHolder {

    private static final ExecutorHolder instance = new ExecutorHolder();

    /**
     * Created once with the class and never shut down, so tasks run one at a time in submission
     * order.
     */
    private final Executor executor = Executors.newSingleThreadExecutor();

    public static ExecutorHolder getInstance() {
        return instance;
    }

    public Executor executor() {
        return executor;
    }
}
