/*
 * Runs a family quiz game on Android: it loads and saves settings and per-operation learning data
 * through Store, exposes Compose state for the UI, and drives a coroutine loop that asks each
 * playing player questions in turn. Control goes start() → run() → askOne() for each turn, with
 * getAnswer() collecting voice or keypad input and record() updating skills and fact memory, then
 * finish() for results, milestones and a detached sync. UI callbacks reach the running loop
 * through shared fields: tapCont, pending, paused with unpauseCont, and quitting. The sync layer
 * reads and replaces progress through the SyncHost overrides, and each write bumps version so
 * Compose readers recompute. Kotlin runs the two init blocks in textual order, so data is loaded
 * before the second block cleans up players and warms the voice.
 */
package com.brateza.timestableroadtrip.game

import android.content.Context
import android.content.pm.PackageManager
import android.os.SystemClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import com.brateza.timestableroadtrip.core.Attempt
import com.brateza.timestableroadtrip.core.Fact
import com.brateza.timestableroadtrip.core.FactGroup
import com.brateza.timestableroadtrip.core.GameSettings
import com.brateza.timestableroadtrip.core.Item
import com.brateza.timestableroadtrip.core.Learning
import com.brateza.timestableroadtrip.core.NumberParser
import com.brateza.timestableroadtrip.core.Op
import com.brateza.timestableroadtrip.core.PlayerConfig
import com.brateza.timestableroadtrip.core.Question
import com.brateza.timestableroadtrip.core.RoundResult
import com.brateza.timestableroadtrip.core.Scoring
import com.brateza.timestableroadtrip.core.Skill
import com.brateza.timestableroadtrip.core.Store
import com.brateza.timestableroadtrip.core.Tips
import com.brateza.timestableroadtrip.core.nowRef
import com.brateza.timestableroadtrip.diag.Diag
import com.brateza.timestableroadtrip.listen.AudioSetup
import com.brateza.timestableroadtrip.listen.HeardResult
import com.brateza.timestableroadtrip.listen.Listener
import com.brateza.timestableroadtrip.listen.Sfx
import com.brateza.timestableroadtrip.sync.CloudSyncing
import com.brateza.timestableroadtrip.sync.SyncHost
import com.brateza.timestableroadtrip.voice.Speaker
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.SetSerializer
import kotlinx.serialization.builtins.serializer

/** Game state and flow: settings, per-operation learning data, UI state and the
 *  question loop. Implements SyncHost so the sync layer can read and write
 *  progress through this object. */
class Game(private val context: Context, val sync: CloudSyncing, private val scope: CoroutineScope) : SyncHost {

    /**
     * The coroutine running run(). start() cancels any previous one before launching a new one,
     * and quit, backToSetup and shutdown cancel it too.
     */
    private var loop: Job? = null
    /**
     * Set by quit() and cleared by start(). run() and askOne() check it after every suspension
     * point, so a quit stops the turn even where a suspended call returns normally instead of
     * throwing on cancellation.
     */
    private var quitting = false

    /**
     * Supplied from outside this class. authorize() calls it only when RECORD_AUDIO is not yet
     * granted, and a null hook counts as refused.
     */
    var requestMic: (suspend () -> Boolean)? = null

    // --- Tap answers ---
    private var tapCont: CompletableDeferred<HeardResult>? = null
    /**
     * Launched by getAnswer in tap mode to finish the wait with a TIMEOUT when the window runs
     * out. It is cancelled as soon as any answer resolves the wait.
     */
    private var tapTimeout: Job? = null
    /**
     * Single point that completes a tap wait, used by the keypad, interrupt() and the timeout job.
     * tapCont is cleared before completing, so a second caller racing the first (for example a
     * timeout firing just after ✓) finds null and does nothing.
     */
    internal fun resolveTap(r: HeardResult) {
        tapTimeout?.cancel(); tapTimeout = null
        val cont = tapCont; tapCont = null
        cont?.complete(r)
    }

    // --- Interruption while the microphone is open ---
    private var pending: HeardResult? = null

    // =========================================================================
    // Persisted state (settings-driven + per-operation learning)
    // =========================================================================

    // Compose doesn't observe plain vars, so settings live in a state slot whose
    // updates always pair with a store save.
    private val _settings = mutableStateOf(Store.load("settings", GameSettings(), GameSettings.serializer()))
    override var settings: GameSettings
        get() = _settings.value
        set(v) {
            // Writing the state slot makes Compose recompose readers, and the save below keeps the
            // store in step on every assignment, including those made by updateSettings.
            _settings.value = v
            Store.save("settings", v, GameSettings.serializer())
            // Every named player's name and avatar is stashed under "knownNames", so recovered
            // progress can be given its name back.
            var known = Store.load("knownNames", emptyMap<String, String>(), MapSerializer(String.serializer(), String.serializer())).toMutableMap()
            // The skip test looks at spokenName, while the value stashed below is name.
            for (p in v.players) {
                // Names starting with "Player" are placeholders and aren't stashed.
                if (p.spokenName.startsWith("Player")) continue
                // Keys are the player id for the name and id + ".avatar" for the avatar, the two
                // lookups recoverOrphanedProgress makes.
                known[p.id] = p.name
                known[p.id + ".avatar"] = p.avatar
            }
            Store.save("knownNames", known, MapSerializer(String.serializer(), String.serializer()))
        }

    /**
     * Read-modify-write over the whole settings value. Each call therefore triggers a full
     * settings save and a knownNames rewrite.
     */
    fun updateSettings(f: (GameSettings) -> GameSettings) { settings = f(settings) }

    // Apply a change to just one player.
    private fun updatePlayerConfig(id: String, f: (PlayerConfig) -> PlayerConfig) = updateSettings { s ->
        s.copy(players = s.players.map { p -> if (p.id == id) f(p) else p })
    }

    // Per-operation learning data; each lives under its own storage keys.
    private val memories = HashMap<Op, Map<String, Map<String, Fact>>>()
    /**
     * Cached skill per player id. skill() fills missing entries lazily, so an absent key does not
     * mean the player has no data.
     */
    private val skillSets = HashMap<Op, MutableMap<String, Skill>>()
    /**
     * Round results per operation, appended by finish() and capped there at the latest 2000.
     */
    private val resultSets = HashMap<Op, List<RoundResult>>()

    // Bumped whenever the learning data changes to let Compose
    // recompose — see `changed()`.
    var version by mutableIntStateOf(0)
        /**
         * Only this class bumps it, through changed().
         */
        private set
    /**
     * Called after every in-memory change to memories, skillSets or resultSets. It does not save
     * anything by itself.
     */
    private fun changed() { version++ }

    /**
     * The operation every helper without an op parameter works on (saveSkills, saveMemory,
     * setFact, record, nextQuestion). It is reset from settings.mode in init, warmUpVoice and run.
     */
    var op: Op = Op.mul

    // Load every operation's stored data.
    init {
        // Each operation's data sits under its own key from storeKey, loaded with an empty default
        // when nothing is stored.
        for (o in Op.allCases) {
            memories[o] = Store.load(o.storeKey("memory"), emptyMap<String, Map<String, Fact>>(), MapSerializer(String.serializer(), MapSerializer(String.serializer(), Fact.serializer())))
            skillSets[o] = Store.load(o.storeKey("skills"), emptyMap<String, Skill>(), MapSerializer(String.serializer(), Skill.serializer())).toMutableMap()
            resultSets[o] = Store.load(o.storeKey("results"), emptyList<RoundResult>(), ListSerializer(RoundResult.serializer()))
        }
        // The settings getter works here because _settings is declared above this init block.
        op = settings.mode
        // One-time: rebuild past multiplication rounds from the stored memory.
        if (!Store.bool("resultsBackfilled")) {
            // Rounds rebuilt from multiplication memory are placed ahead of any stored rounds,
            // keeping older entries first.
            resultSets[Op.mul] = Rounds.rebuildPastRounds(memories[Op.mul] ?: emptyMap()) + (resultSets[Op.mul] ?: emptyList())
            // Written under the literal key "results", and the flag below stops this from running
            // again on the same store.
            Store.save("results", resultSets[Op.mul] ?: emptyList(), ListSerializer(RoundResult.serializer()))
            Store.setBool("resultsBackfilled", true)
        }
        // Saved directly rather than through the settings setter, which would also rewrite
        // knownNames.
        Store.save("settings", settings, GameSettings.serializer())
    }

    /**
     * Reading version inside a Compose read subscribes the caller, so setMemory or setResults from
     * sync triggers recomposition. skills() does not read it.
     */
    override fun memory(op: Op): Map<String, Map<String, Fact>> { version; return memories[op] ?: emptyMap() }
    /**
     * These setters replace the in-memory value and bump version but do not save. saveProgress
     * persists all three for one operation.
     */
    override fun setMemory(op: Op, value: Map<String, Map<String, Fact>>) { memories[op] = value; changed() }
    override fun skills(op: Op): Map<String, Skill> = skillSets[op] ?: emptyMap()
    override fun setSkills(op: Op, value: Map<String, Skill>) { skillSets[op] = value.toMutableMap(); changed() }
    override fun results(op: Op): List<RoundResult> { version; return resultSets[op] ?: emptyList() }
    override fun setResults(op: Op, value: List<RoundResult>) { resultSets[op] = value; changed() }

    /** Save everything for the given operation to the store. */
    override fun saveProgress(op: Op) {
        // Saves the current in-memory values for the requested operation, with empty defaults
        // where nothing is loaded.
        Store.save(op.storeKey("memory"), memories[op] ?: emptyMap(), MapSerializer(String.serializer(), MapSerializer(String.serializer(), Fact.serializer())))
        Store.save(op.storeKey("skills"), skillSets[op] ?: emptyMap(), MapSerializer(String.serializer(), Skill.serializer()))
        Store.save(op.storeKey("results"), resultSets[op] ?: emptyList(), ListSerializer(RoundResult.serializer()))
    }
    /**
     * Both helpers save only the current op, so they must run after op is set for the game in
     * progress.
     */
    private fun saveSkills() = Store.save(op.storeKey("skills"), skillSets[op] ?: emptyMap(), MapSerializer(String.serializer(), Skill.serializer()))
    private fun saveMemory() = Store.save(op.storeKey("memory"), memories[op] ?: emptyMap(), MapSerializer(String.serializer(), MapSerializer(String.serializer(), Fact.serializer())))

    /**
     * Rebuilds the immutable nested maps: a null fact removes the key, and anything else adds or
     * replaces it. For example, pid "p1" with facts {a, b} and setFact("p1", "a", null) leaves
     * {b}. The change is in memory only, so callers follow it with saveMemory.
     */
    private fun setFact(pid: String, key: String, f: Fact?) {
        var rows = memories[op]?.get(pid) ?: emptyMap()
        if (f == null) rows = rows - key else rows = rows + (key to f)
        val all = memories[op] ?: emptyMap()
        memories[op] = all + (pid to rows)
        changed()
    }

    // =========================================================================
    // UI state
    // =========================================================================

    var screen by mutableStateOf(Screen.setup)
    /**
     * One PlayerState per playing player, rebuilt by run(). Entries are replaced with copies,
     * never mutated, so each assignment notifies Compose.
     */
    val players = mutableStateListOf<PlayerState>()
    /**
     * Keeps climbing for the whole game. currentIndex wraps it modulo the player count.
     */
    var turnIndex by mutableIntStateOf(0)
    var problem by mutableStateOf("")
    var whoText by mutableStateOf("")
    var heard by mutableStateOf("")
    var badge by mutableStateOf("")
    var entry by mutableStateOf("")
    var feedback by mutableStateOf(Feedback.none)
    // Backing storage; use the `mic` accessor instead (listed further down).
    private val _mic = mutableStateOf(MicState.idle)
    /**
     * Shifted by getAnswer so that a shortened window still ends listenSeconds after this start.
     * It is null whenever no answer window is open.
     */
    var listenStart: Long? by mutableStateOf(null)  // SystemClock.uptimeMillis()
    /**
     * The full answer window for the current question. Scoring.speedPoints also reads it.
     */
    var listenSeconds by mutableDoubleStateOf(8.0)
    var paused by mutableStateOf(false)
    /**
     * True only during the short window after a miss in which a repeat request gives a do-over.
     */
    var canRedo by mutableStateOf(false)
    /**
     * Starts from settings.useVoice on each game but can drop to tap mode mid-game when permission
     * is refused or recognition is unavailable.
     */
    var usingVoice by mutableStateOf(true)
    var notice: String? by mutableStateOf(null)
    var resultsTitle by mutableStateOf("")
    var micReport: String? by mutableStateOf(null)
    var showConfetti by mutableStateOf(false)
    var tip by mutableStateOf("")
    var keepScreenOn by mutableStateOf(false)

    val speaker = Speaker(context)
    val listener = Listener(context)
    val sfx = Sfx(context)
    /**
     * Seconds at or under which a correct answer counts as fast. It drives fast praise, the
     * fastest record and the fact box step.
     */
    private val fastLimit = Learning.fastSecs
    /**
     * Completed by pauseTapped on resume and by quit, releasing waitUnpaused.
     */
    private var unpauseCont: CompletableDeferred<Unit>? = null
    /**
     * Keys asked in this game, newest first. run() clears it, and nextQuestion passes it to
     * Learning.pick so players do not repeat each other's questions.
     */
    private val gameRecent = mutableListOf<String>()

    /** The microphone's current state (used by the UI). Setting it also refreshes the
     *  diagnostics status line. */
    var mic: MicState
        get() = _mic.value
        set(v) { _mic.value = v; Diag.setStatus("$screen · $v · $problem") }

    // =========================================================================
    // Derived / helpers
    // =========================================================================

    /** Re-add players whose stored progress has no matching player, using any stashed name and avatar. */
    private fun recoverOrphanedProgress() {
        // Any player id that has non-empty memory in some operation but no entry in settings is a
        // candidate.
        val ids = settings.players.map { it.id }.toSet()
        val known = Store.load("knownNames", emptyMap<String, String>(), MapSerializer(String.serializer(), String.serializer()))
        val withProgress = Op.allCases.flatMap { o -> (memories[o] ?: emptyMap()).filter { it.value.isNotEmpty() }.keys }.toSet()
        // Only ids in UUID form are re-added, so other keys in memory are left alone.
        val uuid = Regex("^[0-9A-Fa-f]{8}-[0-9A-Fa-f]{4}-[0-9A-Fa-f]{4}-[0-9A-Fa-f]{4}-[0-9A-Fa-f]{12}$")
        // Sorted so recovered players are appended in a stable order.
        for (id in withProgress.sorted()) {
            if (!ids.contains(id) && uuid.matches(id)) {
                // Each recovered player gets the stashed name or "", the stashed avatar or an
                // eagle, numbers 2 to 12, is not playing, and needs a name when none was stashed.
                updateSettings { s ->
                    s.copy(players = s.players + PlayerConfig(id, known[id] ?: "", known["$id.avatar"] ?: "🦅", (2..12).toSet(),
                        playing = false, needsName = known[id] == null))
                }
            }
        }
    }

    /**
     * Returns the cached skill if present. Otherwise it rebuilds one from the player's memory rows
     * for that operation and caches it.
     */
    fun skill(id: String, o: Op = op): Skill {
        val memo = skillSets[o]?.get(id)
        if (memo != null) return memo
        val rows = memories[o]?.get(id) ?: emptyMap()
        val s = Learning.rebuild(rows, o)
        val multiply = skillSets[Op.mul]?.get(id)
        // A player new to addition, subtraction or division, with at least 10 multiplication
        // answers, starts from their multiplication skill instead of a cold start. For division, a
        // multiplication theta of 1.2 gives 0.9, and the number set is copied too.
        if (o != Op.mul && rows.isEmpty() && multiply != null && multiply.answers >= 10) {
            s.theta = if (o == Op.div) multiply.theta - 0.3 else multiply.theta
            if (o == Op.div) s.numbers = multiply.numbers
            s.clock = multiply.clock
        }
        // The result is cached even when rows are empty, so seeding happens only on first use
        // unless the cache entry is removed.
        skillSets.getOrPut(o) { mutableMapOf() }[id] = s
        return s
    }

    /**
     * The game roster: players switched on who are not awaiting a name.
     */
    val settingsPlaying: List<PlayerConfig> get() = settings.players.filter { it.playing && !it.needsName }
    /**
     * Everyone with a name, whether playing or not. Used for the leaderboard.
     */
    val family: List<PlayerConfig> get() = settings.players.filter { !it.needsName }

    /**
     * Switching off always works, while switching on is refused silently once MAX_PLAYERS are
     * already playing.
     */
    fun togglePlaying(id: String) {
        val p = settings.players.firstOrNull { it.id == id } ?: return
        if (p.playing) updatePlayerConfig(id) { it.copy(playing = false) }
        else if (settingsPlaying.size < MAX_PLAYERS) updatePlayerConfig(id) { it.copy(playing = true) }
    }

    /** Delete a player for good. Their id is also added to the persisted "deletedPlayers" list. */
    fun deletePlayer(id: String) {
        // Records the id in the deletedPlayers set before removing it.
        val d = Store.load("deletedPlayers", setOf<String>(), SetSerializer(String.serializer()))
        Store.save("deletedPlayers", d + id, SetSerializer(String.serializer()))
        updateSettings { s -> s.copy(players = s.players.filter { it.id != id }) }
        // Removes the player's memory, skills and results from every operation and saves each one.
        for (o in Op.allCases) { memories[o] = (memories[o] ?: emptyMap()) - id; skillSets[o]?.remove(id); resultSets[o] = (resultSets[o] ?: emptyList()).filter { it.player != id }; saveProgress(o) }
        changed()
    }

    /**
     * Returns 0 with no players so callers never divide by zero.
     */
    val currentIndex: Int get() = if (players.isEmpty()) 0 else turnIndex % players.size
    /**
     * Share of all questions asked so far. With 2 players, perPlayer 10 and 3 + 4 asked, it gives
     * 7 / 20 = 0.35.
     */
    val progress: Float get() { val t = players.size * settings.perPlayer; return if (t == 0) 0f else players.sumOf { it.asked }.toFloat() / t }
    /**
     * Highest points first.
     */
    val ranked: List<PlayerState> get() = players.sortedByDescending { it.points }

    /** Prepare the common lines and each player's likely questions ahead of time. */
    fun warmUpVoice() {
        // Voice settings and the operation are applied first, because the prepared lines depend on
        // both.
        applyVoice()
        op = settings.mode
        val who = settingsPlaying.map { it.spokenName }
        // Players are addressed by name only when more than one is playing, matching questionLine.
        val named = who.size > 1
        for (s in Scoring.praise + Scoring.fastPraise + listOf("Let's go!", "Round over!")) speaker.prepare(s, warmed = true)
        for (s in listOf("Not quite.", "Skipped.")) speaker.prepare(s, knownByApp = true, warmed = true)
        for (w in who) speaker.prepare(Scoring.streakLine(3, w), warmed = true)
        speaker.prepare(Scoring.streakLine(5, ""), warmed = true)
        // Warm each player's likely questions, round by round.
        val buckets = settingsPlaying.map { p -> Learning.likelyQuestions(op, skill(p.id), memories[op]?.get(p.id) ?: emptyMap()) }
        val rounds = buckets.maxOfOrNull { it.size } ?: 0
        // Walks the lists round by round, so every player's first question is prepared before
        // anyone's second. With lists of 3 and 1 questions, the order is P1[0], P2[0], P1[1],
        // P1[2].
        for (i in 0 until rounds) for ((bi, b) in buckets.withIndex()) {
            if (i >= b.size) continue; val q = b[i]
            val line = if (named) "${who[bi]}, what's ${q.spoken}" else "What's ${q.spoken}"
            speaker.prepare("$line?", warmed = true)
            speaker.prepare(q.factLine, knownByApp = true, warmed = true)
        }
    }

    /**
     * Summarises one player's progress in one operation as a single line.
     */
    fun summary(p: PlayerConfig, o: Op): String {
        val rows = memory(o)[p.id] ?: emptyMap()
        if (rows.isEmpty()) return "Not played yet: the coach will figure out where to start."
        val s = skill(p.id, o)
        val sc = FactGroup.all(o).map { it.label to Learning.strength(o, s, rows, it) }
        // A group counts as strong at 0.85 or above and as working on at 0.55 up to 0.85. Groups
        // below 0.55 are left out.
        val strong = sc.filter { it.second >= 0.85 }.map { it.first }
        val shaky = sc.filter { it.second >= 0.55 && it.second < 0.85 }.map { it.first }
        val parts = mutableListOf<String>()
        if (strong.isNotEmpty()) parts.add("💪 Strong: " + strong.joinToString(" "))
        if (shaky.isNotEmpty()) parts.add("🛠 Working on: " + shaky.joinToString(" "))
        parts.add("⏱ ${s.clock.toInt()}s clock")
        return parts.joinToString("  ·  ")
    }

    /** The leaderboard rows from Rounds.leaderboard with this game's stored data wired in.
     *  Pass no operation for "All" (pools across every operation). */
    fun leaderboard(o: Op?, thisWeek: Boolean): List<BoardRow> {
        // Compose readers of the board subscribe to version through this read.
        version // read so the board is recomputed when progress changes
        val ops = if (o == null) Op.allCases else listOf(o)
        return Rounds.leaderboard(
            family = family,
            ops = ops,
            resultsFor = { o -> resultSets[o] ?: emptyList() },
            memoryFor = { o -> memories[o] ?: emptyMap() },
            thisWeek = thisWeek,
        )
    }

    /**
     * Returns the new player's id, or null once MAX_FAMILY players exist. The new player starts
     * playing only if a playing slot is free.
     */
    fun addPlayer(name: String, avatar: String): String? {
        if (settings.players.size >= MAX_FAMILY) return null
        val p = PlayerConfig(name = name.trim(), avatar = avatar, playing = settingsPlaying.size < MAX_PLAYERS)
        updateSettings { it.copy(players = it.players + p) }
        return p.id
    }

    /**
     * Updates the name and avatar without trimming, unlike addPlayer and nameRecovered.
     */
    fun editPlayer(id: String, name: String, avatar: String) = updatePlayerConfig(id) { it.copy(name = name, avatar = avatar) }

    /** Total number of answers this player has given across all operations. */
    fun answerCount(id: String): Int = Op.allCases.sumOf { o -> (memory(o)[id] ?: emptyMap()).values.sumOf { it.seen } }

    /** Assign a name to a player that was recovered from stored data. */
    fun nameRecovered(id: String, name: String) {
        // Clearing needsName brings the player back into family and settingsPlaying.
        updatePlayerConfig(id) { it.copy(name = name.trim(), needsName = false) }
        // Joins the current game roster only when a playing slot is free.
        if (settingsPlaying.size < MAX_PLAYERS) updatePlayerConfig(id) { it.copy(playing = true) }
    }

    // =========================================================================
    // Audio / permissions
    // =========================================================================

    /** Load the chosen voice's setting into the speech synthesizer. */
    fun applyVoice() { speaker.speed = settings.voiceSpeed; speaker.voiceIdentifier = settings.voiceID }

    /**
     * Speaks a sample question on a new coroutine so the caller does not wait, addressing the
     * first playing player or "friend" when none are playing.
     */
    fun previewVoice() { applyVoice(); val name = settingsPlaying.firstOrNull()?.spokenName ?: "friend"; scope.launch { speaker.say("Hi $name! What is 7 times 8?") } }

    private suspend fun authorize(): Boolean {
        // Returns at once when permission is already granted. Otherwise the result depends on the
        // requestMic hook.
        if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) return true
        return requestMic?.invoke() ?: false
    }

    /**
     * Runs a one-off microphone check, showing progress and the outcome in micReport.
     */
    suspend fun testMic() {
        micReport = "Checking…"
        if (!authorize()) { micReport = "❌ The microphone is turned off. Open Settings → Apps → Times Tables → Permissions and allow it."; return }
        applyVoice()
        speaker.say("Say a number, like fifty six.")
        micReport = "Listening… say a number"
        listener.onHeard = { h -> if (h.isNotEmpty()) micReport = "Hearing “$h”…" }
        // Listens for 7 seconds, with no expected answer, and shows partial hearings live through
        // onHeard.
        val r = listener.listen(7.0, null, false, 144)
        // The audio session is released only when no game is running, so a game in progress keeps
        // its audio.
        if (screen != Screen.playing) AudioSetup.deactivate()
        // Number, unavailable and other-nothing each get their own message, and any other result
        // asks to try again.
        val result = when {
            r is HeardResult.Number -> "✅ Heard ${r.value} (“${r.heard}”)."
            r is HeardResult.Nothing && r.reason == HeardResult.Reason.UNAVAILABLE -> "❌ Voice recognition isn't available right now. Check that the phone has a speech recognition service (like Google's) turned on."
            r is HeardResult.Nothing -> "Hmm, I didn't catch a number" + (if (r.heard.isEmpty()) "" else " (heard “${r.heard}”)") + ". Try again a bit louder."
            else -> "Try again."
        }
        micReport = result
        if (r is HeardResult.Number) speaker.say("I heard ${r.value}. Ready to play!")
    }

    // =========================================================================
    // The game
    // =========================================================================

    /** Start the game on its own coroutine; quit() cancels it. */
    fun start() { loop?.cancel(); listener.interrupt(HeardResult.Nothing(HeardResult.Reason.QUIT, "")); speaker.stop(); quitting = false; loop = scope.launch { run() } }

    /**
     * Checks cancellation of the calling coroutine, which is the loop job inside run().
     */
    private suspend fun active() = currentCoroutineContext().isActive

    /**
     * The whole game on the loop coroutine: setup, intro, turns, then finish.
     */
    private suspend fun run() {
        // Activate the audio session.
        AudioSetup.activate()
        keepScreenOn = true
        applyVoice()
        notice = null
        usingVoice = settings.useVoice
        if (usingVoice) {
            // When permission is refused the game still runs in tap mode, and a notice explains
            // why.
            if (!authorize()) { usingVoice = false; notice = "Voice answers need Microphone and Speech Recognition. Turn them on in Settings → Times Tables. Using the keypad for now." }
        }
        // With nobody playing, audio is released and the screen is not changed.
        if (settingsPlaying.isEmpty()) { wrapUp(); return }
        speaker.idlePaused = true
        op = settings.mode
        players.clear(); players.addAll(settingsPlaying.map { PlayerState(config = it) })
        gameRecent.clear()
        Diag.log("── game started: " + settingsPlaying.joinToString(", ") { it.spokenName } + " · ${settings.perPlayer} each · ${if (usingVoice) "voice" else "tap"} · ${op.noun}")
        // Snapshots each player's mastered groups, so roundMilestones can tell which groups were
        // mastered during this round.
        for (i in players.indices) players[i] = players[i].copy(masteredAtStart = Learning.masteredGroups(op, memories[op]?.get(players[i].id) ?: emptyMap()))
        turnIndex = 0; paused = false; showConfetti = false; problem = ""; whoText = ""
        screen = Screen.playing

        // The first question is chosen and its line prepared before the intro, so it can be ready
        // while the greeting plays.
        prepareQuestion(0)
        val names = players.map { it.config.spokenName }
        // With spoken names A, B and C this gives "A, B and C". A single player is just their
        // name.
        val who = if (names.size > 1) names.dropLast(1).joinToString(", ") + " and " + names.last() else names[0]
        mic = MicState.speaking
        val sub = if (op != Op.mul) op.noun + " " else ""
        speaker.say("Let's go! $who, you ${if (names.size > 1) "each get" else "get"} ${settings.perPlayer} $sub" + "questions.")
        // Take turns until every player finishes, or the game is cancelled (quit() sets quitting and cancels us).
        while (!quitting && active()) {
            // Ends the loop once every player has reached perPlayer.
            if (players.none { it.asked < settings.perPlayer }) break
            val i = currentIndex
            // Players who have finished are passed over without asking.
            if (players[i].asked >= settings.perPlayer) { turnIndex += 1; continue }
            // Blocks here between turns while paused, then rechecks quitting because quit also
            // releases the wait.
            if (paused) waitUnpaused()
            if (quitting) return
            askOne(i)
            if (quitting) return
            if (!active()) return
            // Advances to the next player only after a turn has fully finished, including any
            // do-over.
            turnIndex += 1
            if (quitting) break
        }
        // A quit or cancel skips finish here, because quit() runs its own early finish.
        if (quitting || !active()) return
        // Reached only when every player has answered perPlayer questions.
        finish(early = false)
    }

    /**
     * Picks a question for player i. It either brings back a due miss or asks Learning.pick, while
     * avoiding recent and upcoming keys.
     */
    private fun nextQuestion(i: Int): Question {
        var p = players[i]
        // Bring back questions missed earlier in the round once they are due.
        val mi = p.retry.indexOfFirst { it.due <= p.asked }
        // The retry is removed from the list as it is reused. Because askOne adds each key to
        // retried, a question returns at most once.
        if (mi >= 0) { val q = p.retry[mi].q; players[i] = p.copy(retry = p.retry.filterIndexed { k, _ -> k != mi }); return q }
        val rows = memories[op]?.get(p.id) ?: emptyMap(); val s = skill(p.id)
        // The in-game recent keys (at most 4) come first, then the stored recent keys, capped at
        // 15 in total.
        val avoid = (p.recent + Learning.recentKeys(rows)).take(15)
        // Also avoid the questions other players are about to be given.
        val others = players.mapNotNull { it.upcoming?.key }
        // Another player's upcoming key is avoided so two players are not prepared the same fact.
        val q = Learning.pick(op, s, rows, avoid, gameRecent + others)
        // For commutative operations, prefer an orientation whose line is already prepared.
        if (op.commutative) {
            // The swapped question keeps the same key, so memory and retries treat both orders as
            // one fact.
            val swapped = Question(op, q.b, q.a, q.key)
            // Swaps only when the original line is not ready but the swapped one is, which avoids
            // a synthesis delay.
            if (!speaker.isReady(questionLine(i, q)) && speaker.isReady(questionLine(i, swapped))) return swapped
        }
        return q
    }

    /** The line spoken to ask player [i] a question. */
    private fun questionLine(i: Int, q: Question): String =
        if (players.size > 1) "${players[i].config.spokenName}, what's ${q.spoken}?" else "What's ${q.spoken}?"

    /** Choose and prepare the next question for player [i] while the current one is still on screen. */
    private fun prepareQuestion(i: Int) {
        // Does nothing for an out-of-range index, a player who already has a prepared question, or
        // a player who has finished.
        if (i < 0 || i >= players.size || players[i].upcoming != null || players[i].asked >= settings.perPlayer) return
        val q = nextQuestion(i)
        // Stored on the player so askOne uses this exact question, whose line is already being
        // prepared.
        players[i] = players[i].copy(upcoming = q)
        speaker.prepare(questionLine(i, q))
    }

    /** Ask a single question: listen, handle commands and retries, then score the answer
     *  and update the UI and stores. */
    private suspend fun askOne(i: Int) {
        // A leftover interrupt from the previous turn must not answer this question.
        pending = null
        // Falls back to picking now when nothing was prepared, for example after a do-over or a
        // pause.
        val q = players[i].upcoming ?: nextQuestion(i) // Normally prepared during the previous turn.
        players[i] = players[i].copy(
            upcoming = null,
            recent = (listOf(q.key) + players[i].recent).take(4),
        )
        // Keys pile up here until the next game clears the list.
        gameRecent.add(0, q.key)
        val ans = q.answer; val name = players[i].config.spokenName
        problem = q.text
        Diag.log("asking $name: ${q.text}")
        whoText = "${players[i].config.avatar} $name's turn"
        heard = ""; badge = ""; entry = ""; tip = ""; feedback = Feedback.none

        val item = Item.find(op, q.key)
        // Uses 0.5 when the key has no matching item.
        val pc: Double = if (item != null) Learning.pCorrect(skill(players[i].id), memories[op]?.get(players[i].id)?.get(q.key), item) else 0.5
        val tipLine = Tips.tip(q)
        mic = MicState.speaking
        speaker.prepare(q.factLine, knownByApp = true)
        speaker.prepare("I didn't hear that. ${q.spoken}?")
        // A tip is prepared only when the tip exists and the chance of a correct answer is below
        // 0.9, though it is shown after any miss.
        if (tipLine != null && pc < 0.9) speaker.prepare(tipLine, knownByApp = true)
        // Prepares the next player's question while this one is asked. With one player the index
        // is i again, and since upcoming was just cleared it prepares this player's next question.
        prepareQuestion((i + 1) % players.size)
        // Only before the first answer of the game are the praise and miss lines prepared here.
        if (players.sumOf { it.asked } == 0) for (s in Scoring.praise + Scoring.fastPraise) speaker.prepare(s)
        if (players.sumOf { it.asked } == 0) for (s in listOf("Not quite.", "Skipped.")) speaker.prepare(s, knownByApp = true)
        speaker.say(questionLine(i, q))

        // The player's clock scaled for this question. The used value adds up the seconds spent
        // across every listen for this question.
        val clock = skill(players[i].id).clock * q.clockScale; var used = 0.0
        // noNumber counts "didn't hear" reprompts; fresh gives the next listen a full window; redone allows one do-over.
        var noNumber = 0; var fresh = false; var redone = false
        // Each pass collects one input. Commands, pauses and reprompts loop back, and a scored
        // answer returns.
        while (true) {
            if (quitting) return
            // After resuming, the question is read again before listening.
            if (paused) {
                waitUnpaused(); if (quitting) return
                mic = MicState.speaking; speaker.say("${q.spoken}?")
            }
            val t0 = SystemClock.elapsedRealtime()
            // An input left in pending by a tap during speech or feedback is used before any new
            // listen.
            val res: HeardResult = if (pending != null) { val p = pending!!; pending = null; p }
                                   else getAnswer(ans, clock, used, fresh)
            // Time spent in this listen is added even when it ends in a command, so the listen
            // window shrinks across repeats.
            used += (SystemClock.elapsedRealtime() - t0) / 1000.0; fresh = false
            if (quitting) return
            val cmd = (res as? HeardResult.Command)?.cmd
            // Repeating the question does not reset used, so the next window is shortened by
            // getAnswer.
            if (cmd == NumberParser.Command.repeatQuestion) { mic = MicState.speaking; speaker.say("${q.spoken}?"); continue }
            if (cmd == NumberParser.Command.pause) { pauseTapped(); continue }
            // A pause or quit that ends a listen is not scored. The loop top then waits or
            // returns.
            if (res is HeardResult.Nothing && (res.reason == HeardResult.Reason.PAUSED || res.reason == HeardResult.Reason.QUIT)) continue
            // Switches to tapping for the rest of the game and asks the same question again.
            if (res is HeardResult.Nothing && res.reason == HeardResult.Reason.UNAVAILABLE) { usingVoice = false; notice = "Couldn't use the microphone, so we switched to tapping."; speaker.say("I can't hear right now, so let's tap the answers."); continue }
            // The first timeout reprompts with a full window. On the second, noNumber reaches 2,
            // the check fails, and the timeout is scored as a miss with no number.
            if (res is HeardResult.Nothing && res.reason == HeardResult.Reason.TIMEOUT && ++noNumber < 2) { mic = MicState.speaking; speaker.say("I didn't hear that. ${q.spoken}?"); fresh = true; continue }

            // A spoken skip command is treated the same as a tapped skip.
            val answer = if (cmd == NumberParser.Command.skip) HeardResult.Skip else res
            val spoken = (answer as? HeardResult.Number)?.value
            val correct = spoken == ans
            // Fast needs a correct answer, and the total time across all listens for this question
            // must be within fastLimit.
            val fast = correct && used <= fastLimit

            // Snapshot the turn's state before scoring changes it, so a do-over can restore it.
            val pid = players[i].id
            // These snapshots make the do-over path an exact undo of record() and the stat changes
            // below.
            val statsBefore = players[i]
            val skillBefore = skillSets[op]?.get(pid)
            val factBefore = memories[op]?.get(pid)?.get(q.key)
            // Asked is counted before record(), so the retry due turn below is based on the new
            // count.
            players[i] = players[i].copy(asked = players[i].asked + 1)
            // Updates and saves skill and fact memory right away, before any feedback is spoken.
            record(i, q, correct, used)
            // Appends this answer's seconds. Only correct answers feed the clock adjustment in
            // roundMilestones.
            if (correct) players[i] = players[i].copy(roundSecs = players[i].roundSecs + used)
            mic = MicState.idle; problem = q.full

            if (correct) {
                val p = players[i]
                val streak = p.streak + 1
                // Points depend on the seconds used compared with the full listen window.
                val delta = Scoring.speedPoints(used, listenSeconds)
                // Replaces the record only with a fast answer quicker than the best so far. With
                // no record yet, any fast answer qualifies.
                val fastest = if (fast && used < (p.fastest?.secs ?: Double.POSITIVE_INFINITY)) Fastest(q, used) else p.fastest
                players[i] = p.copy(points = p.points + delta, right = p.right + 1, streak = streak, best = max(p.best, streak), fastest = fastest)
                feedback = Feedback.good; sfx.play(if (fast) Sfx.Name.FAST else Sfx.Name.GOOD)
                var say = (if (fast) Scoring.fastPraise else Scoring.praise).random()
                var flash = (if (fast) "⚡ Lightning!" else "✅ Correct!") + " +$delta"
                // Streak lines and flames are added only at exactly 3, 5 and 10 in a row.
                when (streak) {
                    3 -> { say += " " + Scoring.streakLine(3, name); flash += " 🔥" }
                    5 -> { say += " " + Scoring.streakLine(5, name); flash += " 🔥🔥" }
                    10 -> { say += " " + Scoring.streakLine(10, name); flash += " 🔥🔥🔥" }
                }
                badge = flash
                // Prepare the next streak line one answer ahead.
                if (streak in listOf(2, 4, 9)) speaker.prepare(Scoring.streakLine(streak + 1, name))
                speaker.say(say)
                canRedo = false
                // A short pause after the praise before the next turn begins.
                delay(100)
                return
            }

            // A miss resets the streak and is added to the misses used in the closing reminder.
            var missed = players[i].copy(streak = 0, misses = players[i].misses + q)
            // With asked now 5, the retry is due at 8, and nextQuestion brings it back once asked
            // reaches 8.
            if (!missed.retried.contains(q.key)) { // Schedule each wrong question to reappear three turns later, at most once.
                missed = missed.copy(retry = missed.retry + Retry(q, missed.asked + 3), retried = missed.retried + q.key)
            }
            players[i] = missed
            // A do-over is offered only once per question and only in voice mode.
            feedback = Feedback.bad; canRedo = !redone && usingVoice; sfx.play(Sfx.Name.BAD); tip = tipLine ?: ""
            // The lead names a skip or a wrong number. A timeout gets no lead.
            val lead = when { answer is HeardResult.Skip -> "Skipped. "; spoken != null -> "Not quite. "; else -> "" }
            speaker.say(lead + q.factLine + (if (tipLine == null) "" else " $tipLine"), knownByApp = true)
            // Opens a window of up to 12 × 100 ms = 1.2 s for a repeat request before moving on,
            // unless one already arrived during the speech.
            if (!redone && usingVoice && pending == null) {
                canRedo = true
                var d = 0
                while (pending == null && !quitting && d < 12) { delay(100); d++ }
            }
            canRedo = false
            val again = pending
            // Only a repeat request counts as asking for a do-over. Any other pending input is
            // left for the next turn, which clears it.
            if (!redone && again is HeardResult.Command && again.cmd == NumberParser.Command.repeatQuestion) {
                pending = null
                // Undo this attempt's learning effects (as if the miss never counted).
                players[i] = statsBefore
                // Restores the cached skill, or removes it when none existed, so skill() would
                // rebuild it from memory.
                if (skillBefore != null) { skillSets.getOrPut(op) { mutableMapOf() }[pid] = skillBefore } else skillSets.getOrPut(op) { mutableMapOf() }.remove(pid)
                saveSkills()
                // A null factBefore removes the record that record() created for a first attempt.
                setFact(pid, q.key, factBefore)
                saveMemory()
                feedback = Feedback.none; tip = ""; badge = ""; heard = ""; problem = q.text
                Diag.log("do-over for $name: ${q.text}")
                mic = MicState.speaking; speaker.say("Okay, try again. ${q.spoken}?")
                // The do-over gets a fresh timeout allowance. Used is kept, so its window is
                // shortened.
                redone = true; noNumber = 0; continue
            }
            delay(100)
            // No do-over was asked for, so the turn ends with the miss counted.
            return                              // No "again" — move on normally (learning just updated via `record`).
        }
    }

    /** Work out the listen window and collect an answer by voice or tap. */
    private suspend fun getAnswer(expect: Int, clock: Double, used: Double, fresh: Boolean): HeardResult {
        // The finally block clears listenStart however the wait ends, including by cancellation.
        try {
            // Tap mode gets 1.5 times the clock, so an 8-second clock allows 12 seconds of
            // tapping.
            listenSeconds = clock * (if (usingVoice) 1.0 else 1.5) // Tap mode gets extra time to type.
            // A repeat listen gets the time left but never less than 4 seconds, or the whole
            // window if it is shorter. With a 10 s window and 7 s used, this gives max(3, 4) = 4
            // s, while a fresh listen gets the full 10 s.
            val s = if (fresh) listenSeconds else max(listenSeconds - used, min(4.0, listenSeconds))
            // Moved back by the time already spent, so the window shown from listenStart ends
            // after listenSeconds, just when s runs out.
            listenStart = SystemClock.uptimeMillis() + ((s - listenSeconds) * 1000).toLong()
            if (!usingVoice) {
                mic = MicState.tap; entry = ""
                val tapAnswer = CompletableDeferred<HeardResult>(); tapCont = tapAnswer
                // The timeout only resolves if the wait is still open, and resolveTap guards
                // against the race.
                tapTimeout = scope.launch { delay((s * 1000).toLong()); if (tapCont != null) resolveTap(HeardResult.Nothing(HeardResult.Reason.TIMEOUT, "")) }
                return tapAnswer.await()
            }
            mic = MicState.listening
            AudioSetup.forListening()
            sfx.play(Sfx.Name.LISTEN)          // Play the listening cue after switching routes.
            listener.onHeard = { h -> heard = if (h.isEmpty()) "" else "“$h”" }
            // Passes the expected answer and the operation's largest answer to the listener.
            return listener.listen(s, expect, true, op.maxAnswer)
        } finally { listenStart = null }
    }

    // --- Question records in the player's memory ---

    private fun record(i: Int, q: Question, correct: Boolean, secs: Double) {
        // Updates the skill and fact memory for one answer and saves both for the current op.
        val pid = players[i].id
        val key = q.key
        // Update the player's skill for this operation (a copy-then-write into the persisted dict).
        val skill = skill(pid).copy()
        // Learning only updates the skill when the key maps to an item, but the copy is stored
        // either way.
        Item.find(op, key)?.let { Learning.update(skill, it, Attempt(correct, secs, nowRef())) }
        skillSets.getOrPut(op) { mutableMapOf() }[pid] = skill
        saveSkills()
        // Update the fact's memory record.
        var f = memories[op]?.get(pid)?.get(key) ?: Fact()
        if (correct) {
            // A fast correct answer moves the box up by one, capped at 4. A slow correct answer
            // keeps the box but lifts 0 to 1. Average seconds blend 60/40, so 5.0 then 3.0 gives
            // 4.2, and history keeps the last 8 attempts.
            f = f.copy(
                box = if (secs <= fastLimit) min(4, f.box + 1) else max(f.box, 1),
                seen = f.seen + 1, right = f.right + 1,
                secs = if (f.secs == 0.0) secs else f.secs * 0.6 + secs * 0.4,
                history = (f.history + Attempt(true, secs, nowRef())).takeLast(8),
            )
        } else {
            // A miss sends the fact back to box 0 and counts as seen but not right.
            f = f.copy(box = 0, seen = f.seen + 1,
                history = (f.history + Attempt(false, secs, nowRef())).takeLast(8))
        }
        setFact(pid, key, f)
        saveMemory()
    }

    // --- Tapping input ---

    fun keypad(k: String) {
        // Backspace and digits edit entry at any time, capped at 3 digits. ✓ only submits a number
        // while a tap wait is open.
        when (k) {
            "⌫" -> entry = entry.dropLast(1)
            "✓" -> { val v = entry.toIntOrNull(); if (v != null && tapCont != null) { entry = ""; resolveTap(HeardResult.Number(v, "")) } }
            else -> { if (entry.length < 3) entry += k }    // digits
        }
    }

    /**
     * Routed through interrupt, so it reaches whatever is waiting for input at the moment.
     */
    fun skipTapped() = interrupt(HeardResult.Skip)          // works whether listening, in tap mode, or during feedback
    fun repeatTapped() = interrupt(HeardResult.Command(NumberParser.Command.repeatQuestion, ""))

    /** Stop the listen/tap wait right now. */
    private fun interrupt(r: HeardResult) {
        // A live listen is cut short first. Otherwise an open tap wait is resolved. If neither is
        // open, the input is kept in pending, which askOne checks both before listening and during
        // the do-over window.
        when {
            listener.isListening -> listener.interrupt(r)
            tapCont != null -> resolveTap(r)
            else -> { pending = r; speaker.stop() }   // otherwise keep it for askOne and stop speaking
        }
    }

    /** Pause/resume, stopping the microphone and holding the question wait. */
    fun pauseTapped() {
        // Resuming releases the loop waiting in waitUnpaused.
        if (paused) { paused = false; val c = unpauseCont; unpauseCont = null; c?.complete(Unit) }
        else {
            // Pausing cuts any listen or tap wait short with PAUSED. Clearing pending afterwards
            // drops the PAUSED that interrupt stores when nothing was waiting.
            paused = true; interrupt(HeardResult.Nothing(HeardResult.Reason.PAUSED, ""))
            pending = null; mic = MicState.paused
            // Spoken on its own coroutine so the caller is not blocked.
            scope.launch { speaker.say("Paused. Tap resume when you're ready.") }
        }
    }

    /**
     * Sets up a fresh deferred each time and suspends until resume or quit completes it.
     */
    private suspend fun waitUnpaused() { if (!paused) return; mic = MicState.paused; val c = CompletableDeferred<Unit>(); unpauseCont = c; c.await() }

    // --- Quitting & wrapping up ---

    fun quit() {
        // The loop is cancelled before the waits are released, so run() does not carry on to
        // another turn.
        quitting = true; loop?.cancel(); speaker.stop(); interrupt(HeardResult.Nothing(HeardResult.Reason.QUIT, ""))
        // Releases a game stuck in waitUnpaused.
        val c = unpauseCont; unpauseCont = null; c?.complete(Unit)
        // If anyone has answered, finish(early = true) shows results on a new coroutine. With no
        // answers, audio is released and setup is shown again.
        paused = false; canRedo = false
        // Quitting an unfinished game still shows a results screen if anyone has answered.
        if (players.any { it.asked > 0 }) scope.launch { finish(early = true) } else { wrapUp(); screen = Screen.setup }
    }

    /** Go straight back to setup without a results screen. */
    fun backToSetup() { loop?.cancel(); listener.interrupt(HeardResult.Nothing(HeardResult.Reason.QUIT, "")); speaker.stop(); wrapUp(); screen = Screen.setup }

    /**
     * Releases everything run() set up for the game: idle pausing, screen wake, listener and audio
     * session.
     */
    private fun wrapUp() { speaker.idlePaused = false; keepScreenOn = false; listener.shutdown(); AudioSetup.deactivate(); mic = MicState.idle }

    /** After each round, record newly mastered groups as milestones and update each player's clock from the measured times. */
    private fun roundMilestones() {
        // Players with no answers this round get no milestones or clock change.
        for (i in players.indices) {
            if (players[i].asked <= 0) continue
            val pid = players[i].id
            val rows = memories[op]?.get(pid) ?: emptyMap()
            val name = players[i].config.spokenName
            // Add a milestone for each fact group mastered during this round.
            val nowMastered = Learning.masteredGroups(op, rows)
            // Groups in the mastered set now but not at the start of the round.
            val newly = nowMastered - players[i].masteredAtStart
            val entries = players[i].milestones.toMutableList()
            for (g in FactGroup.all(op)) if (newly.contains(g.milestone)) entries.add("$name has mastered ${g.milestone}!")

            var newClock = players[i].newClock; val s = skill(pid).copy()
            // With no correct answers the current clock stands in, so adjustClock still has at
            // least one time.
            val before = s.clock; var secs = players[i].roundSecs; if (secs.isEmpty()) secs = listOf(s.clock)
            // A null result leaves the clock unchanged and adds no message.
            val adj = Learning.adjustClock(op, s, rows, players[i].right, players[i].asked, secs)
            if (adj != null) {
                newClock = adj
                if (adj < before) entries.add("$name's clock is now ${adj.toInt()} seconds. Speedy!")
                else entries.add("$name gets a little more time: ${adj.toInt()} seconds.")
            }
            players[i] = players[i].copy(milestones = entries, newClock = newClock)
            // The copy passed to adjustClock is written back for every player who answered, and it
            // is saved below in one call.
            skillSets.getOrPut(op) { mutableMapOf() }[pid] = s
        }
        saveSkills(); changed()
    }

    /**
     * Ends a game: a full finish records results, milestones and sync, while an early one just
     * shows the results screen.
     */
    private suspend fun finish(early: Boolean) {
        val summary = players.joinToString(", ") { "${it.config.spokenName} ${it.right}/${it.asked}" }
        Diag.log("── game ${if (early) "ended early" else "finished"}: $summary")
        if (!early) {
            roundMilestones()
            // Log a result for every player who answered; a unique top scorer in a multi-player game is flagged as the winner.
            val top = players.maxOfOrNull { it.points } ?: 0
            val topCount = players.count { it.points == top }
            val stamp = nowRef()
            val rows = players.filter { it.asked > 0 }.map { p ->
                RoundResult(p.id, stamp, p.points, p.right, p.asked,
                    won = players.size > 1 && topCount == 1 && p.points == top)
            }
            resultSets[op] = (resultSets[op] ?: emptyList()) + rows
            // Keep at most the latest 2000 results per operation.
            resultSets[op] = resultSets[op]!!.takeLast(2000)
            Store.save(op.storeKey("results"), resultSets[op]!!, ListSerializer(RoundResult.serializer()))
            changed()
            // Sync the family, then each Google-linked player who played this round,
            // on a detached coroutine so the wrap-up doesn't wait on it.
            val playedIDs = players.map { it.config.id }
            // Only players whose settings entry has a Google link are synced one by one.
            val linkedPlayedIDs = playedIDs.filter { pid -> settings.players.firstOrNull { it.id == pid }?.google != null }
            // Runs on its own coroutine, so cancelling the game loop does not stop it.
            scope.launch {
                sync.syncFamily(this@Game)
                for (pid in linkedPlayedIDs) sync.syncGoogle(this@Game, pid)
            }
        }
        val ranked = ranked
        // The title names a winner only when first place strictly beats second. Ties and
        // single-player rounds get the generic title.
        resultsTitle = if (early) "Game ended" else if (ranked.size > 1 && ranked[0].points > ranked[1].points) "🏆 ${ranked[0].config.spokenName} wins!" else "🎉 Round over!"
        screen = Screen.results
        // An early finish skips the speech and listening.
        if (early) { wrapUp(); return }

        sfx.play(Sfx.Name.WIN); showConfetti = true
        // With several players, each score is read out, then the winner or a tie. A single player
        // hears just their own score.
        var line: String = if (ranked.size > 1) {
            "Round over! " + ranked.joinToString(" ") { "${it.config.spokenName} got ${it.right} out of ${it.asked}, for ${it.points} points." } +
                (if (ranked[0].points > ranked[1].points) " ${ranked[0].config.spokenName} wins!" else " It's a tie!")
        } else "Round over! You got ${ranked[0].right} out of ${ranked[0].asked}, for ${ranked[0].points} points."
        for (p in ranked) for (m in p.milestones) line += " $m"
        // Only each player's first miss is added to the spoken reminder.
        val wrongFacts = players.mapNotNull { it.misses.firstOrNull() }
        if (wrongFacts.isNotEmpty()) { line += " Remember: " + wrongFacts.joinToString(". ") { "${it.spoken} is ${it.answer}" } + "." }
        if (usingVoice) line += " Say play again for another round."

        mic = MicState.speaking
        speaker.say(line)
        mic = MicState.idle
        // Tap mode ends here, because only voice can answer the replay prompt.
        if (!usingVoice) { wrapUp(); return }
        // Listen up to twice for a spoken "again" or "done".
        repeat(2) {
            // Stops if the game was cancelled or the user left the results screen while the line
            // was spoken.
            if (!active() || screen != Screen.results) { wrapUp(); return }
            mic = MicState.listening
            val r = listener.listen(8.0, null, false, op.maxAnswer, listOf("again", "yes", "yeah", "play", "another", "no", "done", "quit"))
            mic = MicState.idle
            if (!active() || screen != Screen.results) return
            if (r is HeardResult.Phrase) {
                // Any heard phrase other than no, done or quit starts a new game. A negative
                // phrase ends with praise.
                if (!listOf("no", "done", "quit").contains(r.text)) { start(); return }
                speaker.say("Good job, everyone!"); wrapUp(); return
            }
        }
        wrapUp()
    }

    // =========================================================================
    // Google sync
    // =========================================================================

    suspend fun saveFamilyToGoogle(): String? = sync.saveFamilyToGoogle(this)
    /**
     * These four calls pass this game to the sync layer as its SyncHost.
     */
    fun signOutFamily() = sync.signOutFamily(this@Game)
    suspend fun linkGoogle(id: String): String? = sync.linkGoogle(this@Game, id)
    fun unlinkGoogle(id: String) = sync.unlinkGoogle(this@Game, id)

    /** On resume, sync Google-linked progress. */
    fun onForeground() {
        // The sync runs on a detached coroutine so resuming the app is not held up.
        Diag.log("app came back to the foreground"); scope.launch { sync.syncAllGoogle(this@Game) }
    }
    fun onBackground() { Diag.log("app went to background (screen: $screen)") }

    /**
     * Clears the interruption hook so it no longer pauses this game, then releases speech,
     * listening, sound effects and the audio session.
     */
    fun shutdown() { loop?.cancel(); AudioSetup.onInterrupted = null; speaker.shutdown(); listener.shutdown(); sfx.release(); AudioSetup.deactivate() }

    companion object {
        /**
         * Limits checked by addPlayer (family size) and by togglePlaying, addPlayer and
         * nameRecovered (playing at once).
         */
        const val MAX_FAMILY = 10
        const val MAX_PLAYERS = 4
    }

    /**
     * This block must stay below the speaker, listener and sfx fields, because warmUpVoice uses
     * speaker.
     */
    init {
        updateSettings { s -> // Their saved name equals this throwaway default — send them back to the name prompt.
            s.copy(players = s.players.map {
                // Players saved with this name are cleared, taken out of play and marked as
                // needing a name.
                if (it.name == "Recovered player") it.copy(name = "", playing = false, needsName = true) else it
            })
        }
        // Drop any fallback-named "Player N" records that have no progress in any operation.
        updateSettings { s ->
            s.copy(players = s.players.filter { p ->
                !p.name.matches(Regex("^Player \\d+$")) ||
                    Op.allCases.any { o -> memories[o]?.get(p.id)?.isNotEmpty() == true }
            })
        }
        // Runs after the cleanup above, so placeholder-named players removed without progress can
        // come back here if their ids are in UUID form.
        recoverOrphanedProgress()
        // Clear a stored "kokoro:" voice so the default voice is used.
        if ((settings.voiceID ?: "").startsWith("kokoro:")) updateSettings { it.copy(voiceID = null) }
        // Saved again, since a settings save also happens through each updateSettings call above.
        Store.save("settings", settings, GameSettings.serializer())
        // Builds and caches every player's multiplication skill, which skill() uses to seed other
        // operations.
        for (p in settings.players) skill(p.id, Op.mul)
        // An audio interruption during play pauses the game through the same path as the pause
        // button.
        AudioSetup.onInterrupted = { Diag.log("📞 audio interrupted (screen: $screen)"); if (screen == Screen.playing && !paused) pauseTapped() }
        scope.launch { sync.syncAllGoogle(this@Game) }
        // Runs last, once settings and the multiplication skills are in place, so the prepared
        // lines match the current roster.
        warmUpVoice()
    }
}
