/*
 * Builds the start request: id 0x05 and an empty body; the vubox answers it with a StartResponse,
 * id 0x85.
 */
package com.melrivio.carshare.ble.request;

import com.melrivio.carshare.ble.command.CommandRequest;

/**
 * Starts the trip.
 */
public class StartRequest extends CommandRequest {

    public static final int ID = 0x05;

    public StartRequest() {
        super(ID, new byte[0]);
    }
}
