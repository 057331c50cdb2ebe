package com.zennoria._external.api.account;

/**
 * Result of a login call. userId stays 0 and api_key null when the login failed.
 */
public class LoginResponse {
    public boolean success;
    public int userId;
    public String api_key;
    public String name;
}
