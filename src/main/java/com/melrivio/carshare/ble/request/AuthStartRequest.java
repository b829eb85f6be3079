package com.melrivio.carshare.ble.request;

import com.melrivio.carshare.ble.command.CommandRequest;

/**
 * Opens the authentication; the vubox answers with an AuthStartResponse.
 */
public class AuthStartRequest extends CommandRequest {

    public static final int ID = 0x01;

    public AuthStartRequest() {
        super(ID, new byte[0]);
    }
}
