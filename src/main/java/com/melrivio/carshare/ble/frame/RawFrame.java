package com.melrivio.carshare.ble.frame;

import com.melrivio.carshare.ble.BluetoothConnector;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * One BLE write or notification: a header [frame index][frame count][message length, 2 bytes
 * big-endian], then at most PAYLOAD_FRAME_SIZE bytes of the message.
 */
public class RawFrame {

    private final byte[] rawBytes;

    public RawFrame(byte[] rawBytes) {
        this.rawBytes = rawBytes;
    }

    public byte[] getRawBytes() {
        return rawBytes;
    }

    public int getIndex() {
        return rawBytes[0] & 0xFF;
    }

    public int getCount() {
        return rawBytes[1] & 0xFF;
    }

    public byte[] getPayload() {
        return Arrays.copyOfRange(rawBytes, BluetoothConnector.FRAME_HEADER_SIZE, rawBytes.length);
    }

    /**
     * Adds the frame's payload to message, which a first frame starts anew. Returns the whole
     * message once its last frame is in, else null.
     */
    public static byte[] gather(ByteArrayOutputStream message, byte[] frameBytes) {
        RawFrame frame = new RawFrame(frameBytes);
        if (frame.getIndex() == 0) {
            message.reset();
        }
        byte[] payload = frame.getPayload();
        message.write(payload, 0, payload.length);
        if (frame.getIndex() + 1 < frame.getCount()) {
            return null;
        }
        byte[] whole = message.toByteArray();
        message.reset();
        return whole;
    }

    /**
     * Splits a message into frames of the current PAYLOAD_FRAME_SIZE.
     */
    public static List<RawFrame> split(byte[] message) {
        int payloadSize = BluetoothConnector.PAYLOAD_FRAME_SIZE;
        int count = Math.max(1, (message.length + payloadSize - 1) / payloadSize);
        List<RawFrame> frames = new ArrayList<>();
        for (int index = 0; index < count; index++) {
            int start = index * payloadSize;
            int end = Math.min(message.length, start + payloadSize);
            byte[] frame = new byte[BluetoothConnector.FRAME_HEADER_SIZE + end - start];
            frame[0] = (byte) index;
            frame[1] = (byte) count;
            frame[2] = (byte) (message.length >> 8);
            frame[3] = (byte) message.length;
            System.arraycopy(message, start, frame, BluetoothConnector.FRAME_HEADER_SIZE, end - start);
            frames.add(new RawFrame(frame));
        }
        return frames;
    }
}
