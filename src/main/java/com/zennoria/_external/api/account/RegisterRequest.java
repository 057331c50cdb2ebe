/*
 * Carries the email, password and user name for a register call as public fields that the
 * constructor sets together.
 */
package com.zennoria._external.api.account;

/**
 * Body of a register call.
 */
public class RegisterRequest {
    public String email;
    public String password;
    public String userName;

    public RegisterRequest(String email, String password, String userName) {
        this.email = email;
        this.password = password;
        this.userName = userName;
    }
}
