package com.melrivio.carshare.ble.model;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.util.zip.CRC32;

/**
 * The trip report lite (TRL) last fetched from the vubox and the trip signatures received since
 * the connection started.
 */
public class VlgSessionReports {

    private byte[] tripReportLite = null;
    private final ByteArrayOutputStream signatures = new ByteArrayOutputStream();

    public void updateTripReportLite(byte[] tripReportLite) {
        this.tripReportLite = tripReportLite;
    }

    public void addSignatures(byte[] signature) {
        signatures.write(signature, 0, signature.length);
    }

    public void reset() {
        tripReportLite = null;
        signatures.reset();
    }

    /**
     * CRC32 of the TRL, as the vubox reports it in its status; 0 when there is no TRL.
     */
    public int getTripReportChecksum() {
        if (tripReportLite == null) {
            return 0;
        }
        CRC32 crc = new CRC32();
        crc.update(tripReportLite);
        return (int) crc.getValue();
    }

    public String getSignaturesReportBuffer() {
        return Base64.encodeToString(signatures.toByteArray(), Base64.NO_WRAP);
    }

    /**
     * The TRL followed by the signatures, in Base64.
     */
    public String getTRLReportBuffer() {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        if (tripReportLite != null) {
            buffer.write(tripReportLite, 0, tripReportLite.length);
        }
        buffer.write(signatures.toByteArray(), 0, signatures.size());
        return Base64.encodeToString(buffer.toByteArray(), Base64.NO_WRAP);
    }
}
