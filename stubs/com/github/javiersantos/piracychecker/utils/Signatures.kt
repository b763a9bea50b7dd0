// Stand-in for PiracyChecker's signature reader: b(context) gives the app's signing certificates,
// each as the Base64 of its SHA-256 digest.
package com.github.javiersantos.piracychecker.utils

import android.content.Context
import android.content.pm.PackageManager
import android.util.Base64
import java.security.MessageDigest

@Suppress("DEPRECATION")
fun b(context: Context): Array<String> {
    val info = context.packageManager
        .getPackageInfo(context.packageName, PackageManager.GET_SIGNATURES)
    val signatures = info.signatures ?: return emptyArray()
    return Array(signatures.size) { i ->
        val digest = MessageDigest.getInstance("SHA-256").digest(signatures[i].toByteArray())
        Base64.encodeToString(digest, Base64.NO_WRAP)
    }
}
