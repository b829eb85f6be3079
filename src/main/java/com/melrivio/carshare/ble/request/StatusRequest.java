package com.melrivio.carshare.ble.request;

import com.melrivio.carshare.ble.command.CommandRequest;

/**
 * Asks the vubox for its status.
 */
public class StatusRequest extends CommandRequest {

    public static final int ID = 0x03;

    public StatusRequest() {
        super(ID, new byte[0]);
    }
}
