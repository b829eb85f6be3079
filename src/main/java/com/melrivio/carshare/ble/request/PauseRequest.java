/*
 * Builds the pause request: id 0x06 and an empty body, which AES padding still turns into one
 * block.
 */
package com.melrivio.carshare.ble.request;

import com.melrivio.carshare.ble.command.CommandRequest;

/**
 * Pauses the trip.
 */
public class PauseRequest extends CommandRequest {

    public static final int ID = 0x06;

    public PauseRequest() {
        super(ID, new byte[0]);
    }
}
