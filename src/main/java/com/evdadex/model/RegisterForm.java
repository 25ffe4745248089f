/*
 * Holds sign-up input in plain string and boolean fields, filled page by page through setters and
 * read back through getters. Nothing here checks or converts a value, so each field stays null, or
 * false for the push choice, until its page sets it.
 */
package com.evdadex.model;

/**
 * What the register pages collect, read when the account is created. Birthday is "M/d/yyyy".
 */
public class RegisterForm {
    /**
     * Every value is kept as entered text, including the PIN, zip and confirmation code, so
     * leading zeros are preserved.
     */
    private String phone, pin, first, last, birthday, email, zip, gender, confirmationCode;
    private String pushToken, pushTokenType, carrier;
    private boolean pushes;

    public String getPhone() { return phone; }
    public void setPhone(String phone) { this.phone = phone; }
    public String getPin() { return pin; }
    public void setPin(String pin) { this.pin = pin; }
    public String getFirst() { return first; }
    public void setFirst(String first) { this.first = first; }
    public String getLast() { return last; }
    public void setLast(String last) { this.last = last; }
    public String getBirthday() { return birthday; }
    public void setBirthday(String birthday) { this.birthday = birthday; }
    public String getEmail() { return email; }
    public void setEmail(String email) { this.email = email; }
    public String getZip() { return zip; }
    public void setZip(String zip) { this.zip = zip; }
    public String getGender() { return gender; }
    public void setGender(String gender) { this.gender = gender; }
    public String getConfirmationCode() { return confirmationCode; }
    public void setConfirmationCode(String confirmationCode) { this.confirmationCode = confirmationCode; }
    public String getPushToken() { return pushToken; }
    public void setPushToken(String pushToken) { this.pushToken = pushToken; }
    public void setPushTokenType(String pushTokenType) { this.pushTokenType = pushTokenType; }
    public void setCarrier(String carrier) { this.carrier = carrier; }
    /**
     * The getter and setter names differ (getPushes, setReceivePushes), but both use the pushes
     * field.
     */
    public boolean getPushes() { return pushes; }
    public void setReceivePushes(boolean pushes) { this.pushes = pushes; }
}
