package com.zennoria._external.api.ai_server.packets;

/**
 * Sentiment reply. value is positive for agreement and negative or 0 for refusal; it stays null
 * when the JSON has no such key.
 */
public class ResSentimentAnalysisPacket extends PacketHeader
{
    //// MEMBERS ////
    private Float value;


    //// SETTER / GETTER ////
    public Float getValue()
    {
        return value;
    }

}
