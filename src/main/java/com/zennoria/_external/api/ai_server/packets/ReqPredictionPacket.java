/*
 * Request message that adds a language ISO code and a message text to the inherited opCode; Gson
 * skips null fields by default, so unset strings are left out of the JSON.
 */
package com.zennoria._external.api.ai_server.packets;

public class ReqPredictionPacket extends PacketHeader
{
    //// MEMBERS ////
    private String languageIso;
    private String message;
    

    //// SETTER / GETTER ////
    public void setLanguageIso(String languageIso)
    {
        this.languageIso = languageIso;
    }
    public String getLanguageIso()
    {
        return languageIso;
    }

    public void setMessage(String message)
    {
        this.message = message;
    }
    public String getMessage()
    {
        return message;
    }

}
