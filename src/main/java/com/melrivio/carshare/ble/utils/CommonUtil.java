package com.melrivio.carshare.ble.utils;

public final class CommonUtil {

    private CommonUtil() {
    }

    public static String byteToHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02X", b));
        }
        return hex.toString();
    }
}
