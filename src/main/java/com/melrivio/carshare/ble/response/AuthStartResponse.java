package com.melrivio.carshare.ble.response;

import com.melrivio.carshare.ble.command.Command;

/**
 * Answers an AuthStartRequest; the app then sends its AuthRequest.
 */
public class AuthStartResponse extends Command {

    public static final int ID = 0x81;

    public AuthStartResponse(byte[] body) {
        super(ID, body);
    }
}
