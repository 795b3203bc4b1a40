/*
 * Runs family and per-player Google sync through MainActivity. The google rule's HTTP server
 * answers requests, and ShadowCredentialManager picks the account for each sign-in. Phone models a
 * second device: a plain GameData with its own GoogleAccounts and GoogleCloudSync over the same
 * server, so merges can be checked from both sides. Server documents are read through Firestore
 * helpers and local state through the activity's Game. Tests cover saving and merging the family,
 * linking and unlinking player accounts, syncing after a round and on return to the foreground,
 * and failed sign-ins.
 */
package com.brateza.timestableroadtrip.sync

import android.os.Looper
import android.speech.tts.TextToSpeech
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.test.core.app.ApplicationProvider
import com.brateza.timestableroadtrip.GameViewModel
import com.brateza.timestableroadtrip.MainActivity
import com.brateza.timestableroadtrip.core.Fact
import com.brateza.timestableroadtrip.core.GoogleLink
import com.brateza.timestableroadtrip.core.Op
import com.brateza.timestableroadtrip.core.PlayerConfig
import com.brateza.timestableroadtrip.core.RoundResult
import com.brateza.timestableroadtrip.core.Skill
import com.brateza.timestableroadtrip.core.nowRef
import com.brateza.timestableroadtrip.game.Game
import com.brateza.timestableroadtrip.game.MicState
import com.brateza.timestableroadtrip.game.Screen
import java.time.Duration
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowTextToSpeech

/** J12 through MainActivity, with the app's own GoogleCloudSync and GoogleAccounts on the stand-ins. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowCredentialManager::class])
class GoogleSyncJobsTest {
    /**
     * Order 0, like freshFactory, so both run before the order-1 Compose rule launches the
     * activity.
     */
    @get:Rule(order = 0) val google = GoogleStandInsRule()
    /** Robolectric makes a new App for each test, but androidx keeps the first in its static ViewModel factory. */
    @get:Rule(order = 0) val freshFactory = object : ExternalResource() {
        // Clears the factory's private static instance by reflection, so the next lookup builds
        // one for this test's App.
        override fun before() = ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .run { isAccessible = true; set(null, null) }
    }
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    private val http get() = google.http
    /**
     * Looked up on each use, so it follows the activity's current ViewModel.
     */
    private val game: Game get() = ViewModelProvider(rule.activity)[GameViewModel::class.java].game
    /**
     * Built over the app context on each use, to check which refresh tokens are still stored.
     */
    private val tokens get() = KeystoreTokenStore(ApplicationProvider.getApplicationContext())
    private val parent = GoogleAccountChoice.Account("parent@gmail.com", "Pat Parent")

    /**
     * Sets the account that the next credential request returns.
     */
    private fun choose(c: GoogleAccountChoice) { ShadowCredentialManager.chooser = c }
    /**
     * Returns addPlayer's id, then waits for idle so the UI shows the new player.
     */
    private fun add(name: String) = game.addPlayer(name, "🦊")!!.also { rule.waitForIdle() }
    private fun tap(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()
    /**
     * A round dated now with 4 right of 5, so it counts toward this week.
     */
    private fun round(id: String, points: Int) = RoundResult(id, nowRef(), points, 4, 5)
    /**
     * Gives an empty string when the field is missing, and fails when the document is.
     */
    private fun cloud(path: String, field: String) = Firestore.stringField(http.fields(path)!!, field).orEmpty()

    /** Another phone of the family: its own data, the same Google servers. */
    private class Phone(override var players: List<PlayerConfig>) : GameData {
        override var familyAccount: GoogleLink? = null
        override var memories: Map<Op, Map<String, Map<String, Fact>>> = emptyMap()
        override var skills: Map<Op, Map<String, Skill>> = emptyMap()
        override var results: Map<Op, List<RoundResult>> = emptyMap()
        override var knownNames: Map<String, String> = emptyMap()
        override var deletedPlayers: Set<String> = emptySet()
        override var overwriteCloudOnce = false
    }

    @Test
    fun familySavedMergedWithAnotherPhoneThenStopped() {
        val bo = PlayerConfig(name = "Bo")
        val cut = PlayerConfig(name = "Cut")
        val gone = add("Gone")
        // The other device already has bo and cut and has deleted the player held in gone, which
        // this device still has. It also holds addition memory and a multiplication round for bo.
        val phone = Phone(listOf(bo, cut)).apply {
            deletedPlayers = setOf(gone)
            memories = mapOf(Op.add to mapOf(bo.id to mapOf("2+3" to Fact(seen = 1, right = 1))))
            results = mapOf(Op.mul to listOf(round(bo.id, 30)))
        }
        val phoneAccounts = GoogleAccounts(InMemoryTokenStore(), AppIdentity("other", null), http, log = {})
        val phoneSync = GoogleCloudSync(phoneAccounts, log = {})
        // The other device saves the family first under the parent account. The test expects
        // saveFamilyWith to return null here.
        runBlocking { assertNull(phoneSync.saveFamilyWith(phone) { phoneAccounts.signInWithGoogleIdToken(ShadowCredentialManager.idToken(parent, "web")) }) }

        val ann = add("Ann")
        // cut is added and then deleted here, so this device's deletion must win over the other
        // device's roster.
        game.settings = game.settings.copy(players = game.settings.players + cut)
        game.deletePlayer(cut.id)
        game.setResults(Op.mul, listOf(round(ann, 40)))
        choose(parent)
        tap("⚙️ Settings")
        tap("☁️ Save our family to Google")
        // Saving here finds the family the other device made and merges with it.
        rule.waitUntil(5_000) { game.settings.familyAccount != null }
        rule.onNodeWithText("Everyone's scores save to parent@gmail.com", substring = true).assertExists()

        val uid = game.settings.familyAccount!!.uid
        assertEquals(phone.familyAccount!!.uid, uid)
        assertTrue(http.paths.containsAll(listOf("families/$uid") + Op.allCases.map { "families/$uid/data/${it.rawValue}" }))
        // In the merged roster, gone (deleted on the other device) and cut (deleted here) are both
        // absent, and bo follows this device's player.
        assertEquals(listOf(ann, bo.id), game.settings.players.map { it.id })
        assertEquals(setOf(ann, bo.id), game.results(Op.mul).map { it.player }.toSet())
        // bo's memory and round came from the other device's save.
        assertNotNull(game.memory(Op.add)[bo.id])
        assertTrue(cloud("families/$uid", "roster").contains("Ann"))

        runBlocking { phoneSync.syncFamily(phone) }
        // The other device gets the same players with its own player first, plus the union of both
        // deletions.
        assertEquals(listOf(bo.id, ann), phone.players.map { it.id })
        assertEquals(setOf(gone, cut.id), phone.deletedPlayers)
        assertEquals(setOf(ann, bo.id), phone.results[Op.mul]!!.map { it.player }.toSet())
        // With the tokens revoked, the sync can't reach the server. The flag is still set
        // afterwards, so a failed sync does not use it up, and the failure does not throw.
        phone.overwriteCloudOnce = true
        http.revokeTokens(uid)
        runBlocking { phoneSync.syncAllGoogle(phone) }
        assertTrue(phone.overwriteCloudOnce)

        // Stopping clears the family link locally and deletes its refresh token.
        tap("Stop saving on this device")
        rule.onNodeWithText("☁️ Save our family to Google").assertExists()
        assertNull(game.settings.familyAccount)
        assertNull(tokens.get(GoogleAccounts.refreshKey(uid)))
    }

    @Test
    fun playersLinkTheirOwnAccountsOncePerAccountAndUnlink() {
        val ann = add("Ann")
        val bo = add("Bo")
        // A 40-point round for the first player, expected later in the linked account's board row.
        game.setResults(Op.mul, listOf(round(ann, 40)))
        val school = GoogleAccountChoice.Account("ann@school.edu", "Ann Smith")
        choose(school)
        rule.onAllNodesWithText("Edit")[0].performClick()
        tap("Link a Google account")
        rule.waitUntil(5_000) { game.settings.players[0].google != null }
        // The linked account's domain names the leaderboard, and the player appears there by short
        // name.
        rule.onNodeWithText("Shows on school.edu's leaderboard as “Ann S.”.").assertExists()
        val annUid = game.settings.players[0].google!!.uid
        val progress = Firestore.progressOf(http.fields("users/$annUid")!!)
        // The user document's results carry the linked uid as player, not the local id.
        assertTrue(progress.getValue("results").contains("\"player\":\"$annUid\",\"date\""))
        val row = http.fields("boards/school.edu/players/$annUid")!!
        // Both the points and this week's points are maps per operation, with 40 under mul.
        assertTrue(row["points"].toString().contains("\"mul\":{\"integerValue\":\"40\"}"))
        assertTrue(row["week"].toString().contains("\"mul\":{\"integerValue\":\"40\"}"))
        rule.onNodeWithText("Cancel").performClick()

        tap("⚙️ Settings")
        // Add tries to link the second player. The chooser still returns the first player's
        // account, so the link is refused with a message.
        tap("Add")
        rule.onNodeWithText("ann@school.edu is already linked to Ann. Each player needs their own Google account. " +
            "Sign in with Bo's account instead.").assertExists()
        assertNull(game.settings.players[1].google)

        choose(GoogleAccountChoice.Account("bo@gmail.com"))
        // A different account links, and gets its own user document.
        tap("Add")
        rule.waitUntil(5_000) { game.settings.players[1].google != null }
        val boUid = game.settings.players[1].google!!.uid
        assertNotNull(http.fields("users/$boUid"))
        // The second link adds no board row: the only boards/ path is still the first player's.
        assertEquals(listOf("boards/school.edu/players/$annUid"), http.paths.filter { it.startsWith("boards/") })

        // Remove on the first linked player unlinks it and deletes only that player's refresh
        // token.
        rule.onAllNodesWithText("Remove")[0].performScrollTo().performClick()
        rule.waitForIdle()
        assertNull(game.settings.players.first { it.id == ann }.google)
        assertNull(tokens.get(GoogleAccounts.refreshKey(annUid)))
        assertNotNull(tokens.get(GoogleAccounts.refreshKey(boUid)))
        // Here bo holds an id, returned by add.
        assertEquals(bo, game.settings.players.single { it.google != null }.id)
    }

    @Test
    fun syncsAfterAFinishedRoundAndOnReturnToTheForeground() {
        val ann = add("Ann")
        choose(parent)
        // Both sign-ins run in order inside one coroutine. The chooser is switched between them
        // because each request takes the current choice.
        rule.activity.lifecycleScope.launch {
            game.saveFamilyToGoogle()
            choose(GoogleAccountChoice.Account("ann@school.edu"))
            game.linkGoogle(ann)
        }
        rule.waitUntil(5_000) { game.settings.players[0].google != null }
        val family = game.settings.familyAccount!!.uid
        val annUid = game.settings.players[0].google!!.uid
        game.updateSettings { it.copy(perPlayer = 5, useVoice = false) }
        // Speech must initialise before the round can go on.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.SUCCESS)

        tap("Start")
        // Compose's clock is moved by hand together with the looper, 500 ms each time, because the
        // round's timers run on both.
        rule.mainClock.autoAdvance = false
        val looper = shadowOf(Looper.getMainLooper())
        for (i in 1..400) {
            if (game.screen == Screen.results) break
            rule.mainClock.advanceTimeBy(500)
            looper.idleFor(Duration.ofMillis(500))
            // Each keypad prompt is skipped, so the round ends after its five questions.
            if (game.mic == MicState.tap) rule.onNodeWithText("Skip").performClick()
        }
        assertEquals(Screen.results, game.screen)
        // Finishing a round syncs both the family's multiplication data and the linked player's
        // document.
        rule.waitUntil(5_000) { cloud("families/$family/data/mul", "results").contains("\"asked\":5") }
        assertTrue(Firestore.progressOf(http.fields("users/$annUid")!!).getValue("results").contains("\"asked\":5"))

        val cy = PlayerConfig(name = "Cy")
        // Writes a family document holding only cy straight to the server.
        http.putFields("families/$family", Firestore.fieldsOf(FamilySync.familyDoc(SyncData(listOf(cy)), "parent@gmail.com", 0, null)))
        // Going to CREATED and back to RESUMED is a return to the foreground, which starts a sync.
        rule.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        rule.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        rule.waitUntil(5_000) { game.settings.players.any { it.id == cy.id } }
        // The merge keeps this device's player in the roster alongside cy.
        assertTrue(cloud("families/$family", "roster").contains("Ann"))
    }

    @Test
    fun failedSignInShowsTheReasonAndCancelShowsNothing() {
        val reason = "No Google account was chosen. Add one in the phone's Settings, then try again."
        tap("⚙️ Settings")
        // NoAccount makes sign-in fail, and the reason text is shown.
        choose(GoogleAccountChoice.NoAccount)
        tap("☁️ Save our family to Google")
        rule.onNodeWithText(reason).assertExists()
        choose(GoogleAccountChoice.Cancel)
        tap("☁️ Save our family to Google")
        // Cancel shows nothing, and the earlier reason is gone.
        rule.onNodeWithText(reason).assertDoesNotExist()
        assertNull(game.settings.familyAccount)
        // Neither attempt sent any request to the server.
        assertTrue(http.requests.isEmpty())
    }
}
