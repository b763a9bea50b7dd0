/*
 * Sets up and runs the app's license gate for an activity, keeping every result in mutable fields
 * of this object. checkLicense reads the device ANDROID_ID, builds passphrase from salt and that
 * id, and decrypts a stored id with decrypt. In check mode 1 it configures a PiracyChecker and
 * runs its signature, installer and Google Play licensing steps in order, stopping at the first
 * failure and reporting it through the checker's m callback. In any other mode it only compares
 * the device id with the decrypted id and sets licenseState. updateMode later posts status updates
 * to the activity held in activityRef.
 */
package app.obd

import android.app.Activity
import android.provider.Settings
import androidx.emoji2.text.r_2
import com.github.javiersantos.licensing.AESObfuscator
import com.github.javiersantos.licensing.LibraryChecker
import com.github.javiersantos.licensing.PreferenceObfuscator
import com.github.javiersantos.licensing.ServerManagedPolicy
import com.github.javiersantos.piracychecker.PiracyChecker
import com.github.javiersantos.piracychecker.`PiracyChecker$callback$1`
import com.github.javiersantos.piracychecker.`PiracyChecker$callback$2`
import com.github.javiersantos.piracychecker.`PiracyChecker$callback$3`
import com.github.javiersantos.piracychecker.`PiracyChecker$verify$1`
import com.github.javiersantos.piracychecker.enums.InstallerID
import com.github.javiersantos.piracychecker.enums.PiracyCheckerError
import com.github.javiersantos.piracychecker.utils.SaltUtils
import com.github.javiersantos.piracychecker.utils.b
import com.velnetix.potenzadrive.MainActivity
import ui.MainViewHolder
import util.ActivityUtils
import java.security.GeneralSecurityException
import java.util.ArrayList
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

object LicenseChecker {

    /**
     * Device ANDROID_ID, written only by checkLicense; matchesAndroidId compares it with
     * expectedAndroidId.
     */
    @JvmField var androidId: String? = null
    /**
     * Password for decrypt: the salt bytes turned into a String, followed by the ANDROID_ID. Only
     * checkLicense sets it, so decryptStoredId needs checkLicense to have run first.
     */
    @JvmField var passphrase: String? = null
    /**
     * Id recovered by decryptStoredId. It stays null when decryption fails, and matchesAndroidId
     * then retries the decryption on each call.
     */
    @JvmField var expectedAndroidId: String? = null

    @JvmField var licenseFlags: Byte = 0

    // The edition: 0 licensed full app, 1 lite, 2 OBD-II test app, 3 full app with an expiry date.
    // Only SplashActivity writes it.
    @JvmField var flags: Byte = 0

    @JvmField var lastCheckTime: Long = 0

    @JvmField var lastResponseTime: Long = 0

    @JvmField var nextCheckTime: Long = 0

    // Placeholder salt
    @JvmField val salt = byteArrayOf(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0
    )

    // Placeholder IV
    @JvmField val iv = byteArrayOf(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0)

    @JvmField var retryCount = 0

    /**
     * decrypt accepts a plaintext only if it contains one of these strings, tested in array order.
     * The first match is removed everywhere it occurs and the rest is returned, so X plus a marker
     * becomes X. A plaintext with no marker gives null.
     */
    @JvmField val markers = arrayOf(
        "t2d1mawwo4fuj1ijx3wu",
        "fjyw0wnx8ixuxtj2z5ci",
        "xx19wh17bydeoway8onh",
        "reijmwqf2mj94li9uzk0",
        "2gbqwuwu9q6cdb5v0pfu",
        "4sfkmw6sxziawad8wokc",
        "g3vgmg1id2idlw9rhp15",
        "vjc69527ywjk2leircgi",
        "xyb62v75ppr8tfcx4ovc",
        "59yhpq7puacg48wwgzo5",
        "rpcz0eykgxmj2y84u4dl",
        "nfg6h8mlexyxhk7wuwml",
        "0ewxgvzsww8vugqrxaoz",
        "1a2eeqcmzlnga1qi1vkf",
        "cwp1ashse10bunh7dwkf",
        "1qj4y46g05rcv201pvrq",
        "0i77puyhi53cegc9a7rx",
        "hl4n3fuquhuzanq8vrdh",
        "1y74xwu5ralxs1nb11x7",
        "cgwaflsdcfy6lgwv25mn",
        "m1k2mrox5qfkvt5ttk03",
        "9hhesobth0lrb5gdrooo",
        "87bnia8htac4xb36dix6",
        "9jwr3xal219lghznkqsf",
        "kjakmpkbpzf21ncwb2d2",
        "75s67aypvolq42lkxols",
        "pha3iox18io0kwp169lt",
        "5scpcqks1pdqms6xfu49",
        "zbz3peod6cep92eresja",
        "21ynzfqvkeflr79ajv6m",
        "lv8z2pijb7rmbu0nd6jz",
        "qvids5t5hztxoi814a6d")

    /**
     * Derives a 256-bit AES key with PBKDF2-HMAC-SHA1 (65536 iterations over password and salt),
     * then decrypts the Base64 input with AES-CBC, PKCS5 padding and the fixed iv. Any failure,
     * such as bad Base64 or a padding error from a wrong password, prints the stack trace and
     * returns null.
     */
    @JvmStatic
    fun decrypt(encrypted: String, password: String): String? {
        return try {
            val factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
            val spec = javax.crypto.spec.PBEKeySpec(password.toCharArray(), salt, 65536, 256)
            val secretKey = factory.generateSecret(spec)
            val key = SecretKeySpec(secretKey.encoded, "AES")
            val ivSpec = javax.crypto.spec.IvParameterSpec(iv)
            val cipher = javax.crypto.Cipher.getInstance("AES/CBC/PKCS5PADDING")
            cipher.init(javax.crypto.Cipher.DECRYPT_MODE, key, ivSpec)
            // Kotlin's String(ByteArray) decodes the bytes as UTF-8.
            val decrypted = String(cipher.doFinal(android.util.Base64.decode(encrypted, android.util.Base64.DEFAULT)))

            var result: String? = null
            for (marker in markers) {
                if (decrypted.contains(marker)) {
                    result = decrypted.replace(marker, "")
                    break
                }
            }
            result

        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    /**
     * Decrypts whatever r_2.f.b() returns, using passphrase. It gives null when that call returns
     * null, when decrypt fails, or when passphrase is unset, because the !! throws inside the try.
     */
    @JvmStatic
    fun decryptStoredId(): String? {
        return try {
            r_2.f.b()?.let {
                decrypt(it, passphrase!!)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    /**
     * Replaced by every checkLicense call.
     */
    @JvmField var piracyChecker: PiracyChecker? = null

    /**
     * Starts at 63. Outside check mode 1, checkLicense sets it to 127 on an id match and to 0
     * otherwise; the mode-1 path never writes it.
     */
    @JvmField var licenseState: Int = 63

    /**
     * Last value passed to updateMode.
     */
    @JvmField var currentMode = 0

    /**
     * While null, updateMode stores the mode and posts nothing.
     */
    @JvmField var activityRef: MainViewHolder? = null

    /**
     * No method of this object writes it.
     */
    @JvmField var statusCode = 0

    @JvmStatic
    fun getStatusCode(): Int = statusCode

    @JvmStatic
    fun checkLicense(activity: Activity) {
        val androidId = Settings.Secure.getString(
            activity.contentResolver,
            Settings.Secure.ANDROID_ID
        )
        this.androidId = androidId
        // Must be set before the decryptStoredId call on the next line, which decrypts with it.
        this.passphrase = String(salt) + androidId!!
        this.expectedAndroidId = decryptStoredId()

        // The decryption just above read the previous r_2.f. This replaces it with one built from
        // the activity and the new passphrase, and later decryptStoredId calls use the new one.
        r_2.f = r_2(activity, passphrase)

        val checker = PiracyChecker(activity)
        piracyChecker = checker
        // e, f and j turn on the licensing, signature and installer steps below. i receives a copy
        // of the array from b(activity).
        checker.e = true
        checker.h = "YOUR_LICENSE_PUBLIC_KEY_BASE64"
        val signatures = b(activity)
        checker.f = true
        checker.i = signatures.copyOf()
        checker.j.addAll(listOf(InstallerID.GOOGLE_PLAY))
        checker.g = true

        // Mode 1 runs the checker's steps inline here. Each failure returns early, so later steps
        // never run and licenseState keeps its value.
        if (ActivityUtils.getCheckMode(activity) == 1) {
            val licenseChecker = piracyChecker!!
            val callback = LicenseCheckCallback()
            // All three callbacks wrap one LicenseCheckCallback; the failures below go through m
            // with a PiracyCheckerError.
            licenseChecker.l = `PiracyChecker$callback$1`(callback)
            licenseChecker.m = `PiracyChecker$callback$2`(callback)
            licenseChecker.n = `PiracyChecker$callback$3`(callback)
            var packageName: String? = null

            // Every expected signature has to be among the APK's signatures
            if (licenseChecker.f) {
                val context = licenseChecker.q
                var signaturesValid = false
                if (context != null) {
                    val appSignatures = licenseChecker.i
                    var matches = 0
                    for (expected in appSignatures) {
                        if (expected != null) {
                            for (actual in b(context)) {
                                if (actual == expected) {
                                    matches++
                                    break
                                }
                            }
                        }
                    }
                    signaturesValid = matches >= appSignatures.size
                }
                if (!signaturesValid) {
                    val doNotAllow = licenseChecker.m
                    if (doNotAllow != null) {
                        doNotAllow.a.b(PiracyCheckerError.SIGNATURE_NOT_VALID, null)
                    }
                    return
                }
            }

            // The installing store has to be one of the accepted installers
            val installerIds = licenseChecker.j
            // An empty installer list skips this step entirely.
            if (!installerIds.isEmpty()) {
                val context = licenseChecker.q
                var installerValid = false
                if (context != null) {
                    val validInstallers = ArrayList<String>()
                    val installer = context.packageManager.getInstallerPackageName(context.packageName)
                    for (id in installerIds) {
                        val ids = id.g
                        // The string in id.g is split on '|', so one InstallerID can list several
                        // package names; dropLastWhile trims trailing empties, so "a|b|" gives [a,
                        // b].
                        val packages = if (ids.contains("|")) {
                            val split = ids.split("\\|".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                            ArrayList(listOf(*split))
                        } else {
                            ArrayList(listOf(ids))
                        }
                        validInstallers.addAll(packages)
                    }
                    // A null installer package name always fails.
                    installerValid = installer != null && validInstallers.contains(installer)
                }
                if (!installerValid) {
                    val doNotAllow = licenseChecker.m
                    if (doNotAllow != null) {
                        doNotAllow.a.b(PiracyCheckerError.INVALID_INSTALLER_ID, null)
                    }
                    return
                }
            }

            // Google Play licensing check
            if (licenseChecker.e) {
                val context = licenseChecker.q
                val deviceId = Settings.Secure.getString(context?.contentResolver, Settings.Secure.ANDROID_ID)
                licenseChecker.a()
                LibraryChecker.j
                val appContext = licenseChecker.q
                // The salt is loaded once per process into SaltUtils.a from the "salty-salt"
                // preference. If the key is missing, parsing throws or the result is null, a new
                // salt is generated and written back over the stored one.
                if (SaltUtils.a == null) {
                    var loadedSalt: ByteArray? = null
                    if (appContext != null) {
                        loadedSalt = try {
                            val preferences = appContext.getSharedPreferences(appContext.packageName + "_preferences", 0)
                            if (preferences.contains("salty-salt")) {
                                val stored = preferences.getString("salty-salt", null)
                                if (stored != null) SaltUtils.a(stored) else null
                            } else {
                                null
                            }
                        } catch (e: Exception) {
                            null
                        }
                    }
                    SaltUtils.a = loadedSalt
                    if (loadedSalt == null) {
                        SaltUtils.a = ByteArray(20)
                        val random = SecureRandom()
                        val newSalt = SaltUtils.a
                        if (newSalt != null) {
                            for (i in 0..19) {
                                // nextInt(600) - 300 ranges over -300..299, and toByte keeps the
                                // low 8 bits, so 299 becomes 43 and -300 becomes -44.
                                newSalt[i] = (random.nextInt(600) - 300).toByte()
                            }
                        }
                        if (appContext != null) {
                            val editor = appContext.getSharedPreferences(appContext.packageName + "_preferences", 0).edit()
                            val builder = StringBuilder()
                            val savedSalt = SaltUtils.a
                            if (savedSalt != null) {
                                // Saved as the byte values in decimal, separated by single spaces.
                                for (i in savedSalt.indices) {
                                    if (i > 0) {
                                        builder.append(" ")
                                    }
                                    builder.append(savedSalt[i].toString())
                                }
                            }
                            editor.putString("salty-salt", builder.toString()).apply()
                        }
                    }
                }
                val licenseSalt = SaltUtils.a
                val packageContext = licenseChecker.q
                if (packageContext != null) {
                    packageName = packageContext.packageName
                }
                val obfuscator = AESObfuscator()
                try {
                    val factory = SecretKeyFactory.getInstance("PBEWITHSHAAND256BITAES-CBC-BC")
                    val chars = (packageName + deviceId).toCharArray()
                    val encoded = factory.generateSecret(PBEKeySpec(chars, licenseSalt, 1024, 256)).encoded
                    val keySpec = SecretKeySpec(encoded, "AES")
                    val encryptCipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
                    obfuscator.a = encryptCipher
                    val obfuscatorIv = AESObfuscator.c
                    encryptCipher.init(Cipher.ENCRYPT_MODE, keySpec, IvParameterSpec(obfuscatorIv))
                    val decryptCipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
                    obfuscator.b = decryptCipher
                    decryptCipher.init(Cipher.DECRYPT_MODE, keySpec, IvParameterSpec(obfuscatorIv))
                } catch (e: GeneralSecurityException) {
                    throw RuntimeException("Invalid environment", e)
                }
                val policy = ServerManagedPolicy()
                policy.e = 0L
                // Throws if the checker's context q is null.
                val policyPreferences = appContext!!.getSharedPreferences(
                    "com.github.javiersantos.licensing.ServerManagedPolicy",
                    0
                )
                val preferenceObfuscator = PreferenceObfuscator(policyPreferences, obfuscator)
                policy.g = preferenceObfuscator
                policy.f = Integer.parseInt(preferenceObfuscator.a("lastResponse", Integer.toString(3144)))
                policy.a = java.lang.Long.parseLong(preferenceObfuscator.a("validityTimestamp", "0"))
                policy.b = java.lang.Long.parseLong(preferenceObfuscator.a("retryUntil", "0"))
                policy.c = java.lang.Long.parseLong(preferenceObfuscator.a("maxRetries", "0"))
                policy.d = java.lang.Long.parseLong(preferenceObfuscator.a("retryCount", "0"))
                val licenseKey = licenseChecker.h
                // Built from the restored policy and the checker's h key. checkLicense returns
                // right after passing the verify callback to libraryChecker.a.
                val libraryChecker = LibraryChecker(appContext, policy, licenseKey)
                licenseChecker.o = libraryChecker
                libraryChecker.a(`PiracyChecker$verify$1`(licenseChecker))
                return
            }
            // Reached only when e is false, which the setup above never leaves it.
            licenseChecker.b(true)
            return
        } else {
            if (matchesAndroidId()) {
                licenseState = 127
            } else {
                licenseState = 0
            }
        }
    }

    /**
     * Retries decryption while expectedAndroidId is null, then compares with ==. The result is
     * true when both ids are null.
     */
    @JvmStatic
    fun matchesAndroidId(): Boolean {
        if (expectedAndroidId == null) {
            expectedAndroidId = decryptStoredId()
        }
        return androidId == expectedAndroidId
    }


    /**
     * Stores the new mode and, while the main activity is not finishing, posts a status
     * update for modes 0 to 3 on the UI thread.
     *
     * @param m the new mode
     */
    @JvmStatic
    fun updateMode(m: Int) {
        currentMode = m
        val holder = activityRef ?: return
        // Throws ClassCastException if the holder's owner is not a MainActivity.
        val activity = holder.owner as MainActivity
        if (activity.mainActivity.isFinishing) return


        when (currentMode) {
            // Both branches post a LicenseStatusUpdater carrying the current mode. Modes outside
            // 0..3 are stored but post nothing.
            0 -> {
                val renderRunnable = LicenseStatusUpdater(holder, 0)
                activity.runOnUiThread(renderRunnable)
            }
            1, 2, 3 -> {
                val renderRunnable = LicenseStatusUpdater(holder, currentMode)
                activity.runOnUiThread(renderRunnable)
            }
        }
    }


}
