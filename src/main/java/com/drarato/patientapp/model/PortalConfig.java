/*
 * Mutable bean for ten String values: cookie, device id, token, type and OS, password, language,
 * time zone, time zone offset, and email. Each value has a getter and a setter, and the setter
 * stores the given reference as it is, null included. The getters and setters are not declared in
 * field order, but every field has exactly one of each. Nothing is derived, combined or validated
 * here, so any format, such as that of the time zone offset, is fixed only by the code that sets
 * the value.
 */
package com.drarato.patientapp.model;

/**
 * Holds the values of a login request's headers as given, with no checks; every field is null
 * until set.
 */
public class PortalConfig {
    private String cookie;
    private String deviceId;
    private String deviceToken;
    private String password;
    private String language;
    private String deviceType;
    private String timeZone;
    /**
     * Held as text, not as a number, so its sign and units are whatever the caller supplies.
     */
    private String timeZoneOffset;
    private String email;
    private String deviceOs;

    public String getCookie() {
        return cookie;
    }

    public String getDeviceOs() {
        return deviceOs;
    }

    public String getDeviceToken() {
        return deviceToken;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public String getEmail() {
        return email;
    }

    public String getLanguage() {
        return language;
    }

    public String getPassword() {
        return password;
    }


    public String getTimeZone() {
        return timeZone;
    }

    public String getTimeZoneOffset() {
        return timeZoneOffset;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setCookie(String cookie) {
        this.cookie = cookie;
    }

    public void setDeviceOs(String deviceOs) {
        this.deviceOs = deviceOs;
    }

    public void setDeviceToken(String deviceToken) {
        this.deviceToken = deviceToken;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setTimeZone(String timeZone) {
        this.timeZone = timeZone;
    }

    public void setTimeZoneOffset(String timeZoneOffset) {
        this.timeZoneOffset = timeZoneOffset;
    }

    public void setEmail(String email) {
        this.email = email;
    }
}
