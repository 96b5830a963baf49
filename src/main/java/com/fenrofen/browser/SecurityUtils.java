/*
 * Converts URL strings to and from Base64 text, XOR-ing each UTF-8 byte with the key byte at index
 * i modulo the key length; because XOR undoes itself, decryptUrl reverses encryptUrl. Both return
 * null when anything throws, such as on invalid Base64.
 */
package com.fenrofen.browser;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

public class SecurityUtils {
    private static final byte[] FIXED_KEY = "".getBytes(StandardCharsets.UTF_8);

    public static String decryptUrl(String encryptedUrl) {
        try {
            byte[] decoded = Base64.decode(encryptedUrl, Base64.NO_WRAP);
            for (int i = 0; i < decoded.length; i++) {
                decoded[i] = (byte) (decoded[i] ^ FIXED_KEY[i % FIXED_KEY.length]);
            }
            return new String(decoded, StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    public static String encryptUrl(String url) {
        try {
            byte[] data = url.getBytes(StandardCharsets.UTF_8);
            for (int i = 0; i < data.length; i++) {
                data[i] = (byte) (data[i] ^ FIXED_KEY[i % FIXED_KEY.length]);
            }
            // NO_WRAP keeps the output on one line with no trailing newline.
            return Base64.encodeToString(data, Base64.NO_WRAP);
        } catch (Exception e) {
            return null;
        }
    }
}
