/*
 * Base message holding one integer opCode, with Gson conversion to and from JSON; toJson works on
 * the object's runtime class, so a subclass's fields are written alongside opCode.
 */
package com.zennoria._external.api.ai_server.packets;

import com.google.gson.Gson;

public class PacketHeader
{
    //// MEMBERS ////
    private int opCode;
    

    //// SETTER / GETTER ////
    public void setOpCode(int code)
    {
        opCode = code;
    }
    public int getOpCode()
    {
        return opCode;
    }
    

    //// METHODS ////
    // Serialization
    public String toJsonString()
    {
        return (new Gson()).toJson(this);
    }
    public static <T extends PacketHeader> T fromJsonString(String jsonString, Class<T> typeClass)
    {
        return (new Gson()).fromJson(jsonString, typeClass);
    }

}
