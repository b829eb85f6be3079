package com.melrivio.carshare.ble.request;

import com.melrivio.carshare.ble.command.CommandRequest;

import java.nio.ByteBuffer;

/**
 * Cancels the trip; with a checksum, the vubox refuses when its trip report lite differs.
 */
public class CancelRequest extends CommandRequest {

    public static final int ID = 0x09;

    public CancelRequest() {
        super(ID, new byte[0]);
    }

    public CancelRequest(int checksum) {
        super(ID, ByteBuffer.allocate(4).putInt(checksum).array());
    }
}
