package com.brateza.timestableroadtrip.sync

import android.util.Log
import androidx.activity.ComponentActivity
import com.brateza.timestableroadtrip.core.GoogleLink
import com.brateza.timestableroadtrip.core.Op
import java.lang.ref.WeakReference
import java.time.ZoneId
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonObject

/**
 * Syncs the family and each player's progress with their Google accounts.
 */
class GoogleCloudSync(
    private val accounts: GoogleAccounts,
    private val now: () -> Long = { System.currentTimeMillis() },
    private val zone: () -> ZoneId = { ZoneId.systemDefault() },
    private val log: (String) -> Unit = { runCatching { Log.i("GoogleSync", it) } },
    private val dataFor: (SyncHost) -> GameData = { host -> HostGameData(host) },
) : CloudSyncing {

    @Volatile var lastError: String? = null
        private set

    private val lock = Mutex()
    // Held weakly so a bound activity that has finished is not kept in memory; an unbound or
    // collected activity makes sign-in fail with a message.
    private var activity: WeakReference<ComponentActivity>? = null

    override fun bind(activity: ComponentActivity?) {
        this.activity = activity?.let(::WeakReference)
    }

    private suspend fun signIn(): GoogleLink {
        val activity = activity?.get() ?: throw GoogleSyncException.Failed("Open the app and try again.")
        return accounts.signIn(activity)
    }

    /**
     * Sign in and link the FAMILY Google account, wiring it into the sync.
     *
     * Returns the message to show on failure (`null` on success, `null` when the family
     * cancelled — a cancel is not an error).
     */
    suspend override fun saveFamilyToGoogle(host: SyncHost): String? =
        saveFamilyWith(dataFor(host)) { signIn() }

    /** Forget the family's Google account. */
    override fun signOutFamily(host: SyncHost) = signOutFamily(dataFor(host))

    suspend override fun syncFamily(host: SyncHost) = syncFamily(dataFor(host))

    /** Sign in and link a PUPIL's own Google account. Returns the failure message, or null. */
    suspend override fun linkGoogle(host: SyncHost, playerId: String): String? =
        linkGoogleWith(dataFor(host), playerId) { signIn() }

    /** Forget a pupil's Google account. */
    override fun unlinkGoogle(host: SyncHost, playerId: String) = unlinkGoogle(dataFor(host), playerId)

    /** Pull and push one pupil's synced progress. */
    suspend override fun syncGoogle(host: SyncHost, playerId: String) = syncGoogle(dataFor(host), playerId)

    /** Sync the family with Google, then refresh every linked pupil. */
    suspend override fun syncAllGoogle(host: SyncHost) = syncAllGoogle(dataFor(host))

    /**
     * Sign in with [signIn] and link the FAMILY Google account. Returns the failure message, or
     * `null`.
     */
    suspend fun saveFamilyWith(game: GameData, signIn: suspend () -> GoogleLink): String? {
        val link = try {
            signIn()
        } catch (_: GoogleSyncException.Cancelled) {
            return null
        } catch (e: kotlin.coroutines.cancellation.CancellationException) {
            throw e
        } catch (e: Exception) {
            return e.message ?: "Google sign-in didn't work."
        }
        // The link is kept even if the sync below fails, because that failure only lands in
        // lastError and null is still returned.
        game.familyAccount = link
        syncFamily(game)
        return null
    }

    /**
     * Forget the family's Google account, signing it out unless a player still uses it.
     */
    fun signOutFamily(game: GameData) {
        val account = game.familyAccount ?: return
        // A player linked to the same account keeps it signed in.
        if (game.players.none { it.google?.uid == account.uid }) accounts.signOut(account.uid)
        game.familyAccount = null
    }

    /**
     * Link a pupil's own Google account.
     *
     * Two pupils can never share a Google account: refuse it before anything is linked and name
     * who already holds it. Returns the message to show, or null.
     */
    suspend fun linkGoogleWith(
        game: GameData,
        playerId: String,
        signIn: suspend () -> GoogleLink,
    ): String? {
        val link = try {
            signIn()
        } catch (_: GoogleSyncException.Cancelled) {
            return null
        } catch (e: kotlin.coroutines.cancellation.CancellationException) {
            throw e
        } catch (e: Exception) {
            return e.message ?: "Google sign-in didn't work."
        }
        val current = game.players
        val index = current.indexOfFirst { it.id == playerId }
        // An unknown player id returns null with nothing linked, even after a successful sign-in.
        if (index < 0) return null

        // The pupil's own current link is skipped, so signing in again with the same account is
        // allowed.
        val taken = current.firstOrNull { it.id != playerId && it.google?.uid == link.uid }
        if (taken != null) {
            return "${link.email} is already linked to ${taken.spokenName}. Each player needs " +
                "their own Google account. Sign in with ${current[index].spokenName}'s account instead."
        }
        // A new list is built and assigned, rather than changed in place, so the players setter
        // receives the change.
        val next = current.toMutableList()
        next[index] = next[index].copy(google = link)
        game.players = next
        syncGoogle(game, playerId)
        return null
    }

    /**
     * Forget a pupil's Google account, signing it out unless it is also the family account.
     */
    fun unlinkGoogle(game: GameData, playerId: String) {
        val current = game.players
        val index = current.indexOfFirst { it.id == playerId }
        if (index < 0) return
        // No linked account means nothing to sign out.
        val account = current[index].google ?: return
        // The family account stays signed in.
        if (game.familyAccount?.uid != account.uid) accounts.signOut(account.uid)
        val next = current.toMutableList()
        next[index] = next[index].copy(google = null)
        game.players = next
    }

    /** Sync the family, then every player with a linked Google account, one at a time. */
    suspend fun syncAllGoogle(game: GameData) {
        syncFamily(game)
        var failed = lastError != null
        for (player in game.players) {
            if (player.google != null) {
                syncGoogle(game, player.id)
                if (lastError != null) failed = true
            }
        }
        // Cleared only after the family and every pupil synced with the flag set; guarded never
        // throws, so a failure is read from lastError and keeps the flag for the next run.
        if (!failed) game.overwriteCloudOnce = false
    }

    /**
     * Every sync runs under one lock, so two overlapping runs never read and write the cloud at
     * the same time.
     */
    suspend fun syncFamily(game: GameData) = lock.withLock { guarded("family sync") { syncFamilyLocked(game) } }
    // The Mutex is not reentrant, so code already holding the lock must call the Locked variants,
    // never these.
    suspend fun syncGoogle(game: GameData, playerId: String) = lock.withLock { guarded("Google sync") { syncGoogleLocked(game, playerId) } }

    /**
     * Never throws: a failure is recorded in [lastError] and logged instead. Cancellation still
     * propagates.
     */
    private suspend fun guarded(what: String, block: suspend () -> Unit) {
        try {
            block()
            // A successful run clears the message, so lastError only reflects the most recent
            // sync.
            lastError = null
        } catch (e: kotlin.coroutines.cancellation.CancellationException) {
            throw e
        } catch (e: Exception) {
            lastError = e.message
            log("$what failed: ${e.message}")
        }
    }

    internal suspend fun syncFamilyLocked(game: GameData) {
        val account = game.familyAccount ?: return
        val uid = account.uid
        val overwrite = game.overwriteCloudOnce
        // Without a cloud document (or when overwriting) this device's data is written up as is.
        val cloudFamily = accounts.getDoc("families/$uid", uid)
        // With overwrite set, the cloud is not read into this device; the cloud family document is
        // still passed to familyDoc below.
        if (!overwrite && cloudFamily != null) {
            // Merge the cloud's family data into this device before writing it back.
            val cloudData = LinkedHashMap<Op, JsonObject>()
            for (op in Op.entries) {
                val doc = accounts.getDoc("families/$uid/data/${op.rawValue}", uid)
                if (doc != null) cloudData[op] = doc
            }
            val current = game.snapshot()
            game.apply(current, FamilySync.mergeFromCloud(current, cloudFamily, cloudData))
        }
        // Taken again after the merge, so the upload includes what came from the cloud.
        val snapshot = game.snapshot()
        // One timestamp is shared by the family document and every data document written in this
        // run.
        val ts = now()
        accounts.patch("families/$uid", FamilySync.familyDoc(snapshot, account.email, ts, cloudFamily), uid)
        for (op in Op.entries) {
            accounts.patch("families/$uid/data/${op.rawValue}", FamilySync.dataDoc(snapshot, op, ts), uid)
        }
        log("synced the family with Google")
    }

    internal suspend fun syncGoogleLocked(game: GameData, playerId: String) {
        val current = game.players
        // A missing or unlinked player ends quietly, and guarded then clears lastError.
        val player = current.firstOrNull { it.id == playerId } ?: return
        val account = player.google ?: return
        val uid = account.uid

        // An empty map leaves only this device's progress to merge, so the upload replaces the
        // cloud's.
        val cloudProgress = if (game.overwriteCloudOnce) emptyMap() else accounts.loadProgress(uid)
        val snapshot = game.snapshot()
        val merged = PlayerSync.mergeFromCloud(snapshot, playerId, cloudProgress)
        game.apply(snapshot, merged)

        // A fresh snapshot is needed because apply changed the game after the earlier one was
        // taken.
        val upload = PlayerSync.upload(game.snapshot(), playerId, uid, now(), zone())
        accounts.saveProgress(
            uid,
            mapOf("name" to account.shortName, "avatar" to player.avatar, "grade" to ""),
            upload.progress,
        )
        accounts.saveBoardRow(
            account,
            player.avatar,
            "",
            upload.points,
            upload.week,
            upload.weekId,
        )
        log("synced ${player.spokenName} with Google")
    }
}
