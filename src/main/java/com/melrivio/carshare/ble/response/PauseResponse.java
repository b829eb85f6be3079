/*
 * Reads the answer to a pause. Its error bits map to PauseError, so 0x08 gives ERROR_CARDMISSING
 * and 0x02 gives ERROR_DOORS_OR_WINDOWS_OPEN.
 */
package com.melrivio.carshare.ble.response;

import com.melrivio.carshare.ble.error.ResponseErrors;

import java.util.List;

/**
 * The outcome of a PauseRequest, with the trip signing.
 */
public class PauseResponse extends ResultResponse {

    public static final int ID = 0x86;

    public PauseResponse(byte[] body) {
        super(ID, body);
    }

    public List<ResponseErrors.PauseError> getErrors() {
        return ResponseErrors.fromErrorByte(ResponseErrors.PauseError.class, getErrorByte());
    }
}
