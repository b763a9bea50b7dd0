package com.github.javiersantos.licensing;

import android.content.SharedPreferences;
import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the licensing library's obfuscated preferences: a(key, default) reads a value
 * stored as the Base64 of the AES encryption of key + value, or the default if there is none or
 * it does not decrypt to that key.
 */
public final class PreferenceObfuscator {

    private final SharedPreferences preferences;
    private final AESObfuscator obfuscator;

    public PreferenceObfuscator(SharedPreferences preferences, AESObfuscator obfuscator) {
        this.preferences = preferences;
        this.obfuscator = obfuscator;
    }

    public String a(String key, String defaultValue) {
        String stored = preferences.getString(key, null);
        if (stored == null) {
            return defaultValue;
        }
        try {
            String plain = new String(obfuscator.b.doFinal(Base64.decode(stored, Base64.NO_WRAP)),
                    StandardCharsets.UTF_8);
            return plain.startsWith(key) ? plain.substring(key.length()) : defaultValue;
        } catch (Exception e) {
            return defaultValue;
        }
    }
}
