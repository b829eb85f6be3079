package com.melrivio.carshare.ble.model;

import java.util.Objects;

/**
 * The vubox state and the checksum of its trip report lite, as the vubox last reported them.
 */
public class VlgVuboxStatus {

    public enum VuboxStatusEnum {
        UNKNOWN, IDLE, IN_TRIP, PAUSED
    }

    private final VuboxStatusEnum status;
    private final int trlChecksum;

    public VlgVuboxStatus() {
        this(VuboxStatusEnum.UNKNOWN, 0);
    }

    public VlgVuboxStatus(VuboxStatusEnum status, int trlChecksum) {
        this.status = status;
        this.trlChecksum = trlChecksum;
    }

    public VuboxStatusEnum getStatus() {
        return status;
    }

    public int getTrlChecksum() {
        return trlChecksum;
    }

    /**
     * Equal when state and checksum are, so that listeners see each change once.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof VlgVuboxStatus && ((VlgVuboxStatus) o).status == status
                && ((VlgVuboxStatus) o).trlChecksum == trlChecksum;
    }

    @Override
    public int hashCode() {
        return Objects.hash(status, trlChecksum);
    }
}
