package com.dortevia.sdk.utils.promises;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * A task that runs its callbacks after a delay on the main looper, or when it is resolved.
 */
public class DelayedTask<T> {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<DelayedTaskCallback<T>> callbacks = new ArrayList<>();
    /**
     * Only resolve() checks this flag. start() still schedules onFinished after the task has
     * ended.
     */
    private boolean ended = false;

    private final Runnable finish = new Runnable() {
        @Override
        public void run() {
            // A copy is iterated, so a callback can add or replace callbacks without a
            // ConcurrentModificationException.
            for (DelayedTaskCallback<T> callback : new ArrayList<>(callbacks)) {
                callback.onFinished();
            }
        }
    };

    /**
     * Calls each callback's onFinished() after the given delay.
     */
    public void start(long delayMillis) {
        // The same Runnable is posted each time, so two starts give two runs. cancel() removes
        // every pending one.
        handler.postDelayed(finish, delayMillis);
    }

    /**
     * Drops a pending start.
     */
    public void cancel() {
        handler.removeCallbacks(finish);
    }

    /**
     * setCallback drops every earlier callback, including ones added with addCallback.
     */
    public void setCallback(DelayedTaskCallback<T> callback) {
        callbacks.clear();
        callbacks.add(callback);
    }

    public void addCallback(DelayedTaskCallback<T> callback) {
        callbacks.add(callback);
    }

    /**
     * Ends the task and calls each callback's onComplete().
     */
    public void resolve() {
        // A second resolve, or a resolve after reject, calls no callback.
        if (ended) {
            return;
        }
        ended = true;
        for (DelayedTaskCallback<T> callback : new ArrayList<>(callbacks)) {
            callback.onComplete();
        }
    }

    /**
     * Ends the task without calling onComplete().
     */
    public void reject() {
        // reject also drops a pending onFinished.
        ended = true;
        cancel();
    }
}
