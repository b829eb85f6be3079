package com.melrivio.carshare.ble.frame;

import com.melrivio.carshare.ble.BluetoothConnector;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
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

    /**
     * Adds the frame's payload to message, which a first frame starts anew. Returns the whole
     * message once its last frame is in, else null.
     */
    public static byte[] gather(ByteArrayOutputStream message, byte[] frameBytes) {
        int index = frameBytes[0] & 0xFF;
        if (index == 0) {
            message.reset();
        }
        int header = BluetoothConnector.FRAME_HEADER_SIZE;
        message.write(frameBytes, header, frameBytes.length - header);
        if (index + 1 < (frameBytes[1] & 0xFF)) {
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
        int count = (message.length + payloadSize - 1) / payloadSize;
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
