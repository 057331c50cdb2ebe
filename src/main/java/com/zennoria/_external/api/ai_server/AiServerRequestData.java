/*
 * Outer request body for the AI server, pairing the app's API key with a packet the caller has
 * already serialized to a JSON string.
 */
package com.zennoria._external.api.ai_server;

public class AiServerRequestData {
    public String api_key;
    public String packet;

    public String getApi_key() {
        return api_key;
    }

    public void setApi_key(String api_key) {
        this.api_key = api_key;
    }

    public String getPacket() {
        return packet;
    }

    public void setPacket(String packet) {
        this.packet = packet;
    }
}
