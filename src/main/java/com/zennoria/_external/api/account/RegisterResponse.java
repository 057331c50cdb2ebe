/*
 * Carries the single integer error code returned by the register endpoint.
 */
package com.zennoria._external.api.account;

public class RegisterResponse {
    int errorCode;

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }
}
