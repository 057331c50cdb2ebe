/*
 * Holds the email and password for a login call as public fields that the constructor fills.
 */
package com.zennoria._external.api.account;

/**
 * Body of a login call.
 */
public class LoginRequest {
    public String email;
    public String password;

    public LoginRequest(String email, String password) {
        this.email = email;
        this.password = password;
    }
}
