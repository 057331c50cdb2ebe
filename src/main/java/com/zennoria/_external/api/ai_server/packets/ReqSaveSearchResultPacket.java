package com.zennoria._external.api.ai_server.packets;

/**
 * Stores a search answer so that the same phrase is answered by the server later.
 */
public class ReqSaveSearchResultPacket extends PacketHeader
{
    //// MEMBERS ////
    private int userId;

    private String languageIso;
    private String phrase;
    private String result;
    private String type;


    //// SETTER / GETTER ////
    public void setUserId(int id)
    {
        this.userId = id;
    }

    public void setLanguageIso(String languageIso)
    {
        this.languageIso = languageIso;
    }

    public void setPhrase(String phrase)
    {
        this.phrase = phrase;
    }

    public void setResult(String result)
    {
        this.result = result;
    }

    public void setType(String type)
    {
        this.type = type;
    }

}
