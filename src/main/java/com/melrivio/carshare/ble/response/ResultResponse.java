package com.melrivio.carshare.ble.response;

import com.melrivio.carshare.ble.command.Command;

import java.util.Arrays;

/**
 * A response whose body is [result][error byte][signing]; result 0 is success. The shorter
 * responses stop after the result or the error byte.
 */
public abstract class ResultResponse extends Command {

    protected ResultResponse(int id, byte[] body) {
        super(id, body);
    }

    public boolean isSuccess() {
        return body[0] == 0;
    }

    /**
     * The error bits, 0 when the body has none.
     */
    protected int getErrorByte() {
        return body.length > 1 ? body[1] & 0xFF : 0;
    }

    public byte[] getSigning() {
        return Arrays.copyOfRange(body, 2, body.length);
    }
}
