package com.lordavia.lru;

import android.os.Handler;
import android.os.Looper;
import android.os.Process;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A small AsyncTask: doInBackground runs on the given executor and its result is handed to
 * onPostExecute on the main thread.
 */
public abstract class LruAsyncTask<Params, Progress, Result> {

    private static final ThreadFactory THREAD_FACTORY = new ThreadFactory() {
        private final AtomicInteger count = new AtomicInteger(1);

        @Override
        public Thread newThread(final Runnable r) {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                    r.run();
                }
            }, "LruAsyncTask #" + count.getAndIncrement());
            thread.setDaemon(true);
            return thread;
        }
    };

    /**
     * Shared pool for list loading and icon decoding.
     */
    public static final Executor BACKGROUND_EXECUTOR = Executors.newFixedThreadPool(
            Math.max(2, Math.min(Runtime.getRuntime().availableProcessors() - 1, 4)), THREAD_FACTORY);

    protected abstract Result doInBackground(Params... params);

    protected void onPostExecute(Result result) {
    }

    @SafeVarargs
    public final LruAsyncTask<Params, Progress, Result> executeOnExecutor(Executor executor, final Params... params) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final Result result = doInBackground(params);
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        onPostExecute(result);
                    }
                });
            }
        });
        return this;
    }
}
