// Stand-in for the Facebook SDK 3.x FacebookOperationCanceledException: the user cancelled (or no one could sign in).
package com.facebook;

public class FacebookOperationCanceledException extends FacebookException {
    public FacebookOperationCanceledException() {
        super("Operation canceled");
    }
}
