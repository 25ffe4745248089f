// Stand-in for the Facebook SDK 3.x Session: a sign-in opens it for SignInUser's user (or fails without one);
// state changes are reported through StatusCallbacks on the main looper.
package com.facebook;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class Session {
    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    static Session active;
    // callbacks of resumed UiLifecycleHelpers
    static final List<StatusCallback> helperCallbacks = new ArrayList<StatusCallback>();

    private SessionState state = SessionState.CREATED;
    private StatusCallback callback;

    public static Session getActiveSession() {
        return active;
    }

    /** Opens the active session for the signed-in user, or returns null when there is none. */
    public static Session openActiveSessionFromCache(Context context) {
        if (SignInUser.user == null) {
            return null;
        }
        active = new Session();
        active.change(SessionState.OPENED, null);
        return active;
    }

    /** The stand-in's sign-in (the login button's): a new active session, opened for the user or failed. */
    public static Session signIn(StatusCallback callback) {
        active = new Session();
        active.callback = callback;
        if (SignInUser.user != null) {
            active.change(SessionState.OPENED, null);
        } else {
            active.change(SessionState.CLOSED_LOGIN_FAILED, new FacebookOperationCanceledException());
        }
        return active;
    }

    public final SessionState getState() {
        return state;
    }

    public final boolean isOpened() {
        return state.isOpened();
    }

    public final boolean isClosed() {
        return state.isClosed();
    }

    public final void closeAndClearTokenInformation() {
        change(SessionState.CLOSED, null);
    }

    private void change(final SessionState newState, final Exception exception) {
        state = newState;
        final List<StatusCallback> targets = new ArrayList<StatusCallback>(helperCallbacks);
        if (callback != null) {
            targets.add(callback);
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (StatusCallback target : targets) {
                    target.call(Session.this, newState, exception);
                }
            }
        });
    }
}
