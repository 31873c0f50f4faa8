/*
 * Email and password pair that doUserLogin hands to Repository for the remembered account list.
 */
package com.velmelio.mapi.api.model;

/**
 * 记住的账号
 */
public class SaveUser {

    private String email;

    private String pwd;

    public SaveUser(String email, String pwd) {
        this.email = email;
        this.pwd = pwd;
    }

    public String getEmail() {
        return email;
    }

    public String getPwd() {
        return pwd;
    }
}
