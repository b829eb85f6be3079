package com.melrivio.carshare.ble.response;

import com.melrivio.carshare.ble.command.Command;
import com.melrivio.carshare.ble.model.VlgVuboxStatus;

import java.nio.ByteBuffer;

/**
 * The vubox status: the state's ordinal, then the checksum of its trip report lite (4 bytes
 * big-endian). Sent when asked and whenever the state changes.
 */
public class VuboxStatusCommand extends Command {

    public static final int ID = 0x83;

    public VuboxStatusCommand(byte[] body) {
        super(ID, body);
    }

    /**
     * A state ordinal out of range reads as UNKNOWN.
     */
    public VlgVuboxStatus getVuboxStatus() {
        VlgVuboxStatus.VuboxStatusEnum[] states = VlgVuboxStatus.VuboxStatusEnum.values();
        int ordinal = body[0] & 0xFF;
        VlgVuboxStatus.VuboxStatusEnum state = ordinal < states.length ? states[ordinal] : VlgVuboxStatus.VuboxStatusEnum.UNKNOWN;
        return new VlgVuboxStatus(state, ByteBuffer.wrap(body, 1, 4).getInt());
    }
}
