package com.melrivio.carshare.ble.response;

import com.melrivio.carshare.ble.command.Command;

/**
 * Data that the app must send back in a DataRequest: the whole body.
 */
public class DataResponse extends Command {

    public static final int ID = 0x8C;

    public DataResponse(byte[] body) {
        super(ID, body);
    }

    public byte[] getData() {
        return body;
    }
}
