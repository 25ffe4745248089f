// Stand-in for the Facebook SDK 3.x LoginButton: a click signs in (Session.signIn) and, once the session opens,
// hands the signed-in user to the UserInfoChangedCallback (null when the sign-in fails or the session closes).
package com.facebook.widget;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.Session;
import com.facebook.SessionLoginBehavior;
import com.facebook.SessionState;
import com.facebook.SignInUser;
import com.facebook.model.GraphUser;

import java.util.List;

public class LoginButton extends Button {
    public interface UserInfoChangedCallback {
        void onUserInfoFetched(GraphUser user);
    }

    private UserInfoChangedCallback userInfoChangedCallback;

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setText("Log in with Facebook");
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Session.signIn(new Session.StatusCallback() {
                    @Override
                    public void call(Session session, SessionState state, Exception exception) {
                        if (userInfoChangedCallback != null) {
                            userInfoChangedCallback.onUserInfoFetched(state.isOpened() ? SignInUser.graphUser() : null);
                        }
                    }
                });
            }
        });
    }

    // Sign-in here starts no activity and asks for no permissions: behaviour, fragment and permissions are not used.
    public void setLoginBehavior(SessionLoginBehavior loginBehavior) {
    }

    public void setFragment(Fragment fragment) {
    }

    public void setPublishPermissions(List<String> permissions) {
    }

    public void setUserInfoChangedCallback(UserInfoChangedCallback callback) {
        userInfoChangedCallback = callback;
    }
}
