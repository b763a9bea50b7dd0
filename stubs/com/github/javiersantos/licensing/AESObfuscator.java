package com.github.javiersantos.licensing;

import javax.crypto.Cipher;

/**
 * Stand-in for the licensing library's preference obfuscator: a and b are the AES ciphers
 * (encrypt, decrypt) that the caller sets up with the IV c.
 */
public final class AESObfuscator {

    public static final byte[] c = {
            12, -77, 41, 90, -3, 58, 117, -66, 29, 8, -101, 73, 36, -19, 84, 55};

    public Cipher a;
    public Cipher b;
}
