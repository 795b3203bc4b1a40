/*
 * Checks how local progress and cloud copies merge. The first test encodes one SyncData with
 * FamilySync.familyDoc and dataDoc. It unwraps the fields as the cloud would hold them and merges
 * them into different local data. It then checks players, deletions, facts, skills, rounds and
 * names, and also a roster that is not valid JSON. The second test uploads one player's progress
 * with PlayerSync.upload and merges that upload into another device's data.
 */
package com.brateza.timestableroadtrip.sync

import com.brateza.timestableroadtrip.core.Attempt
import com.brateza.timestableroadtrip.core.Fact
import com.brateza.timestableroadtrip.core.Op
import com.brateza.timestableroadtrip.core.PlayerConfig
import com.brateza.timestableroadtrip.core.RoundResult
import com.brateza.timestableroadtrip.core.Skill
import com.brateza.timestableroadtrip.core.newId
import com.brateza.timestableroadtrip.core.refFromUnixMillis
import java.time.Instant
import java.time.ZoneOffset
import kotlinx.serialization.json.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class SyncMergeTest {
    private val ann = newId()
    private val bo = newId()
    /**
     * Each fact carries a single attempt at time at, so the merge expectations can tell the two
     * sides apart by seen and by the last attempt's time.
     */
    private fun fact(seen: Int, at: Double) = Fact(seen = seen, history = listOf(Attempt(true, 2.0, at)))
    private fun ref(iso: String) = refFromUnixMillis(Instant.parse(iso).toEpochMilli())
    private fun fields(doc: JsonObject) = Firestore.fieldsOf(doc)

    @Test
    fun familyMergeKeepsDeletionsNewerFactsHigherCountsAndEachRoundOnce() {
        // gone is deleted on the cloud side but still has a local player entry and cloud facts and
        // rounds; cut is deleted locally but still listed in the cloud roster.
        val gone = newId()
        val cut = newId()
        val local = SyncData(
            players = listOf(PlayerConfig(ann, "Ann"), PlayerConfig(gone, "Gone")),
            memories = mapOf(Op.mul to mapOf(ann to mapOf("3x4" to fact(2, 100.0), "6x7" to fact(3, 300.0), "2x2" to fact(4, 10.0)))),
            skills = mapOf(Op.mul to mapOf(ann to Skill(answers = 10))),
            results = mapOf(Op.mul to listOf(RoundResult(ann, 1000.0, 50, 9, 10))),
            knownNames = mapOf(ann to "Ann"),
            deletedPlayers = setOf(cut),
        )
        // Each shared fact tests one case: 3x4 ties on seen with a later cloud attempt, 6x7 has
        // more cloud sightings but an older attempt, and 2x2 has a newer cloud attempt but fewer
        // sightings. Ann's cloud round differs from the local one by 0.0000001 in date.
        val cloud = SyncData(
            players = listOf(PlayerConfig(bo, "Bo"), PlayerConfig(cut, "Cut"), PlayerConfig(ann, "Annie")),
            memories = mapOf(Op.mul to mapOf(
                ann to mapOf("3x4" to fact(2, 200.0), "6x7" to fact(5, 50.0), "2x2" to fact(1, 999.0)),
                gone to mapOf("1x1" to fact(1, 1.0)),
            )),
            skills = mapOf(Op.mul to mapOf(ann to Skill(answers = 12), bo to Skill(answers = 3))),
            results = mapOf(Op.mul to listOf(
                RoundResult(ann, 1000.0000001, 50, 9, 10), RoundResult(bo, 500.0, 20, 4, 5),
                RoundResult(bo, 600.0, 99, 31, 31), RoundResult(gone, 700.0, 5, 1, 5),
            )),
            knownNames = mapOf(ann to "Annie", bo to "Bo"),
            deletedPlayers = setOf(gone),
        )
        val family = fields(FamilySync.familyDoc(cloud, "p@gmail.com", 0, null))
        val m = FamilySync.mergeFromCloud(local, family, mapOf(Op.mul to fields(FamilySync.dataDoc(cloud, Op.mul, 0))))

        // Ann keeps her local name over the cloud's Annie, Bo arrives from the cloud, and both
        // deleted players are left out.
        assertEquals(listOf("Ann", "Bo"), m.players.map { it.name })
        // Bo, brought in from the cloud, is expected to join with playing off.
        assertFalse(m.players[1].playing)
        assertEquals(setOf(cut, gone), m.deletedPlayers)
        val facts = m.memory(Op.mul).getValue(ann)
        assertEquals(200.0, facts.getValue("3x4").history.last().at, 0.0)
        // Together these fit a rule where the higher seen count wins and the later last attempt
        // breaks a tie.
        assertEquals(5, facts.getValue("6x7").seen)
        assertEquals(4, facts.getValue("2x2").seen)
        assertNull(m.memory(Op.mul)[gone])
        assertEquals(mapOf(ann to 12, bo to 3), m.skills(Op.mul).mapValues { it.value.answers })
        // Sorted by date. Ann's two rounds count as one and keep the local date exactly. Gone's
        // round and Bo's 600 round are both expected to be absent.
        assertEquals(listOf(bo to 500.0, ann to 1000.0), m.results(Op.mul).map { it.player to it.date })
        assertEquals(mapOf(ann to "Ann", bo to "Bo"), m.knownNames)

        val broken = JsonObject(mapOf("roster" to Firestore.string("{"), "site" to Firestore.string("kept")))
        // A roster that fails to parse leaves the local players unchanged instead of failing the
        // merge.
        assertEquals(local.players, FamilySync.mergeFromCloud(local, broken, emptyMap()).players)
        // Building a new family document over the broken one keeps its other fields and writes a
        // fresh roster.
        val doc = fields(FamilySync.familyDoc(local, "p@gmail.com", 0, broken))
        assertEquals("kept", Firestore.stringField(doc, "site"))
        assertTrue(Firestore.stringField(doc, "roster")!!.contains("Ann"))
    }

    @Test
    fun playerUploadCountsTheWeekAndMergesBackUnderThePlayer() {
        val monday = RoundResult(ann, ref("2024-06-03T00:00:00Z"), 7, 3, 5)
        val mine = SyncData(
            memories = mapOf(Op.add to mapOf(ann to mapOf("2+3" to fact(1, 5.0)), bo to mapOf("9+9" to fact(1, 1.0)))),
            skills = mapOf(Op.add to mapOf(ann to Skill(answers = 1))),
            results = mapOf(Op.mul to listOf(monday, RoundResult(ann, ref("2024-06-02T23:59:00Z"), 5, 2, 5),
                RoundResult(bo, ref("2024-06-04T00:00:00Z"), 100, 5, 5))),
        )
        val up = PlayerSync.upload(mine, ann, "uid1", Instant.parse("2024-06-05T12:00:00Z").toEpochMilli(), ZoneOffset.UTC)
        assertEquals("2024-06-03", up.weekId)
        // 12 is Ann's mul points from both her rounds (7 + 5), and Bo's 100 is not counted. 7
        // counts only the round at the start of the week, since the other falls a minute before
        // it. div has no rounds, so it gives 0.
        assertEquals(listOf(12, 7, 0), listOf(up.points["mul"], up.week["mul"], up.points["div"]))
        // Only parts that hold data get a key, so there is no mul memory or mul skills entry. The
        // results text names the player by uid, not by the local id.
        assertEquals(setOf("results", "add.memory", "add.skills"), up.progress.keys)
        assertTrue(up.progress.getValue("results").contains("\"player\":\"uid1\""))

        val other = SyncData(
            memories = mapOf(Op.add to mapOf(ann to mapOf("2+3" to fact(1, 1.0)))),
            skills = mapOf(Op.add to mapOf(ann to Skill(answers = 4))),
            results = mapOf(Op.mul to listOf(monday)),
        )
        // An extra entry that is not JSON rides along, to show that it is skipped and leaves sub
        // empty.
        val back = PlayerSync.mergeFromCloud(other, ann, up.progress + ("sub.skills" to "not json"))
        // uid1 maps back to ann, and the round present on both sides counts once, so Ann ends with
        // exactly her two rounds.
        assertEquals(listOf(ann, ann), back.results(Op.mul).map { it.player })
        assertEquals(4, back.skills(Op.add).getValue(ann).answers)
        assertEquals(5.0, back.memory(Op.add).getValue(ann).getValue("2+3").history.last().at, 0.0)
        // Bo's facts were never uploaded, so only Ann has memory. Ann's skill keeps the receiving
        // side's higher count of 4.
        assertEquals(setOf(ann), back.memory(Op.add).keys)
        assertTrue(back.skills(Op.sub).isEmpty())
    }
}
