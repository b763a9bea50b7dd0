package androidx.emoji2.text;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the licence checker's encrypted preference store: one entry (key e()) in the
 * preferences e, encrypted with AES under a key made from the passphrase (b encrypts, c decrypts).
 * b() gives the stored value, or null if there is none. f is the store in use.
 */
public final class r_2 {

    public static r_2 f;

    public final SharedPreferences e;
    public final Cipher b;
    public final Cipher c;

    public r_2(Context context, String passphrase) {
        e = context.getSharedPreferences(context.getPackageName() + "_licence",
                Context.MODE_PRIVATE);
        try {
            byte[] key = MessageDigest.getInstance("SHA-256")
                    .digest(passphrase.getBytes(StandardCharsets.UTF_8));
            SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
            IvParameterSpec ivSpec = new IvParameterSpec(new byte[16]);
            b = Cipher.getInstance("AES/CBC/PKCS5Padding");
            b.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);
            c = Cipher.getInstance("AES/CBC/PKCS5Padding");
            c.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);
        } catch (GeneralSecurityException ex) {
            throw new androidx.car.app.g_2(ex);
        }
    }

    /** The key of the entry. */
    public String e() {
        return "device";
    }

    /** The stored value, or null. */
    public String b() {
        String stored = e.getString(e(), null);
        if (stored == null) {
            return null;
        }
        try {
            return new String(c.doFinal(Base64.decode(stored, Base64.NO_WRAP)),
                    StandardCharsets.UTF_8);
        } catch (GeneralSecurityException ex) {
            throw new androidx.car.app.g_2(ex);
        }
    }
}
