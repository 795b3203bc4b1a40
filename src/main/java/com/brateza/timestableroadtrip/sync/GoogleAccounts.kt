package com.brateza.timestableroadtrip.sync

import android.app.Activity
import android.content.Context
import android.util.Log
import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.brateza.timestableroadtrip.core.GoogleLink
import com.brateza.timestableroadtrip.core.appJson
import java.net.URLEncoder
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put

/**
 * Sign in with Google over HTTPS:
 *   - opens the system's Google account chooser (Credential Manager), which
 *     hands back an ID token naming the account;
 *   - swaps that ID token with the Firebase Auth REST API for a stable id
 *     plus a *refresh token*;
 *   - and keeps that refresh token in the [TokenStore]. Short-lived id tokens
 *     are minted from it on demand and only cached in memory.
 *
 * It also reads, and patches, Firestore documents at `users/{uid}` and
 * `boards/{school}/players/{uid}`.
 */
class GoogleAccounts(
    private val tokenStore: TokenStore,
    private val identity: AppIdentity,
    private val http: Http = UrlConnectionHttp(),
    private val now: () -> Long = System::currentTimeMillis,
    private val log: (String) -> Unit = { runCatching { Log.i("GoogleSync", it) } },
) {
    /** Convenience constructor for the real app: wires up Keystore + identity. */
    constructor(context: Context) : this(KeystoreTokenStore(context), AppIdentity.of(context.applicationContext))

    /** A cached, still-valid ID token and when to stop trusting it. */
    private data class CachedToken(val id: String, val expiresAt: Long)

    // A concurrent map, because signIn and signOut write it without holding tokenLock.
    private val tokens = ConcurrentHashMap<String, CachedToken>()
    private val tokenLock = Mutex()

    // ---- Sign-in (if needed) -> persisted link ----

    /**
     * Run the account chooser, exchange the ID token for a Firebase credential
     * and remember the refresh token in the token store. Returns the link
     * identity. Throws [GoogleSyncException.Cancelled] if the player backed out,
     * or [GoogleSyncException.Failed] with a short reason to show on screen.
     */
    suspend fun signIn(activity: Activity): GoogleLink {
        val idToken = googleIdToken(activity)
        return signInWithGoogleIdToken(idToken)
    }

    // ---- Google's account chooser ----

    suspend fun googleIdToken(activity: Activity): String {
        val option = GetSignInWithGoogleOption.Builder("YOUR_WEB_CLIENT_ID.apps.googleusercontent.com").build()
        val request = GetCredentialRequest.Builder().addCredentialOption(option).build()
        // The two specific catches must come before GetCredentialException, which they extend;
        // otherwise the general branch would take them.
        val response: GetCredentialResponse = try {
            CredentialManager.create(activity).getCredential(activity, request)
        } catch (e: GetCredentialCancellationException) {
            throw GoogleSyncException.Cancelled()
        } catch (e: NoCredentialException) {
            throw GoogleSyncException.Failed("No Google account was chosen. Add one in the phone's Settings, then try again.")
        } catch (e: GetCredentialException) {
            log("Google sign-in failed: ${e.type} ${e.message}")
            throw GoogleSyncException.Failed(signInFailureMessage(e.message))
        }
        val credential = response.credential
        // Any other credential type, or a custom one that is not a Google ID token, is refused.
        if (credential !is CustomCredential ||
            credential.type != GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL
        ) throw GoogleSyncException.Failed("Google didn't send an ID token.")
        // createFrom can throw on malformed data, and that gets the same message as a wrong
        // credential type.
        return try {
            GoogleIdTokenCredential.createFrom(credential.data).idToken
        } catch (e: Exception) {
            throw GoogleSyncException.Failed("Google didn't send an ID token.")
        }
    }

    // ---- Firebase Auth REST: sign in with the Google credential ----

    suspend fun signInWithGoogleIdToken(idToken: String): GoogleLink {
        val body = buildJsonObject {
            put("postBody", "id_token=$idToken&providerId=google.com")
            put("requestUri", "http://localhost")
            put("returnSecureToken", true)
            put("returnIdpCredential", false)
        }
        val res = postJson("https://identitytoolkit.googleapis.com/v1/accounts:signInWithIdp?key=YOUR_API_KEY", body)
        val uid = res.str("localId")
        val firebaseId = res.str("idToken")
        val refreshToken = res.str("refreshToken")
        if (uid == null || firebaseId == null || refreshToken == null) {
            throw GoogleSyncException.Failed("Couldn't finish signing in.")
        }
        val email = res.str("email").orEmpty()
        val displayName = res.str("displayName")
            ?: res.str("fullName")
            ?: email.substringBefore("@").ifEmpty { "Player" }

        // The refresh token goes to the token store; the short-lived id token
        // is only cached in memory.
        tokenStore.set(refreshKey(uid), refreshToken)
        // Caching the id token from sign-in means the first Firestore call after linking needs no
        // refresh.
        tokens[uid] = CachedToken(firebaseId, expiry(res.str("expiresIn")))
        log("linked a Google account")
        return GoogleLink(uid = uid, email = email, shortName = GoogleLink.shortName(displayName))
    }

    /**
     * Forget the linked account: drop its refresh token. Progress already saved
     * stays in Firestore.
     */
    fun signOut(uid: String) {
        tokenStore.remove(refreshKey(uid))
        tokens.remove(uid)
    }

    // This only checks that a refresh token is stored; it makes no network call, so it cannot tell
    // whether Auth still accepts that token.
    fun isSignedIn(uid: String): Boolean = tokenStore.get(refreshKey(uid)) != null

    /**
     * A Firebase ID token we can use right now: from cache while it's fresh,
     * otherwise from Auth.
     */
    suspend fun token(uid: String): String = tokenLock.withLock {
        // The cache check sits inside the mutex so that concurrent callers wait for one refresh
        // instead of each posting to securetoken. The lock is shared by every uid, so refreshes
        // for different accounts also run one at a time.
        tokens[uid]?.let { if (it.expiresAt > now()) return@withLock it.id }
        val refreshToken = tokenStore.get(refreshKey(uid)) ?: throw GoogleSyncException.Failed(SIGN_IN_AGAIN)
        val res = try {
            postForm(
                "https://securetoken.googleapis.com/v1/token?key=YOUR_API_KEY",
                mapOf("grant_type" to "refresh_token", "refresh_token" to refreshToken),
            )
        } catch (e: GoogleSyncException.Failed) {
            // Only a 400 asks the player to sign in again; other failures pass through.
            if (e.status == 400) throw GoogleSyncException.Failed(SIGN_IN_AGAIN, 400) else throw e
        }
        val fresh = res.str("id_token") ?: throw GoogleSyncException.Failed(SIGN_IN_AGAIN)
        // Auth may hand back a different refresh token. It is stored only when it changed; if none
        // comes back, the stored one stays.
        res.str("refresh_token")?.takeIf { it != refreshToken }?.let { tokenStore.set(refreshKey(uid), it) }
        tokens[uid] = CachedToken(fresh, expiry(res.str("expires_in")))
        fresh
    }

    // ---- Firestore: the shared save and the competition board ----

    /** The saved `progress` map for this account, or empty when nothing is saved yet. */
    suspend fun loadProgress(uid: String): Map<String, String> {
        val doc = getDoc("users/$uid", uid) ?: return emptyMap()
        return Firestore.progressOf(doc)
    }

    /** Overwrite the saved `profile` + `progress` for this account. */
    suspend fun saveProgress(uid: String, profile: Map<String, String>, progress: Map<String, String>) {
        patch("users/$uid", Firestore.userDoc(profile, progress, now()), uid)
    }

    /** Write this account's board row under the school pool. No-op without a school. */
    suspend fun saveBoardRow(
        link: GoogleLink,
        avatar: String,
        grade: String,
        points: Map<String, Int>,
        week: Map<String, Int>,
        weekId: String,
    ) {
        // Without a school, this returns before fetching a token or sending anything.
        val school = link.school ?: return
        patch(
            "boards/$school/players/${link.uid}",
            Firestore.boardRowDoc(link.shortName, avatar, grade, points, week, weekId, now()),
            link.uid,
        )
    }

    /** null when the document does not exist yet. */
    suspend fun getDoc(path: String, uid: String): JsonObject? {
        val res = http.send(
            HttpRequest(
                "GET",
                "https://firestore.googleapis.com/v1/projects/your-project-id/databases/(default)/documents/$path",
                authHeaders(uid),
            )
        )
        // 404 is a normal "nothing saved yet", not an error; loadProgress turns it into an empty
        // map.
        if (res.code == 404) return null
        if (res.code != 200) throw GoogleSyncException.Failed("Couldn't load from Google (${res.code}).", res.code)
        val doc = parseObject(res.body) ?: throw GoogleSyncException.Failed("Couldn't load from Google (bad reply).", res.code)
        return Firestore.fieldsOf(doc)
    }

    suspend fun patch(path: String, body: JsonObject, uid: String) {
        // authHeaders may refresh the id token first. Because "+" lets the right-hand pair win,
        // Content-Type here overrides any value in identity.headers.
        val headers = authHeaders(uid) + ("Content-Type" to "application/json; charset=utf-8")
        val res = http.send(
            HttpRequest(
                "PATCH",
                "https://firestore.googleapis.com/v1/projects/your-project-id/databases/(default)/documents/$path",
                headers,
                body.toString(),
            )
        )
        if (res.code != 200) throw GoogleSyncException.Failed("Couldn't save to Google (${res.code}).", res.code)
    }

    // The Authorization pair comes last, so it replaces any same-named header in identity.headers.
    private suspend fun authHeaders(uid: String): Map<String, String> =
        identity.headers + ("Authorization" to "Bearer ${token(uid)}")

    private fun expiry(expiresIn: String?): Long {
        // For example, "3600" gives now + 3,540,000 ms. A missing or non-numeric value falls back
        // to 3600. Under 60 seconds the expiry is already past, so the next token() call
        // refreshes.
        val seconds = expiresIn?.toLongOrNull() ?: 3600
        // Refresh a minute early so a request never races the real expiry.
        return now() + (seconds - 60) * 1000
    }

    // ---- HTTP helpers ----

    private suspend fun postJson(url: String, body: JsonObject): JsonObject =
        post(url, "application/json; charset=utf-8", body.toString())

    private suspend fun postForm(url: String, form: Map<String, String>): JsonObject =
        post(url, "application/x-www-form-urlencoded", form.entries.joinToString("&") { (k, v) -> "${enc(k)}=${enc(v)}" })

    private suspend fun post(url: String, contentType: String, body: String): JsonObject {
        val res = http.send(HttpRequest("POST", url, identity.headers + ("Content-Type" to contentType), body))
        // The body is parsed before the status is checked so that an error reply can supply its
        // own text. A non-JSON body becomes an empty object, and on a 200 callers then see missing
        // fields and fail on their own null checks.
        val json = parseObject(res.body) ?: JsonObject(emptyMap())
        if (res.code != 200) {
            // Prefer Google's own error text, falling back to the status code.
            val detail = ((json["error"] as? JsonObject)?.get("message") as? JsonPrimitive)?.contentOrNull
                ?: json.str("error_description")
                ?: (json["error"] as? JsonPrimitive)?.contentOrNull
                ?: "status ${res.code}"
            log("Google request failed: $detail")
            throw GoogleSyncException.Failed("Google sign-in didn't work ($detail).", res.code)
        }
        return json
    }

    companion object {
        const val SIGN_IN_AGAIN = "Sign in to Google again to keep syncing."

        /** Token store key for an account's refresh token. */
        fun refreshKey(uid: String) = "google.$uid"

        private fun enc(s: String): String = URLEncoder.encode(s, "UTF-8")

        private fun JsonObject.str(key: String): String? = (this[key] as? JsonPrimitive)?.contentOrNull

        private fun parseObject(text: String): JsonObject? =
            try { appJson.parseToJsonElement(text) as? JsonObject } catch (_: Exception) { null }

        /** A player-facing line for a failed Credential Manager sign-in. */
        fun signInFailureMessage(raw: String?): String {
            // A null message is treated like a blank one, so it gets the generic line with no
            // parenthesised detail.
            val text = raw ?: ""
            return when {
                "28444" in text || "Developer console" in text ->
                    "Google sign-in isn't set up for this copy of the app yet."
                "access_denied" in text || "admin" in text.lowercase() ->
                    "This Google account isn't allowed to sign in to the game yet. " +
                        "If it's a school account, the school's tech person needs to allow " +
                        "\u201cTimes Table Road Trip\u201d."
                else -> "Google sign-in didn't work${if (text.isBlank()) "" else " ($text)"}."
            }
        }
    }
}
