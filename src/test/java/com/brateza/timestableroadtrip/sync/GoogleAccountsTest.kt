/*
 * Tests GoogleAccounts against an in-process Google HTTP double and a controllable clock, and
 * tests UrlConnectionHttp against a local JDK HttpServer. Sign-in uses an ID token minted by
 * ShadowCredentialManager. Later loads, saves and token() calls use the stored tokens and refresh
 * through the token endpoint after the clock moves an hour on. Failures surface as
 * GoogleSyncException.Failed, carrying a message and an HTTP status.
 */
package com.brateza.timestableroadtrip.sync

import com.sun.net.httpserver.HttpServer
import java.io.IOException
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class GoogleAccountsTest {
    private val http = FakeGoogleHttp()
    /**
     * A var read through the lambda below, so adding to it ages the cached tokens.
     */
    private var clock = System.currentTimeMillis()
    private val accounts = GoogleAccounts(InMemoryTokenStore(), AppIdentity("app", null), http, { clock }, {})

    private suspend fun signIn(email: String, name: String, to: GoogleAccounts = accounts) =
        to.signInWithGoogleIdToken(ShadowCredentialManager.idToken(GoogleAccountChoice.Account(email, name), "web"))

    /**
     * Returns the failure thrown by block, and fails the test when none is thrown.
     */
    private suspend fun failure(block: suspend () -> Unit): GoogleSyncException.Failed {
        try { block() } catch (e: GoogleSyncException.Failed) { return e }
        throw AssertionError("no failure")
    }

    @Test
    fun missingDocumentIsEmptyProgressAndRejectedRefreshAsksToSignInAgain() = runBlocking<Unit> {
        val link = signIn("kid@school.edu", "Kid Lee")
        // The short name keeps the first word and the initial of the last.
        assertEquals("Kid L.", link.shortName)
        // A document that doesn't exist yet loads as empty progress, not as an error.
        assertEquals(emptyMap<String, String>(), accounts.loadProgress(link.uid))
        accounts.saveProgress(link.uid, mapOf("name" to "Kid L."), mapOf("memory" to "{}"))
        // Only the progress map comes back; the profile map passed first is not part of it.
        assertEquals(mapOf("memory" to "{}"), accounts.loadProgress(link.uid))

        http.revokeTokens(link.uid)
        // Revoking is not noticed until the cached access token is an hour old. Then the refresh
        // is rejected, and the error becomes SIGN_IN_AGAIN with status 400.
        clock += 3_600_000
        val e = failure { accounts.loadProgress(link.uid) }
        assertEquals(GoogleAccounts.SIGN_IN_AGAIN to 400, e.message to e.status)

        val other = signIn("pal@gmail.com", "Pal")
        accounts.signOut(other.uid)
        // Signing out drops that account's tokens, so token() can't get one.
        assertEquals(GoogleAccounts.SIGN_IN_AGAIN, failure { accounts.token(other.uid) }.message)
    }

    @Test
    fun otherRefreshFailuresAndBadFirestoreRepliesPassThrough() = runBlocking<Unit> {
        val flaky = object : Http {
            override suspend fun send(request: HttpRequest) =
                if (request.url.contains("securetoken")) HttpResponse(503, """{"error":{"message":"BUSY"}}""") else http.send(request)
        }
        val mine = GoogleAccounts(InMemoryTokenStore(), AppIdentity("app", null), flaky, { clock }, {})
        val link = signIn("a@b.org", "A", mine)
        http.revokeTokens(link.uid)
        // With the access token still fresh, Firestore's 401 for a revoked token passes through as
        // a load error, and no refresh is tried.
        assertEquals("Couldn't load from Google (401).", failure { mine.loadProgress(link.uid) }.message)
        clock += 3_600_000
        val e = failure { mine.token(link.uid) }
        // After an hour the refresh runs. Its 503 keeps its status and the message from the body,
        // instead of becoming SIGN_IN_AGAIN.
        assertEquals("Google sign-in didn't work (BUSY)." to 503, e.message to e.status)
    }

    @Test
    fun urlConnectionSendsPatchAsPostWithOverrideAndReadsErrorBodies() = runBlocking<Unit> {
        val seen = ArrayList<String>()
        // Port 0 lets the system pick a free port, which is read back below.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { ex ->
            seen += "${ex.requestMethod} ${ex.requestHeaders.getFirst("X-HTTP-Method-Override")} " +
                ex.requestBody.readBytes().toString(Charsets.UTF_8)
            val (code, body) = if (ex.requestURI.path != "/no") 200 to "saved" else 403 to "denied"
            val bytes = body.toByteArray()
            // For /slow, the declared length is 10 bytes longer than the body and the handler then
            // sleeps 1.5 s. The client therefore blocks while reading the missing bytes.
            ex.sendResponseHeaders(code, bytes.size.toLong() + if (ex.requestURI.path == "/slow") 10 else 0)
            ex.responseBody.use { it.write(bytes); it.flush(); if (ex.requestURI.path == "/slow") Thread.sleep(1_500) }
        }
        server.start()
        try {
            val base = "http://127.0.0.1:${server.address.port}"
            val web = UrlConnectionHttp(5_000)
            assertEquals(HttpResponse(200, "saved"), web.send(HttpRequest("PATCH", "$base/doc", mapOf("A" to "b"), "{}")))
            assertEquals(HttpResponse(403, "denied"), web.send(HttpRequest("GET", "$base/no")))
            // HttpURLConnection has no PATCH, so it goes out as POST with the override header. The
            // GET carries neither the header nor a body.
            assertEquals(listOf("POST PATCH {}", "GET null "), seen)
            // A 300 ms timeout runs out while /slow still owes bytes, and this surfaces as an
            // IOException.
            assertTrue(runCatching { UrlConnectionHttp(300).send(HttpRequest("GET", "$base/slow")) }.exceptionOrNull() is IOException)
        } finally {
            // stop(0) closes the server at once without waiting on exchanges.
            server.stop(0)
        }
    }
}
