/*
 * Request packet filled one field at a time through setters. It has no getters, and each field
 * keeps its Java default until its setter runs.
 */
package com.zennoria._external.api.ai_server.packets;

/**
 * Information question request, sent with the device position (0, 0 when unknown).
 */
public class ReqInfoQuestionPacket extends PacketHeader
{
    //// MEMBERS ////
    private int userId;

    /**
     * Stays null if setLanguageIso is never called.
     */
    private String languageIso;
    /**
     * Unset doubles default to 0, so a packet whose position setters are skipped reads as 0, 0.
     */
    private double latitude;
    private double longitude;
    private String message;


    //// SETTER / GETTER ////
    public void setUserId(int id)
    {
        this.userId = id;
    }

    public void setLanguageIso(String languageIso)
    {
        this.languageIso = languageIso;
    }

    public void setLatitude(double latitude)
    {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude)
    {
        this.longitude = longitude;
    }

    public void setMessage(String message)
    {
        this.message = message;
    }

}
