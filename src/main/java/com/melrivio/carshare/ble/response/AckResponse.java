package com.melrivio.carshare.ble.response;

/**
 * Acknowledges a trip or direct command before the vubox asks for its data.
 */
public class AckResponse extends ResultResponse {

    public static final int ID = 0x80;

    public AckResponse(byte[] body) {
        super(ID, body);
    }
}
