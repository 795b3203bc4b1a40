package com.brateza.timestableroadtrip.sync

import android.content.Context
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.os.Build
import java.security.MessageDigest

/**
 * Identifies this installed copy of the app: its package name and the SHA-1 of the
 * certificate it is signed with.
 *
 * The signing certificate is read from the package manager so the value always reflects
 * whatever build is actually installed.
 */
data class AppIdentity(val packageName: String, val certSha1: String?) {

    /** Headers that identify a cloud-sync request as coming from this app + signing key. */
    val headers: Map<String, String>
        get() = buildMap {
            // The package name is always sent.
            put("X-Android-Package", packageName)
            // The cert header is left out when no certificate could be read.
            certSha1?.let { put("X-Android-Cert", it) }
        }

    companion object {
        fun of(context: Context): AppIdentity =
            AppIdentity(context.packageName, signingSha1(context))

        /** The SHA-1 of the signing certificate, uppercase hex with no colons, or null if unreadable. */
        fun signingSha1(context: Context): String? = try {
            val pm = context.packageManager
            @Suppress("DEPRECATION")
            val signers: Array<Signature>? =
                if (Build.VERSION.SDK_INT >= 28) {
                    val info = pm.getPackageInfo(
                        context.packageName, PackageManager.GET_SIGNING_CERTIFICATES
                    ).signingInfo
                    when {
                        info == null -> null
                        // Apps with several signers have no rotation history, so all current
                        // signers are listed and only the first is hashed below.
                        info.hasMultipleSigners() -> info.apkContentsSigners
                        else -> info.signingCertificateHistory?.let {
                            // The history runs oldest first, so the last entry is the key the
                            // installed build is signed with now.
                            if (it.isNotEmpty()) arrayOf(it.last()) else it
                        }
                    }
                } else {
                    pm.getPackageInfo(context.packageName, PackageManager.GET_SIGNATURES).signatures
                }
            signers?.firstOrNull()?.let { hexSha1(it.toByteArray()) }
        } catch (e: Exception) {
            // Any failure in the lookup gives null, which drops the cert header rather than
            // failing the request.
            null
        }

        /**
         * A 20-byte digest becomes 40 uppercase hex digits, two per byte with no separators.
         */
        fun hexSha1(bytes: ByteArray): String =
            MessageDigest.getInstance("SHA-1")
                .digest(bytes)
                .joinToString("") { "%02X".format(it) }
    }
}
