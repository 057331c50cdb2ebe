package com.zennoria._external.api.actions;

/**
 * Version of the server's intent phrases, compared with the stored one.
 */
public class IntentDBVersionResult {
    public String version;
}
