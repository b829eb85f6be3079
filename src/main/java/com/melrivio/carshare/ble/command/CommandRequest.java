package com.melrivio.carshare.ble.command;

import com.melrivio.carshare.ble.crypto.CryptoUtils;
import com.melrivio.carshare.ble.frame.RawFrame;

import java.util.List;

/**
 * A message from the app to the vubox.
 */
public abstract class CommandRequest extends Command {

    protected CommandRequest(int id, byte[] body) {
        super(id, body);
    }

    /**
     * Encrypts the body with the key given to CryptoUtils and splits the message into frames.
     */
    public List<RawFrame> getFrames() {
        return RawFrame.split(toMessage(id, CryptoUtils.encrypt(body)));
    }
}
