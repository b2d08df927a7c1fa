package com.amazon.whisperlink.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A named pool of worker threads. A second initialize on a running pool leaves it as it is; an
 * initialize after shutDown starts a new pool.
 */
public class TaskExecutor {
    private static final String TAG = "TaskExecutor";
    private final String name;
    private ExecutorService executor;

    public TaskExecutor(String name) {
        this.name = name;
    }

    public void initialize(int threads) {
        initialize(threads, name, true);
    }

    public synchronized void initialize(int threads, String threadName, boolean daemon) {
        if (executor != null && !executor.isShutdown()) {
            return;
        }
        final String prefix = threadName != null ? threadName : name;
        final AtomicInteger count = new AtomicInteger();
        executor = Executors.newFixedThreadPool(threads, new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable, prefix + "-" + count.incrementAndGet());
                thread.setDaemon(daemon);
                return thread;
            }
        });
    }

    public synchronized void execute(Runnable runnable) {
        if (executor == null || executor.isShutdown()) {
            throw new IllegalStateException("TaskExecutor " + name + " is not running");
        }
        executor.execute(runnable);
    }

    /**
     * Lets running tasks finish for msBeforeForce, then interrupts them and waits for the rest of
     * msTotal.
     */
    public void shutDown(long msBeforeForce, long msTotal) {
        ExecutorService pool;
        synchronized (this) {
            pool = executor;
        }
        if (pool == null) {
            return;
        }
        pool.shutdown();
        try {
            if (!pool.awaitTermination(msBeforeForce, TimeUnit.MILLISECONDS)) {
                pool.shutdownNow();
                pool.awaitTermination(Math.max(0, msTotal - msBeforeForce), TimeUnit.MILLISECONDS);
            }
        } catch (InterruptedException e) {
            pool.shutdownNow();
            Thread.currentThread().interrupt();
        }
    }

    /** A unit of work whose exceptions are logged instead of ending the worker. */
    public abstract static class Task implements Runnable {
        protected abstract void doRun();

        @Override
        public final void run() {
            try {
                doRun();
            } catch (Exception e) {
                Log.error(TAG, "Task failed", e);
            }
        }
    }
}
