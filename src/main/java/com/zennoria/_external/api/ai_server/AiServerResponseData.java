package com.zennoria._external.api.ai_server;

/**
 * packet holds the serialized JSON reply packet; it is read only when success is true.
 */
public class AiServerResponseData {
    public boolean success;
    public String packet;
}
