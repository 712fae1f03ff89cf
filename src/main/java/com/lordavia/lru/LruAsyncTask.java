/*
 * Runs a task's doInBackground on an executor and posts its result to the main looper for
 * onPostExecute, which does nothing unless overridden.
 */
package com.lordavia.lru;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * A small AsyncTask: doInBackground runs on the given executor and its result is handed to
 * onPostExecute on the main thread.
 */
public abstract class LruAsyncTask<Params, Progress, Result> {

    /**
     * Shared pool for list loading and icon decoding; its threads do not keep the process alive.
     */
    public static final Executor BACKGROUND_EXECUTOR = Executors.newFixedThreadPool(2, new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            // The pool has two threads, so at most two tasks run at once and the rest wait in its
            // queue.
            Thread thread = new Thread(r, "LruAsyncTask");
            thread.setDaemon(true);
            return thread;
        }
    });

    protected abstract Result doInBackground(Params... params);

    protected void onPostExecute(Result result) {
    }

    @SafeVarargs
    public final LruAsyncTask<Params, Progress, Result> executeOnExecutor(Executor executor, final Params... params) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // If doInBackground throws, nothing is posted and onPostExecute never runs for
                // this task.
                final Result result = doInBackground(params);
                // A Handler on the main looper works from any pool thread, since it is not bound
                // to the caller's looper.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        onPostExecute(result);
                    }
                });
            }
        });
        // Returns at once; at this point the work has only been queued.
        return this;
    }
}
