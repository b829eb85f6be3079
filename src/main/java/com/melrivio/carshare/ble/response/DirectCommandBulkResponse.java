/*
 * Reads the answer to a bulk direct command. Its error byte decodes to DirectCommandError
 * constants; for example, 0x02 gives ERROR_DIRECT_COMMAND_DOORS_OPEN.
 */
package com.melrivio.carshare.ble.response;

import com.melrivio.carshare.ble.error.ResponseErrors;

import java.util.List;

/**
 * The outcome of a DirectCommandBulkRequest.
 */
public class DirectCommandBulkResponse extends ResultResponse {

    public static final int ID = 0x8B;

    public DirectCommandBulkResponse(byte[] body) {
        super(ID, body);
    }

    public List<ResponseErrors.DirectCommandError> getErrors() {
        return ResponseErrors.fromErrorByte(ResponseErrors.DirectCommandError.class, getErrorByte());
    }
}
