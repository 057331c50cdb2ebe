/*
 * Response message holding one intent name beside opCode; PacketHeader.fromJsonString can build it
 * from JSON.
 */
package com.zennoria._external.api.ai_server.packets;

public class ResPredictionPacket extends PacketHeader
{
    //// MEMBERS ////
    private String intentName;
    

    //// SETTER / GETTER ////
    public void setIntentName(String name)
    {
        this.intentName = name;
    }
    public String getIntentName()
    {
        return intentName;
    }

}
