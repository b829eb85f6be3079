/*
 * Builds a direct-command request whose body holds one code byte per listed command, in list
 * order.
 */
package com.melrivio.carshare.ble.request;

import com.melrivio.carshare.ble.command.CommandRequest;
import com.melrivio.carshare.ble.model.VlgDirectCommandsBulkEnum;

import java.util.List;

/**
 * Several direct commands, one code each, in the order given.
 */
public class DirectCommandBulkRequest extends CommandRequest {

    public static final int ID = 0x0B;

    public DirectCommandBulkRequest(List<VlgDirectCommandsBulkEnum> commands) {
        super(ID, body(commands));
    }

    /**
     * An empty list gives an empty body; for example, LOCK then UNLOCK gives the bytes 1, 2.
     */
    private static byte[] body(List<VlgDirectCommandsBulkEnum> commands) {
        byte[] body = new byte[commands.size()];
        for (int i = 0; i < body.length; i++) {
            body[i] = commands.get(i).code;
        }
        return body;
    }
}
