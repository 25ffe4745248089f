package com.evdadex.model;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * The reply of every service call: a status, a text (an error message, or the session data on
 * login) and the payload, whose shape depends on the call.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Response {
    public enum ResponseStatus { SUCCESS, ACTIONERROR, ERROR }

    public ResponseStatus status;
    public String details;
    public Object payload;

    public String getDetails() { return details; }
}
