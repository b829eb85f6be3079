package com.melrivio.carshare.ble.model;

/**
 * Commands sent together through DirectCommandBulkRequest, with the code the vubox reads.
 */
public enum VlgDirectCommandsBulkEnum {
    LOCK((byte) 1),
    UNLOCK((byte) 2);

    public final byte code;

    VlgDirectCommandsBulkEnum(byte code) {
        this.code = code;
    }
}
