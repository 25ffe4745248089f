/*
 * Hands a FollowersTask's follower IDs, which may be null, to that task's callback once posted
 * through runOnUiThread.
 */
package com.evdadex.twitter;

import twitter4j.IDs;

final class FollowersResult implements Runnable {
    private FollowersTask task;
    private IDs ids;

    /*package*/ FollowersResult(FollowersTask task, IDs ids) {
        this.task = task;
        this.ids = ids;
    }

    @Override
    public final void run() {
        task.callback.onResult(ids);
    }
}
