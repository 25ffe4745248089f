// Stand-in for the Facebook SDK 3.x Response: carries the request's error, or null.
package com.facebook;

public class Response {
    private final FacebookRequestError error;

    Response(FacebookRequestError error) {
        this.error = error;
    }

    public final FacebookRequestError getError() {
        return error;
    }
}
