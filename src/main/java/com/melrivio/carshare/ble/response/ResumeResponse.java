package com.melrivio.carshare.ble.response;

/**
 * The outcome of a ResumeRequest, with the trip signing.
 */
public class ResumeResponse extends ResultResponse {

    public static final int ID = 0x87;

    public ResumeResponse(byte[] body) {
        super(ID, body);
    }
}
