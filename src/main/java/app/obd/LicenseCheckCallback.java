/*
 * Handles three piracy-check callbacks and records the result in LicenseChecker.licenseState,
 * where 127 and 0 are the only values written. a() always ends at 127; when the Android ID does
 * not already match, it first encrypts a random marker joined with the Android ID under a
 * PBKDF2-derived AES key, encrypts that again with the store's cipher and saves it in shared
 * preferences, or removes the entry if the first encryption failed. b() and c() keep 127 when the
 * Android ID matches; otherwise they delete the stored entry and set 0.
 */
package app.obd;

import android.content.SharedPreferences;
import android.util.Base64;

import com.github.javiersantos.piracychecker.callbacks.PiracyCheckerCallback;
import com.github.javiersantos.piracychecker.enums.PiracyCheckerError;
import com.github.javiersantos.piracychecker.enums.PirateApp;

import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public final class LicenseCheckCallback extends PiracyCheckerCallback {
    @Override
    public final void a() {
        if (!LicenseChecker.matchesAndroidId()) {
            androidx.emoji2.text.r_2 store = androidx.emoji2.text.r_2.f;
            String androidId = LicenseChecker.androidId;
            String passphrase = LicenseChecker.passphrase;
            String str;
            try {
                IvParameterSpec ivSpec = new IvParameterSpec(LicenseChecker.iv);
                // PBKDF2 with HMAC-SHA1 and 65536 iterations derives a 256-bit key from the
                // passphrase and salt.
                Key key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
                        .generateSecret(new PBEKeySpec(passphrase.toCharArray(), LicenseChecker.salt, 65536, 256));
                SecretKeySpec keySpec = new SecretKeySpec(key.getEncoded(), "AES");
                Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                // Mode 1 is Cipher.ENCRYPT_MODE.
                cipher.init(1, keySpec, ivSpec);
                // Picks one of the first 32 markers at random, so the same Android ID yields
                // different stored values; markers must hold at least 32 entries.
                int markerIndex = new Random().nextInt(32);
                // Flag 0 is Base64.DEFAULT, which inserts line breaks into the encoded text.
                str = Base64.encodeToString(
                        cipher.doFinal(LicenseChecker.markers[markerIndex].concat(androidId).getBytes(StandardCharsets.UTF_8)), 0);
            } catch (Exception e) {
                e.printStackTrace();
                // A null result makes the code below remove the stored entry instead of writing
                // one.
                str = null;
            }
            SharedPreferences prefs = (SharedPreferences) store.e;
            if (str != null) {
                String prefKey = store.e();
                Cipher storeCipher = (Cipher) store.b;
                byte[] encrypted;
                try {
                    encrypted = storeCipher.doFinal(str.getBytes("UTF-8"));
                } catch (Exception e) {
                    // A failure of this second encryption is rethrown wrapped, unlike the first,
                    // which is printed and swallowed.
                    throw new androidx.car.app.g_2(e);
                }
                // Flag 2 is Base64.NO_WRAP, so the stored string holds no line breaks.
                prefs.edit().putString(prefKey, Base64.encodeToString(encrypted, 2)).apply();
                LicenseChecker.licenseState = 127;
                return;
            }
            prefs.edit().remove(store.e()).apply();
        }
        LicenseChecker.licenseState = 127;
    }

    @Override
    public final void b(PiracyCheckerError piracyCheckerError, PirateApp pirateApp) {
        int panel;
        if (LicenseChecker.matchesAndroidId()) {
            panel = 127;
        } else {
            androidx.emoji2.text.r_2 store = androidx.emoji2.text.r_2.f;
            ((SharedPreferences) store.e).edit().remove(store.e()).apply();
            panel = 0;
        }
        LicenseChecker.licenseState = panel;
    }



    @Override
    public final void c(PiracyCheckerError piracyCheckerError) {
        int panel;
        if (LicenseChecker.matchesAndroidId()) {
            panel = 127;
        } else {
            androidx.emoji2.text.r_2 store = androidx.emoji2.text.r_2.f;
            ((SharedPreferences) store.e).edit().remove(store.e()).apply();
            panel = 0;
        }
        LicenseChecker.licenseState = panel;

    }
}
