package com.melrivio.carshare.ble.request;

import com.melrivio.carshare.ble.command.CommandRequest;

/**
 * Asks the vubox for its trip report lite.
 */
public class SessionReportRequest extends CommandRequest {

    public static final int ID = 0x04;

    public SessionReportRequest() {
        super(ID, new byte[0]);
    }
}
