/*
 * Application subclass that, on process start, publishes itself as the static instance,
 * initializes Store and Diag, starts a watchdog tagged with the app version, installs audio setup,
 * and builds the Google cloud sync object that the view model reads through the App cast.
 */
package com.brateza.timestableroadtrip

import android.app.Application

import com.brateza.timestableroadtrip.core.Store
import com.brateza.timestableroadtrip.diag.Diag
import com.brateza.timestableroadtrip.listen.AudioSetup
import com.brateza.timestableroadtrip.sync.AppIdentity
import com.brateza.timestableroadtrip.sync.CloudSyncing
import com.brateza.timestableroadtrip.sync.GoogleAccounts
import com.brateza.timestableroadtrip.sync.GoogleCloudSync
import com.brateza.timestableroadtrip.sync.KeystoreTokenStore

class App : Application() {

    lateinit var sync: CloudSyncing

    override fun onCreate() {
        super.onCreate()
        instance = this
        Store.init(this)
        Diag.init(this)
        // Watchdog tagged with the installed version name and code.
        val pi = packageManager.getPackageInfo(packageName, 0)
        Diag.startWatchdog(pi.versionName ?: "?", pi.longVersionCode)
        AudioSetup.install(this)
        // The accounts layer and the sync layer both log under the same GoogleSync tag through
        // Diag, which must already be initialized above before either lambda runs.
        sync = GoogleCloudSync(
            accounts = GoogleAccounts(
                tokenStore = KeystoreTokenStore(this),
                identity = AppIdentity.of(this),
                log = { msg -> Diag.log("GoogleSync", msg) },
            ),
            log = { msg -> Diag.log("GoogleSync", msg) },
        )
    }

    companion object {
        lateinit var instance: App
            private set
    }
}
