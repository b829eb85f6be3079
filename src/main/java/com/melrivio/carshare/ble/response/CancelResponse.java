/*
 * Reads the vubox's answer to a cancel. Its error bits decode with the same EndError set as an
 * end, so 0x01 gives ERROR_APC_ON.
 */
package com.melrivio.carshare.ble.response;

import com.melrivio.carshare.ble.error.ResponseErrors;

import java.util.List;

/**
 * The outcome of a CancelRequest, with the trip signing.
 */
public class CancelResponse extends ResultResponse {

    public static final int ID = 0x89;

    public CancelResponse(byte[] body) {
        super(ID, body);
    }

    public List<ResponseErrors.EndError> getErrors() {
        return ResponseErrors.fromErrorByte(ResponseErrors.EndError.class, getErrorByte());
    }
}
