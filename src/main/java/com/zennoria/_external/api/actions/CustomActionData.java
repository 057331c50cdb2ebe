package com.zennoria._external.api.actions;

/**
 * A user defined action: its trigger phrases, and either a fixed reply (type "direct") or an URL
 * that answers the query.
 */
public class CustomActionData {
    public String actionName;
    public String type;
    public String[] phrases;
    public String defaultMessage;
    public String messageApiURL;

    public String getType() {
        return type;
    }

    public String[] getPhrases() {
        return phrases;
    }
}
