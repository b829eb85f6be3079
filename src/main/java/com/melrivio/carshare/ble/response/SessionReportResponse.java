package com.melrivio.carshare.ble.response;

import com.melrivio.carshare.ble.command.Command;

/**
 * Carries the vubox's trip report lite: the whole body.
 */
public class SessionReportResponse extends Command {

    public static final int ID = 0x84;

    public SessionReportResponse(byte[] body) {
        super(ID, body);
    }

    public byte[] getTripReportLite() {
        return body;
    }
}
