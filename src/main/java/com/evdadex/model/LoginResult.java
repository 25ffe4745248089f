/*
 * Pairs the signed-in Account with a session data string. It is Serializable with a fixed
 * serialVersionUID, and its public no-argument constructor lets Jackson create it and then call
 * the setters.
 */
package com.evdadex.model;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonPropertyOrder;

@JsonPropertyOrder({"member", "sessionData"})
public class LoginResult implements Serializable {
    private static final long serialVersionUID = 1L;
    
    private Account account;
    private String sessionData;
    
    public LoginResult() {}
    
    public Account getAccount() {
        return account;
    }
    public void setAccount(Account account) {
        this.account = account;
    }
    public String getSessionData() {
        return sessionData;
    }
    public void setSessionData(String sessionData) {
        this.sessionData = sessionData;
    }
}
