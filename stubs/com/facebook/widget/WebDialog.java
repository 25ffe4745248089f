// Stand-in for the Facebook SDK 3.x WebDialog (feed dialog): shown, it posts the parameters as the signed-in user
// and completes with the post id on the main looper; without an open session it completes with an error.
package com.facebook.widget;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.FacebookException;
import com.facebook.Session;
import com.facebook.SignInUser;

public class WebDialog {
    public interface OnCompleteListener {
        void onComplete(Bundle values, FacebookException error);
    }

    private final Session session;
    private final Bundle parameters;
    private final OnCompleteListener listener;

    private WebDialog(Session session, Bundle parameters, OnCompleteListener listener) {
        this.session = session;
        this.parameters = parameters;
        this.listener = listener;
    }

    /**
     * Shows no web view: it posts a copy of the parameters at once; with no user, post_id is null.
     */
    public void show() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (session == null || !session.isOpened()) {
                    listener.onComplete(null, new FacebookException("Session is not open"));
                    return;
                }
                Bundle values = new Bundle();
                values.putString("post_id", SignInUser.post(new Bundle(parameters)));
                listener.onComplete(values, null);
            }
        });
    }

    public static class FeedDialogBuilder {
        private final Session session;
        private final Bundle parameters;
        private OnCompleteListener listener;

        /**
         * The context is not kept or used.
         */
        public FeedDialogBuilder(Context context, Session session, Bundle parameters) {
            this.session = session;
            this.parameters = parameters;
        }

        public void setOnCompleteListener(OnCompleteListener listener) {
            this.listener = listener;
        }

        public WebDialog build() {
            return new WebDialog(session, parameters, listener);
        }
    }
}
