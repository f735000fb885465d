package com.redhat.consulting.representation;

/**
 * The claims of a JWT payload that the resources read: issuer, subject and username.
 */
public class AccessTokenResume {

    private String iss;
    private String sub;
    private String preferred_username;

    public String getIss() {
        return iss;
    }

    public void setIss(String iss) {
        this.iss = iss;
    }

    public String getSub() {
        return sub;
    }

    public void setSub(String sub) {
        this.sub = sub;
    }

    public String getPreferred_username() {
        return preferred_username;
    }

    public void setPreferred_username(String preferred_username) {
        this.preferred_username = preferred_username;
    }
}
