// Stand-in for the Facebook SDK 3.x FacebookDialog (share and message dialogs): present() posts the link as the
// signed-in user (SignInUser.posts, with its post id); with no user nothing is posted.
package com.facebook.widget;

import android.app.Activity;
import android.os.Bundle;

import com.facebook.SignInUser;

public class FacebookDialog {
    public static class PendingCall {
    }

    private final Bundle content;

    private FacebookDialog(Bundle content) {
        this.content = content;
    }

    public PendingCall present() {
        // Posts at once without starting any activity or Facebook app; the returned post id is
        // dropped.
        SignInUser.post(content);
        return new PendingCall();
    }

    public static class Builder {
        private final Bundle content = new Bundle();

        Builder(String dialog) {
            content.putString("dialog", dialog);
        }

        public Builder setLink(String link) {
            content.putString("link", link);
            return this;
        }

        public Builder setCaption(String caption) {
            content.putString("caption", caption);
            return this;
        }

        public Builder setDescription(String description) {
            content.putString("description", description);
            return this;
        }

        public Builder setPicture(String picture) {
            content.putString("picture", picture);
            return this;
        }

        public Builder setName(String name) {
            content.putString("name", name);
            return this;
        }

        public FacebookDialog build() {
            return new FacebookDialog(content);
        }
    }

    public static class ShareDialogBuilder extends Builder {
        /**
         * The activity is not kept or used.
         */
        public ShareDialogBuilder(Activity activity) {
            super("share");
        }
    }

    public static class MessageDialogBuilder extends Builder {
        public MessageDialogBuilder(Activity activity) {
            super("message");
        }
    }
}
