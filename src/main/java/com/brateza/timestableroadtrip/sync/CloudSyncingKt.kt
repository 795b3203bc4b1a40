package com.brateza.timestableroadtrip.sync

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
