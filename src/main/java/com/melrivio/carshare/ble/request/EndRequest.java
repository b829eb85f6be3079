package com.melrivio.carshare.ble.request;

import com.melrivio.carshare.ble.command.CommandRequest;

import java.nio.ByteBuffer;

/**
 * Ends the trip; with a checksum, the vubox refuses when its trip report lite differs.
 */
public class EndRequest extends CommandRequest {

    public static final int ID = 0x08;

    public EndRequest() {
        super(ID, new byte[0]);
    }

    public EndRequest(int checksum) {
        super(ID, ByteBuffer.allocate(4).putInt(checksum).array());
    }
}
