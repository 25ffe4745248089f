/*
 * Builds a wallet view from a positional list. The constructor reads ten cells in a fixed order
 * into fields, and the getters and setters after it only read and replace those fields. Only the
 * account cell is converted, through a fresh Jackson ObjectMapper; the other cells are cast as
 * they arrive.
 */
package com.evdadex.model;

import java.util.HashMap;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.ObjectMapper;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Wallet {
    @JsonProperty(value="challengerequest_id")
    Double savingsToDate;
    List<ChallengeRequest> challengesRequests;
    List<HashMap<String, String>> challengesEligible;
    List<CouponReward> eligibleRewards;
    List<HashMap<String, String>> deals;
    Account account;    
    Double monthlySavings;
    int couponsRedeemed;
    int challengesCompleted;
    List<HashMap<String, String>> recentCoupons;
    
    /**
     * The list must have at least ten cells. Cells 0 and 6 must hold Double, and cells 7 and 8
     * must hold non-null Integer, or the casts and unboxing throw.
     */
    public Wallet(List<Object> walletArray) {        
        ObjectMapper mapper = new ObjectMapper();
        
        savingsToDate = (Double)walletArray.get(0);
        // This generic cast is unchecked and no element becomes a ChallengeRequest, so reading an
        // element as that type can throw a ClassCastException.
        challengesRequests = (List<ChallengeRequest>)walletArray.get(1);
        // Cells 2, 4 and 9 are kept as lists of string maps, exactly as received.
        challengesEligible = (List<HashMap<String, String>>)walletArray.get(2);
        eligibleRewards = (List<CouponReward>)walletArray.get(3); // elements are not converted to CouponReward here
        deals = (List<HashMap<String, String>>)walletArray.get(4);
        // convertValue maps the raw cell onto an Account through Jackson, turning untyped data
        // into a typed object.
        account = mapper.convertValue(walletArray.get(5), Account.class);
        monthlySavings = (Double)walletArray.get(6);
        couponsRedeemed = (Integer)walletArray.get(7);
        challengesCompleted = (Integer)walletArray.get(8);
        recentCoupons = (List<HashMap<String, String>>)walletArray.get(9);
    }
    
    /**
     * Returns the value taken from cell 0, which can be null if that cell was null.
     */
    public Double getSavingsToDate() {
        return savingsToDate;
    }
    public void setSavingsToDate(Double savingsToDate) {
        this.savingsToDate = savingsToDate;
    }
    public List<ChallengeRequest> getChallengesRequests() {
        return challengesRequests;
    }
    public void setChallengesRequests(List<ChallengeRequest> challengesRequests) {
        this.challengesRequests = challengesRequests;
    }
    public List<HashMap<String, String>> getChallengesEligible() {
        return challengesEligible;
    }
    public void setChallengesEligible(List<HashMap<String, String>> challengesEligible) {
        this.challengesEligible = challengesEligible;
    }
    public List<CouponReward> getEligibleRewards() {
        return eligibleRewards;
    }
    public void setEligibleRewards(List<CouponReward> eligibleRewards) {
        this.eligibleRewards = eligibleRewards;
    }
    public List<HashMap<String, String>> getDeals() {
        return deals;
    }
    public void setDeals(List<HashMap<String, String>> deals) {
        this.deals = deals;
    }
    public Account getAccount() {
        return account;
    }
    public void setAccount(Account account) {
        this.account = account;
    }
    /**
     * These counts come from cells 7 and 8 through unboxing, so they can never be null.
     */
    public int getCouponsRedeemed() {
        return couponsRedeemed;
    }
    public void setCouponsRedeemed(int couponsRedeemed) {
        this.couponsRedeemed = couponsRedeemed;
    }
    public int getChallengesCompleted() {
        return challengesCompleted;
    }
    public void setChallengesCompleted(int challengesCompleted) {
        this.challengesCompleted = challengesCompleted;
    }
    public List<HashMap<String, String>> getRecentCoupons() {
        return recentCoupons;
    }
    public void setRecentCoupons(List<HashMap<String, String>> recentCoupons) {
        this.recentCoupons = recentCoupons;
    }

    public Double getMonthlySavings() {
        return monthlySavings;
    }

    public void setMonthlySavings(Double monthlySavings) {
        this.monthlySavings = monthlySavings;
    }
    
}
