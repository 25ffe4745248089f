/*
 * Passes a ProfileImageTask's profile image URL, or null, to that task's callback once posted
 * through runOnUiThread.
 */
package com.evdadex.twitter;

final class ProfileImageResult implements Runnable {
    private ProfileImageTask task;
    private String url;

    /*package*/ ProfileImageResult(ProfileImageTask task, String url) {
        this.task = task;
        this.url = url;
    }

    @Override
    public final void run() {
        task.callback.onResult(url);
    }

}
