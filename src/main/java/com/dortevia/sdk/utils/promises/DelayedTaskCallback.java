package com.dortevia.sdk.utils.promises;

/**
 * Callback of a DelayedTask; callers override what they need and call super.
 */
public class DelayedTaskCallback<T> {

    /**
     * Called when the delay that the task was started with has run out.
     */
    public void onFinished() {
    }

    /**
     * Called when the task is resolved.
     */
    public void onComplete() {
    }
}
