package com.github.javiersantos.piracychecker.utils;

/**
 * Stand-in for PiracyChecker's salt of the licence cache: a holds the salt, a(text) reads one
 * stored as bytes separated by spaces.
 */
public final class SaltUtils {

    public static byte[] a;

    private SaltUtils() {
    }

    public static byte[] a(String text) {
        String[] parts = text.split(" ");
        byte[] salt = new byte[parts.length];
        for (int i = 0; i < parts.length; i++) {
            salt[i] = Byte.parseByte(parts[i]);
        }
        return salt;
    }
}
