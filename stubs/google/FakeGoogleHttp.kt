// Stand-in for Google's HTTP services used by the app's sync (Identity Toolkit accounts:signInWithIdp,
// Secure Token refresh, and Firestore document GET/PATCH): an in-memory fake behind the app's own
// sync.Http seam, for tests and runs only. Nothing is sent over the network.
package com.brateza.timestableroadtrip.sync

import java.net.URLDecoder
import java.time.Instant
import java.util.Base64
import java.util.UUID
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put

/**
 * Answers, from memory:
 * - `POST identitytoolkit.googleapis.com/v1/accounts:signInWithIdp`: reads the Google ID token
 *   (a JWT; its payload's `sub`, `email`, `name`) from `postBody`, and answers with the Firebase
 *   account for that Google account (`localId` made on its first sign-in and kept after), a fresh
 *   `idToken` and `refreshToken`, `email`, `displayName` and `expiresIn`;
 * - `POST securetoken.googleapis.com/v1/token` (form `grant_type=refresh_token&refresh_token=...`):
 *   a fresh `id_token` for a known refresh token; an unknown or revoked one gets 400
 *   `INVALID_REFRESH_TOKEN`;
 * - `GET`/`PATCH` `firestore.googleapis.com/v1/projects/{p}/databases/(default)/documents/{path}`:
 *   needs `Authorization: Bearer {idToken}` with a token this fake minted (else 401); PATCH stores
 *   the body's `fields` as written (the whole document is replaced, as a PATCH without an update
 *   mask does) and answers with the document; GET answers with it, or 404 when none was written.
 *   A POST with `X-HTTP-Method-Override: PATCH` (as UrlConnectionHttp sends it) counts as a PATCH.
 * Anything else gets 404.
 */
class FakeGoogleHttp : Http {

    /** One Firebase account, made on the first sign-in of a Google account (its `sub`). */
    data class Account(val uid: String, val googleSub: String, val email: String, val displayName: String)

    private val accountsBySub = LinkedHashMap<String, Account>()
    private val refreshTokens = HashMap<String, String>() // refresh token -> uid
    private val idTokens = HashMap<String, String>() // id token -> uid
    private val docs = LinkedHashMap<String, JsonObject>() // document path -> "fields"
    private val times = HashMap<String, Pair<String, String>>() // path -> create and update time
    private val sent = ArrayList<HttpRequest>()

    /** Every request received, in order. */
    val requests: List<HttpRequest> get() = synchronized(this) { sent.toList() }

    /** Paths (e.g. `families/{uid}`, `users/{uid}`) of every document written. */
    val paths: Set<String> get() = synchronized(this) { docs.keys.toSet() }

    /** The stored `fields` of the document at [path] (e.g. `users/{uid}`), or null. */
    fun fields(path: String): JsonObject? = synchronized(this) { docs[path] }

    /** Stores a document's `fields` directly, as another device or the website would have. */
    fun putFields(path: String, fields: JsonObject) = synchronized(this) { store(path, fields) }

    /** Forgets every token of [uid]: its next refresh gets 400 and its id tokens 401. */
    fun revokeTokens(uid: String) = synchronized(this) {
        refreshTokens.values.removeAll { it == uid }
        idTokens.values.removeAll { it == uid }
    }

    override suspend fun send(request: HttpRequest): HttpResponse = synchronized(this) {
        sent += request
        val method = if (request.method == "POST" && request.headers["X-HTTP-Method-Override"] == "PATCH") "PATCH" else request.method
        val url = request.url
        when {
            method == "POST" && url.startsWith(SIGN_IN_URL) -> signInWithIdp(request.body.orEmpty())
            method == "POST" && url.startsWith(TOKEN_URL) -> refresh(request.body.orEmpty())
            url.startsWith(FIRESTORE_PREFIX) -> firestore(method, url.removePrefix(FIRESTORE_PREFIX), request)
            else -> error(404, "NOT_FOUND", "No such endpoint in the stand-in: $method $url")
        }
    }

    // ---- Identity Toolkit ----

    private fun signInWithIdp(body: String): HttpResponse {
        val postBody = (parse(body)?.get("postBody") as? JsonPrimitive)?.contentOrNull
            ?: return error(400, "INVALID_ARGUMENT", "MISSING_REQUEST_URI")
        val form = formOf(postBody)
        if (form["providerId"] != "google.com") return error(400, "INVALID_ARGUMENT", "INVALID_PROVIDER_ID")
        val claims = form["id_token"]?.let { jwtPayload(it) }
        val sub = claims?.str("sub")
        val email = claims?.str("email")
        if (sub == null || email == null) return error(400, "INVALID_ARGUMENT", "INVALID_IDP_RESPONSE : Invalid Google ID token")
        val name = claims?.str("name") ?: ""
        val account = accountsBySub.getOrPut(sub) { Account(newUid(), sub, email, name) }
        val idToken = mintIdToken(account.uid)
        val refreshToken = "refresh-" + UUID.randomUUID()
        refreshTokens[refreshToken] = account.uid
        return ok(
            buildJsonObject {
                put("kind", "identitytoolkit#VerifyAssertionResponse")
                put("federatedId", "https://accounts.google.com/$sub")
                put("providerId", "google.com")
                put("localId", account.uid)
                put("email", account.email)
                put("emailVerified", true)
                if (account.displayName.isNotEmpty()) {
                    put("displayName", account.displayName)
                    put("fullName", account.displayName)
                }
                put("idToken", idToken)
                put("refreshToken", refreshToken)
                put("expiresIn", EXPIRES_IN_SECONDS.toString())
            },
        )
    }

    // ---- Secure Token ----

    private fun refresh(body: String): HttpResponse {
        val form = formOf(body)
        if (form["grant_type"] != "refresh_token") return error(400, "INVALID_ARGUMENT", "INVALID_GRANT_TYPE")
        val token = form["refresh_token"] ?: return error(400, "INVALID_ARGUMENT", "MISSING_REFRESH_TOKEN")
        val uid = refreshTokens[token] ?: return error(400, "INVALID_ARGUMENT", "INVALID_REFRESH_TOKEN")
        val idToken = mintIdToken(uid)
        return ok(
            buildJsonObject {
                put("access_token", idToken)
                put("expires_in", EXPIRES_IN_SECONDS.toString())
                put("token_type", "Bearer")
                put("refresh_token", token)
                put("id_token", idToken)
                put("user_id", uid)
                put("project_id", PROJECT)
            },
        )
    }

    // ---- Firestore ----

    private fun firestore(method: String, path: String, request: HttpRequest): HttpResponse {
        val bearer = request.headers["Authorization"]?.removePrefix("Bearer ")
        if (bearer == null || bearer !in idTokens) {
            return error(401, "UNAUTHENTICATED", "Request had invalid authentication credentials.")
        }
        return when (method) {
            "GET" -> if (path in docs) ok(document(path)) else error(404, "NOT_FOUND", "Document \"${name(path)}\" not found.")
            "PATCH" -> {
                val body = parse(request.body.orEmpty()) ?: return error(400, "INVALID_ARGUMENT", "Invalid JSON payload received.")
                store(path, body["fields"] as? JsonObject ?: JsonObject(emptyMap()))
                ok(document(path))
            }
            else -> error(404, "NOT_FOUND", "No such endpoint in the stand-in: $method")
        }
    }

    private fun store(path: String, fields: JsonObject) {
        val now = Instant.now().toString()
        times[path] = (times[path]?.first ?: now) to now
        docs[path] = fields
    }

    private fun document(path: String): JsonObject = buildJsonObject {
        put("name", name(path))
        put("fields", docs.getValue(path))
        put("createTime", times.getValue(path).first)
        put("updateTime", times.getValue(path).second)
    }

    private fun name(path: String) = "projects/$PROJECT/databases/(default)/documents/$path"

    // ---- helpers ----

    private fun mintIdToken(uid: String): String {
        val token = "id-" + UUID.randomUUID()
        idTokens[token] = uid
        return token
    }

    private fun newUid(): String {
        // Firebase uids are 28 letters and digits.
        val chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"
        return (1..28).map { chars.random() }.joinToString("")
    }

    private fun ok(body: JsonObject) = HttpResponse(200, body.toString())

    private fun error(code: Int, status: String, message: String) = HttpResponse(
        code,
        buildJsonObject {
            put("error", buildJsonObject {
                put("code", code)
                put("message", message)
                put("status", status)
            })
        }.toString(),
    )

    companion object {
        const val PROJECT = "your-project-id"
        /** The `expiresIn` / `expires_in` handed out with every id token, in seconds. */
        private const val EXPIRES_IN_SECONDS = 3600L
        private const val SIGN_IN_URL = "https://identitytoolkit.googleapis.com/v1/accounts:signInWithIdp"
        private const val TOKEN_URL = "https://securetoken.googleapis.com/v1/token"
        private const val FIRESTORE_PREFIX =
            "https://firestore.googleapis.com/v1/projects/$PROJECT/databases/(default)/documents/"

        private fun parse(text: String): JsonObject? =
            try { Json.parseToJsonElement(text) as? JsonObject } catch (_: Exception) { null }

        private fun formOf(body: String): Map<String, String> =
            body.split("&").filter { "=" in it }.associate {
                URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("="), "UTF-8")
            }

        /** The claims of a JWT (header.payload.signature, base64url); null if it isn't one. */
        private fun jwtPayload(token: String): JsonObject? = try {
            val part = token.split(".").getOrNull(1)
            part?.let { parse(String(Base64.getUrlDecoder().decode(it), Charsets.UTF_8)) }
        } catch (_: IllegalArgumentException) {
            null
        }

        private fun JsonObject.str(key: String): String? = (this[key] as? JsonPrimitive)?.contentOrNull
    }
}
