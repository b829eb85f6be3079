package com.melrivio.carshare.ble.command;

import com.melrivio.carshare.ble.BluetoothConnector;
import com.melrivio.carshare.ble.crypto.CryptoUtils;

import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Cipher;

/**
 * One message between the app and the vubox: an id, then a body that travels encrypted.
 */
public abstract class Command {

    public final int id;
    public final byte[] body;

    protected Command(int id, byte[] body) {
        this.id = id;
        this.body = body;
    }

    /**
     * The message as it travels: the id in clear, then the body encrypted from ENCRYPTION_OFFSET on.
     */
    public static byte[] toMessage(int id, byte[] encryptedBody) {
        byte[] message = new byte[BluetoothConnector.ENCRYPTION_OFFSET + encryptedBody.length];
        message[0] = (byte) id;
        System.arraycopy(encryptedBody, 0, message, BluetoothConnector.ENCRYPTION_OFFSET, encryptedBody.length);
        return message;
    }

    /**
     * The body of a message as it travels, decrypted with the given key and vubox id.
     */
    public static byte[] bodyOf(byte[] message, String key, String vuboxId) throws GeneralSecurityException {
        return CryptoUtils.cipher(Cipher.DECRYPT_MODE,
                Arrays.copyOfRange(message, BluetoothConnector.ENCRYPTION_OFFSET, message.length), key, vuboxId);
    }
}
