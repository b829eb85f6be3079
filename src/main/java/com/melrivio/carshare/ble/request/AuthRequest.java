package com.melrivio.carshare.ble.request;

import com.melrivio.carshare.ble.command.CommandRequest;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * The session key and the time until which the authentication is valid (epoch seconds, 4 bytes
 * big-endian).
 */
public class AuthRequest extends CommandRequest {

    public static final int ID = 0x02;

    public AuthRequest(String sessionKey, long validityTimestamp) {
        super(ID, body(sessionKey, validityTimestamp));
    }

    private static byte[] body(String sessionKey, long validityTimestamp) {
        byte[] key = sessionKey.getBytes(StandardCharsets.UTF_8);
        return ByteBuffer.allocate(4 + key.length).putInt((int) validityTimestamp).put(key).array();
    }
}
