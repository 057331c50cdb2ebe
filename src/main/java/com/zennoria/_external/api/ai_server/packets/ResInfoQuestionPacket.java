package com.zennoria._external.api.ai_server.packets;

/**
 * Information question reply. A final result carries the answer text and url; otherwise
 * replaceQuery is the query to look up instead.
 */
public class ResInfoQuestionPacket extends PacketHeader
{
    //// MEMBERS ////
    private boolean finalResult;

    private String text;
    private String url;
    private String replaceQuery;


    //// SETTER / GETTER ////
    public boolean getFinalResult()
    {
        return finalResult;
    }

    public String getText()
    {
        return text;
    }

    public String getUrl()
    {
        return url;
    }

    public String getReplaceQuery()
    {
        return replaceQuery;
    }

}
