package com.melrivio.carshare.ble.response;

/**
 * The outcome of a StartRequest, with the trip signing.
 */
public class StartResponse extends ResultResponse {

    public static final int ID = 0x85;

    public StartResponse(byte[] body) {
        super(ID, body);
    }
}
