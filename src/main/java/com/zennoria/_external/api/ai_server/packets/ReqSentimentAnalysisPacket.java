/*
 * Request message carrying a user id, a language ISO code and a text on top of the inherited
 * opCode; when turned into JSON by PacketHeader.toJsonString, an unset userId is written as 0 and
 * null strings are dropped.
 */
package com.zennoria._external.api.ai_server.packets;

public class ReqSentimentAnalysisPacket extends PacketHeader
{
    //// MEMBERS ////
    private int userId;

    private String languageIso;
    private String text;
    

    //// SETTER / GETTER ////
    public void setUserId(int id)
    {
        this.userId = id;
    }
    public int getUserId()
    {
        return userId;
    }

    public void setLanguageIso(String languageIso)
    {
        this.languageIso = languageIso;
    }
    public String getLanguageIso()
    {
        return languageIso;
    }

    public void setText(String text)
    {
        this.text = text;
    }
    public String getText()
    {
        return text;
    }

}
