package com.melrivio.carshare.ble.crypto;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts message bodies with AES/CBC/PKCS5Padding. The AES key is the first 16 bytes of the
 * SHA-256 of the session key, the IV the first 16 bytes of the SHA-256 of the vubox id.
 */
public final class CryptoUtils {

    private static String key = null;
    private static String vuboxId = null;

    private CryptoUtils() {
    }

    /**
     * Keeps the key and vubox id that encrypt uses for what is sent.
     */
    public static void setupCrypto(String key, String vuboxId) {
        CryptoUtils.key = key;
        CryptoUtils.vuboxId = vuboxId;
    }

    public static byte[] encrypt(byte[] data) {
        try {
            return cipher(Cipher.ENCRYPT_MODE, data, key, vuboxId);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Encrypts or decrypts data, as mode says, with the key and IV derived from key and vuboxId.
     */
    public static byte[] cipher(int mode, byte[] data, String key, String vuboxId) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(digest16(key), "AES"), new IvParameterSpec(digest16(vuboxId)));
        return cipher.doFinal(data);
    }

    private static byte[] digest16(String text) throws GeneralSecurityException {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
        return Arrays.copyOf(digest, 16);
    }
}
