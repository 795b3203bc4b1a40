// Stand-in for the system's Google account chooser behind Credential Manager: a Robolectric shadow of
// the framework class android.credentials.CredentialManager (SDK 34+), which androidx.credentials
// calls at SDK 35 and which nothing answers under Robolectric. It hands back a Google ID token
// credential (in the Bundle form of googleid's GoogleIdTokenCredential) for the account the run
// names in [ShadowCredentialManager.chooser], or the chooser's cancel / no-account answers.
// For tests and runs only: @Config(shadows = [ShadowCredentialManager::class]).
package com.brateza.timestableroadtrip.sync

import android.content.Context
import android.credentials.Credential
import android.credentials.CredentialManager
import android.credentials.GetCredentialException
import android.credentials.GetCredentialRequest
import android.credentials.GetCredentialResponse
import android.os.Build
import android.os.Bundle
import android.os.CancellationSignal
import android.os.OutcomeReceiver
import java.security.MessageDigest
import java.util.Base64
import java.util.concurrent.Executor
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.Resetter

/** What the account chooser does when the app asks for a Google sign-in. */
sealed interface GoogleAccountChoice {
    /**
     * The person picks this Google account. [sub] is Google's stable account id; by default it is
     * made from the email, so the same email is the same account on every "device" of a run.
     */
    data class Account(
        val email: String,
        val name: String = email.substringBefore("@"),
        val sub: String = subFor(email),
    ) : GoogleAccountChoice

    /** The person backs out of the chooser. */
    data object Cancel : GoogleAccountChoice

    /** The phone has no Google account to offer. */
    data object NoAccount : GoogleAccountChoice

    companion object {
        /** A 21-digit Google-style account id made from [email]. */
        fun subFor(email: String): String {
            val digest = MessageDigest.getInstance("SHA-256").digest(email.lowercase().toByteArray())
            return "1" + digest.take(20).joinToString("") { ((it.toInt() and 0xFF) % 10).toString() }
        }
    }
}

@Implements(value = CredentialManager::class, minSdk = Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
class ShadowCredentialManager {

    @Implementation
    fun getCredential(
        context: Context,
        request: GetCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: OutcomeReceiver<GetCredentialResponse, GetCredentialException>,
    ) {
        val option = request.credentialOptions.firstOrNull { it.type == TYPE_GOOGLE_ID_TOKEN_CREDENTIAL }
        val choice = chooser
        executor.execute {
            when {
                option == null || choice is GoogleAccountChoice.NoAccount -> callback.onError(
                    GetCredentialException(GetCredentialException.TYPE_NO_CREDENTIAL, "No credentials available"),
                )
                choice is GoogleAccountChoice.Cancel -> callback.onError(
                    GetCredentialException(GetCredentialException.TYPE_USER_CANCELED, "The user cancelled the chooser"),
                )
                choice is GoogleAccountChoice.Account -> {
                    val audience = option.credentialRetrievalData.getString(SERVER_CLIENT_ID_KEY).orEmpty()
                    callback.onResult(GetCredentialResponse(Credential(TYPE_GOOGLE_ID_TOKEN_CREDENTIAL, dataOf(choice, audience))))
                }
            }
        }
    }

    companion object {
        /** What the chooser does on the next sign-in: pick an account, cancel, or have none. */
        @JvmStatic
        @Volatile
        var chooser: GoogleAccountChoice = GoogleAccountChoice.NoAccount

        @Resetter
        @JvmStatic
        fun reset() {
            chooser = GoogleAccountChoice.NoAccount
        }

        const val TYPE_GOOGLE_ID_TOKEN_CREDENTIAL =
            "com.google.android.libraries.identity.googleid.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL"
        private const val KEY_PREFIX = "com.google.android.libraries.identity.googleid."
        private const val SERVER_CLIENT_ID_KEY = "com.google.android.libraries.identity.googleid.siwg.BUNDLE_KEY_SERVER_CLIENT_ID"

        /** GoogleIdTokenCredential's data Bundle for [account]. */
        fun dataOf(account: GoogleAccountChoice.Account, audience: String): Bundle = Bundle().apply {
            val parts = account.name.split(" ").filter { it.isNotEmpty() }
            putString(KEY_PREFIX + "BUNDLE_KEY_ID", account.email)
            putString(KEY_PREFIX + "BUNDLE_KEY_ID_TOKEN", idToken(account, audience))
            putString(KEY_PREFIX + "BUNDLE_KEY_DISPLAY_NAME", account.name)
            putString(KEY_PREFIX + "BUNDLE_KEY_GIVEN_NAME", parts.firstOrNull())
            putString(KEY_PREFIX + "BUNDLE_KEY_FAMILY_NAME", if (parts.size > 1) parts.last() else null)
        }

        /** A Google ID token for [account]: a JWT with the usual claims, signed by nobody. */
        fun idToken(account: GoogleAccountChoice.Account, audience: String): String {
            val now = System.currentTimeMillis() / 1000
            val header = buildJsonObject {
                put("alg", "RS256")
                put("kid", "stand-in")
                put("typ", "JWT")
            }
            val payload = buildJsonObject {
                put("iss", "https://accounts.google.com")
                put("azp", audience)
                put("aud", audience)
                put("sub", account.sub)
                put("email", account.email)
                put("email_verified", true)
                put("name", account.name)
                put("iat", now)
                put("exp", now + 3600)
            }
            val enc = Base64.getUrlEncoder().withoutPadding()
            return listOf(header.toString(), payload.toString(), "stand-in signature")
                .joinToString(".") { enc.encodeToString(it.toByteArray(Charsets.UTF_8)) }
        }
    }
}
