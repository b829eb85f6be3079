package com.melrivio.carshare.ble.model;

/**
 * Commands sent one at a time through DirectCommandRequest, with the code the vubox reads.
 */
public enum VlgDirectCommandsEnum {
    LOCK((byte) 1),
    UNLOCK((byte) 2);

    public final byte code;

    VlgDirectCommandsEnum(byte code) {
        this.code = code;
    }
}
