/*
 * Builds a request whose body is a single command code; for example, LOCK travels as the body {1}
 * under id 0x0A.
 */
package com.melrivio.carshare.ble.request;

import com.melrivio.carshare.ble.command.CommandRequest;
import com.melrivio.carshare.ble.model.VlgDirectCommandsEnum;

/**
 * One direct command, as its code.
 */
public class DirectCommandRequest extends CommandRequest {

    public static final int ID = 0x0A;

    public DirectCommandRequest(VlgDirectCommandsEnum command) {
        super(ID, new byte[]{command.code});
    }
}
