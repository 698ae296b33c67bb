package com.selrerel.androidclient;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Owns the one long-lived pool for network and decoding work, shared by AssetManager and
 * AnalyticsServerProxy. After shutdown the pool takes no more work and soon reports terminated.
 */
public class WorkerManager {
    private static final int NETWORK_THREADS = 4;

    private final ExecutorService mNetworkPool = Executors.newFixedThreadPool(NETWORK_THREADS, new ThreadFactory() {
        private int mCount = 0;

        @Override
        public synchronized Thread newThread(Runnable runnable) {
            // Daemon threads, so the pool never keeps the process alive on its own.
            Thread thread = new Thread(runnable, "NetworkPool-" + (++mCount));
            thread.setDaemon(true);
            return thread;
        }
    });

    public ExecutorService getNetworkPool() {
        return mNetworkPool;
    }

    /**
     * Queued work is dropped and running work is interrupted.
     */
    public void shutdown() {
        mNetworkPool.shutdownNow();
    }
}
