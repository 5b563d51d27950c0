package com.cyriro.ble_hg;

/**
 * Base64 text for the values that travel in Unity messages: the standard alphabet with padding
 * and no line breaks, handed on to Android's codec.
 */
public class Base64 {

    public static final Base64 Instance = new Base64();

    public static String Encode(byte[] data) {
        return android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP);
    }

    public byte[] Decode(String text) {
        return android.util.Base64.decode(text, android.util.Base64.NO_WRAP);
    }
}
