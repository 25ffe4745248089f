/*
 * Jackson-bound data object holding ids, a savings amount, an action string with its date, a store
 * number and an attached Account. Unknown JSON keys are ignored, and each @JsonProperty getter and
 * setter pair ties one snake_case key to its public field.
 */
package com.evdadex.model;

import java.util.Date;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class CouponReward {
    /**
     * The primitive long ids default to 0 when their keys are missing from the JSON.
     */
    public long couponreward_id;
    public long account_id;
    public String coupon_id;
    /**
     * Boxed Float rather than float, so a null or missing savings value stays null instead of 0,
     * and callers must check it before unboxing.
     */
    public Float savings;
    public String sweeps_id;
    public String action;
    /**
     * Filled through Jackson's default Date handling, for example from epoch milliseconds, and
     * null when the key is absent.
     */
    public Date action_date;
    /**
     * Integer rather than int, so a missing store stays null, and unboxing it into an int throws a
     * NullPointerException.
     */
    public Integer redeem_store;
    public Account Account;

    @JsonProperty(value="couponreward_id")
    public long getCouponreward_id() {
        return couponreward_id;
    }
    
    @JsonProperty(value="couponreward_id")
    public void setCouponreward_id(long couponReward_id) {
        couponreward_id = couponReward_id;
    }
    
    @JsonProperty(value="account_id")
    public long getAccount_id() {
        return account_id;
    }

    @JsonProperty(value="account_id")
    public void setAccount_id(long accountId) {
        account_id = accountId;
    }

    @JsonProperty(value="coupon_id")
    public String getCoupon_id() {
        return coupon_id;
    }

    @JsonProperty(value="coupon_id")
    public void setCoupon_id(String couponId) {
        coupon_id = couponId;
    }

    @JsonProperty(value="savings")
    public Float getSavings() {
        return savings;
    }

    @JsonProperty(value="savings")
    public void setSavings(Float savings) {
        this.savings = savings;
    }

    @JsonProperty(value="sweeps_id")
    public String getSweeps_id() {
        return sweeps_id;
    }

    @JsonProperty(value="sweeps_id")
    public void setSweeps_id(String sweeps_id) {
        this.sweeps_id = sweeps_id;
    }

    @JsonProperty(value="action")    
    public String getAction() {
        return action;
    }

    @JsonProperty(value="action")    
    public void setAction(String action) {
        this.action = action;
    }

    @JsonProperty(value="action_date")
    public Date getAction_date() {
        return action_date;
    }

    @JsonProperty(value="action_date")
    public void setAction_date(Date action_date) {
        this.action_date = action_date;
    }

    @JsonProperty(value="redeem_store")
    public Integer getRedeem_store() {
        return redeem_store;
    }

    @JsonProperty(value="redeem_store")
    public void setRedeem_store(Integer redeem_store) {
        this.redeem_store = redeem_store;
    }
    
    public Account getAccount() {
        return Account;
    }

    public void setAccount(Account account) {
        Account = account;
    }
}
