/*
 * Reads the answer to an end request. Its error bits map to EndError, so 0x05 lists ERROR_APC_ON
 * and then ERROR_TAG_OUTOFZONE.
 */
package com.melrivio.carshare.ble.response;

import com.melrivio.carshare.ble.error.ResponseErrors;

import java.util.List;

/**
 * The outcome of an EndRequest, with the trip signing.
 */
public class EndResponse extends ResultResponse {

    public static final int ID = 0x88;

    public EndResponse(byte[] body) {
        super(ID, body);
    }

    public List<ResponseErrors.EndError> getErrors() {
        return ResponseErrors.fromErrorByte(ResponseErrors.EndError.class, getErrorByte());
    }
}
