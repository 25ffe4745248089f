/*
 * Data object that Jackson fills from JSON. Unknown keys are ignored, so extra fields from the
 * server do not make deserialization fail. Each annotated getter and setter pair binds one
 * snake_case JSON key to the public field of the same name.
 */
package com.evdadex.model;

import java.util.Date;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ChallengeRequest {
   
    /**
     * This id is an int while the other ids are long, so values outside the int range cannot be
     * stored here.
     */
    public int challengerequest_id;
    public String challenge_id;
    /**
     * Primitive ids stay 0 when the JSON leaves them out, so a 0 here looks the same as a missing
     * value.
     */
    public long account_id;
    public long to_id;
    /**
     * to_type and state are free-form strings, and this class does not check them against any
     * allowed values.
     */
    public String to_type;
    public String state;
    /**
     * Jackson fills these Date fields from its default date forms, such as a number of epoch
     * milliseconds, and leaves them null when the keys are absent.
     */
    public Date request_date;
    public Date accept_date;
    public Account Account;
    

    @JsonProperty(value="challengerequest_id")
    public int getChallengerequest_id() {
        return challengerequest_id;
    }
    
    @JsonProperty(value="challengerequest_id")
    public void setChallengerequest_id(int challengerequest_id) {
        this.challengerequest_id = challengerequest_id;
    }

    @JsonProperty(value="challenge_id")
    public String getChallenge_id() {
        return challenge_id;
    }

    @JsonProperty(value="challenge_id")
    public void setChallenge_id(String challenge_id) {
        this.challenge_id = challenge_id;
    }

    @JsonProperty(value="account_id")
    public long getAccount_id() {
        return account_id;
    }
    
    @JsonProperty(value="account_id")
    public void setAccount_id(long account_id) {
        this.account_id = account_id;
    }

    @JsonProperty(value="to_id")
    public long getTo_id() {
        return to_id;
    }

    @JsonProperty(value="to_id")
    public void setTo_id(long to_id) {
        this.to_id = to_id;
    }

    @JsonProperty(value="to_type")
    public String getTo_type() {
        return to_type;
    }

    @JsonProperty(value="to_type")
    public void setTo_type(String to_type) {
        this.to_type = to_type;
    }

    @JsonProperty(value="state")
    public String getState() {
        return state;
    }

    @JsonProperty(value="state")
    public void setState(String state) {
        this.state = state;
    }

    @JsonProperty(value="request_date")    
    public Date getRequest_date() {
        return request_date;
    }

    @JsonProperty(value="request_date")    
    public void setRequest_date(Date request_date) {
        this.request_date = request_date;
    }

    @JsonProperty(value="accept_date")    
    public Date getAccept_date() {
        return accept_date;
    }

    @JsonProperty(value="accept_date")    
    public void setAccept_date(Date accept_date) {
        this.accept_date = accept_date;
    }

    public Account getAccount() {
        return Account;
    }
 
    public void setAccount(Account account) {
        Account = account;
    }

}
