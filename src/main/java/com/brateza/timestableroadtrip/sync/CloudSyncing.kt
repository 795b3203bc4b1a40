package com.brateza.timestableroadtrip.sync

import androidx.activity.ComponentActivity
import com.brateza.timestableroadtrip.core.Store

/**
 * A cloud backend for syncing the family vault or a player's personal data between
 * devices. Each platform supplies its own implementation.
 */
interface CloudSyncing {
    /** Attach to the host activity. */
    fun bind(activity: ComponentActivity?) {}

    /** Saves the family vault to Google; the result is null if unavailable. */
    suspend fun saveFamilyToGoogle(host: SyncHost): String?
    /** Links a player to Google; the result is null if unavailable. */
    suspend fun linkGoogle(host: SyncHost, playerId: String): String?
    /** Syncs the family vault. */
    suspend fun syncFamily(host: SyncHost)
    /** Syncs one player's Google-linked data. */
    suspend fun syncGoogle(host: SyncHost, playerId: String)

    /** Sync the family vault + every Google-linked player. */
    suspend fun syncAllGoogle(host: SyncHost) {
        syncFamily(host)
        // Players without a Google link are skipped.
        for (player in host.settings.players) if (player.google != null) syncGoogle(host, player.id)
        // The flag is cleared only after the family and every linked player have synced. If any
        // sync throws, it stays set for the next run.
        Store.remove("overwriteCloudOnce")
    }

    fun unlinkGoogle(host: SyncHost, playerId: String)
    /** Tear down the family-vault session. */
    fun signOutFamily(host: SyncHost)
}

fun GameData.snapshot(): SyncData =
    SyncData(players, memories, skills, results, knownNames, deletedPlayers)

/**
 * Only fields that differ between old and new are assigned, so local changes made to other fields
 * in the meantime survive.
 */
fun GameData.apply(old: SyncData, new: SyncData) {
    if (new.players != old.players) players = new.players
    if (new.memories != old.memories) memories = new.memories
    if (new.skills != old.skills) skills = new.skills
    if (new.results != old.results) results = new.results
    if (new.knownNames != old.knownNames) knownNames = new.knownNames
    if (new.deletedPlayers != old.deletedPlayers) deletedPlayers = new.deletedPlayers
}
