package com.zennoria._external.api.ai_server.packets;

/**
 * Crash report request carrying the stack trace text.
 */
public class ReqSaveCrashErrorPacket extends PacketHeader
{
    //// MEMBERS ////
    private int userId;

    private String stackTrace;


    //// SETTER / GETTER ////
    public void setUserId(int id)
    {
        this.userId = id;
    }

    public void setStackTrace(String stackTrace)
    {
        this.stackTrace = stackTrace;
    }

}
