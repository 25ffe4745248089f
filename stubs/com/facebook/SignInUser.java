// Stand-in for the Facebook sign-in service's side (no SDK class): the run puts here the user who signs in.
// Without a user, sign-in fails (CLOSED_LOGIN_FAILED). Posts made through the feed and share dialogs are kept in posts.
package com.facebook;

import android.os.Bundle;

import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class SignInUser {
    static JSONObject user;
    static List<String> friendIds = new ArrayList<String>();
    public static final List<Bundle> posts = new ArrayList<Bundle>();

    /** Puts the user who signs in; birthday is "MM/dd/yyyy"; a null email or gender is left out. */
    public static void set(String id, String firstName, String lastName, String birthday, String email, String gender,
            String... friends) {
        Map<String, String> fields = new HashMap<String, String>();
        fields.put("id", id);
        fields.put("first_name", firstName);
        fields.put("last_name", lastName);
        fields.put("name", firstName + " " + lastName);
        fields.put("birthday", birthday);
        fields.put("email", email);
        fields.put("gender", gender);
        fields.values().removeAll(Collections.singleton(null));
        user = new JSONObject(fields);
        friendIds = Arrays.asList(friends);
    }

    /** No user, no session, no posts. */
    public static void reset() {
        user = null;
        friendIds = new ArrayList<String>();
        posts.clear();
        Session.active = null;
        Session.helperCallbacks.clear();
    }

    public static GraphUser graphUser() {
        return user == null ? null : GraphObject.Factory.create(user, GraphUser.class);
    }

    /** Posts as the user and returns the post id, or null when there is no user. */
    public static String post(Bundle content) {
        if (user == null) {
            return null;
        }
        String postId = user.optString("id") + "_" + (posts.size() + 1);
        content.putString("post_id", postId);
        posts.add(content);
        return postId;
    }
}
