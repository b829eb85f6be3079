package com.melrivio.carshare.ble.request;

import com.melrivio.carshare.ble.command.CommandRequest;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * Sends back the data of a DataResponse: the vubox id length, the vubox id, then the data.
 */
public class DataRequest extends CommandRequest {

    public static final int ID = 0x0C;

    public DataRequest(byte[] data, String vuboxId) {
        super(ID, body(data, vuboxId));
    }

    private static byte[] body(byte[] data, String vuboxId) {
        byte[] id = vuboxId.getBytes(StandardCharsets.UTF_8);
        return ByteBuffer.allocate(1 + id.length + data.length).put((byte) id.length).put(id).put(data).array();
    }
}
