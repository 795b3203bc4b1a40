// Stand-in wiring for Google sync in tests and runs: puts the app's own GoogleCloudSync and
// GoogleAccounts (with KeystoreTokenStore and AppIdentity) on FakeGoogleHttp in place of the real
// UrlConnectionHttp, and installs FakeAndroidKeyStore. The account chooser is ShadowCredentialManager
// (register it with @Config(shadows = [ShadowCredentialManager::class])).
package com.brateza.timestableroadtrip.sync

import androidx.test.core.app.ApplicationProvider
import com.brateza.timestableroadtrip.App
import com.brateza.timestableroadtrip.diag.Diag
import org.junit.rules.ExternalResource

object GoogleStandIns {
    /**
     * Sets [app]'s sync to GoogleCloudSync over [http] and returns it. Call it after App.onCreate
     * and before MainActivity starts (GameViewModel hands App.sync to Game when it is made).
     * Two "devices" of one run share one [http], as two phones share Google's servers.
     */
    fun install(app: App, http: FakeGoogleHttp = FakeGoogleHttp()): GoogleCloudSync {
        FakeAndroidKeyStore.install()
        val sync = GoogleCloudSync(
            accounts = GoogleAccounts(
                tokenStore = KeystoreTokenStore(app),
                identity = AppIdentity.of(app),
                http = http,
                log = { msg -> Diag.log("GoogleSync", msg) },
            ),
            log = { msg -> Diag.log("GoogleSync", msg) },
        )
        app.sync = sync
        return sync
    }
}

/**
 * Wires the stand-ins before each test. Order it before the Compose/activity rule, e.g.
 * `@get:Rule(order = 0) val google = GoogleStandInsRule()`, so MainActivity's Game gets [sync].
 */
class GoogleStandInsRule(val http: FakeGoogleHttp = FakeGoogleHttp()) : ExternalResource() {
    lateinit var sync: GoogleCloudSync
        private set

    override fun before() {
        sync = GoogleStandIns.install(ApplicationProvider.getApplicationContext(), http)
    }
}
