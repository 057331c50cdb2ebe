package com.zennoria._external.api.ai_server.packets;

/**
 * Reply that carries nothing besides its opCode.
 */
public class ResDefault extends PacketHeader
{
}
