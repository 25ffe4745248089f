/*
 * Delivers whether a PostStatusTask's update succeeded to that task's callback once posted through
 * runOnUiThread.
 */
package com.evdadex.twitter;

final class PostStatusResult implements Runnable {
    private PostStatusTask task;
    private boolean success;

    /*package*/ PostStatusResult(PostStatusTask task, boolean success) {
        this.task = task;
        this.success = success;
    }

    @Override
    public final void run() {
        task.callback.onResult(success);
    }
}
