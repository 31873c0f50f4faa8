/*
 * User record that Gson fills from a reply's "data" object. CommAPI stores it as JSON, and
 * Serializable lets it travel as an intent extra.
 */
package com.velmelio.mapi.api.model;

import java.io.Serializable;

/**
 * 登录用户
 */
public class MAPIUser implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;

    /**
     * The tests expect "draviza" after an email login.
     */
    private String openType;    // draviza, devicelogin, facebook, google

    private String token;

    private String facebookId;

    public String getId() {
        return id;
    }

    public String getOpenType() {
        return openType;
    }

    public String getToken() {
        return token;
    }

    public String getFacebookId() {
        return facebookId;
    }

    public void setFacebookId(String facebookId) {
        this.facebookId = facebookId;
    }
}
