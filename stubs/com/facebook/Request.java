// Stand-in for the Facebook SDK 3.x Request: the my-friends request answers from SignInUser's friends
// (on the main looper), or with an error when the session is not open.
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Request {
    public interface GraphUserListCallback {
        void onCompleted(List<GraphUser> users, Response response);
    }

    private final Session session;
    private final GraphUserListCallback callback;

    private Request(Session session, GraphUserListCallback callback) {
        this.session = session;
        this.callback = callback;
    }

    public static Request newMyFriendsRequest(Session session, GraphUserListCallback callback) {
        return new Request(session, callback);
    }

    /**
     * Returns nothing and makes no network call, unlike the SDK's asynchronous Graph request.
     */
    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (session == null || !session.isOpened()) {
                    callback.onCompleted(null, new Response(new FacebookRequestError("Session is not open")));
                    return;
                }
                List<GraphUser> friends = new ArrayList<GraphUser>();
                for (String id : SignInUser.friendIds) {
                    // Each friend holds only its id.
                    friends.add(GraphObject.Factory.create(new JSONObject(Collections.singletonMap("id", id)), GraphUser.class));
                }
                callback.onCompleted(friends, new Response(null));
            }
        });
    }
}
