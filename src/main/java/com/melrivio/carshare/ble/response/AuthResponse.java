package com.melrivio.carshare.ble.response;

/**
 * The outcome of an AuthRequest.
 */
public class AuthResponse extends ResultResponse {

    public static final int ID = 0x82;

    public AuthResponse(byte[] body) {
        super(ID, body);
    }
}
