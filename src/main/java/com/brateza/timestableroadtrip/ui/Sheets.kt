/*
 * Builds the full-screen sheets and dialogs for adding and editing players, changing settings,
 * reading the voice-model license, linking Google accounts and naming players recovered from saved
 * progress. Every sheet here is drawn inside SheetFrame, which puts a fixed cancel/title/confirm
 * header over a scrolling body. The editors keep draft values in remembered state and write to
 * Game only when confirmed. Google sign-ins and the microphone test run in coroutines from
 * rememberCoroutineScope: a remembered busy flag or id is set before launch and handed to the
 * coroutine along with an error holder, and the row or button reads that flag to block a second
 * start.
 */
package com.brateza.timestableroadtrip.ui

import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brateza.timestableroadtrip.core.Avatars
import com.brateza.timestableroadtrip.core.PlayerConfig
import com.brateza.timestableroadtrip.diag.Diag
import com.brateza.timestableroadtrip.game.Game
import com.brateza.timestableroadtrip.voice.ModelDownloader
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

// --- Shared sheet frame ---------------------------------------------------------------

/** Cancel / title / confirm bar shared by the editors and settings. */
@Composable
fun SheetFrame(
    title: String,
    onCancel: (() -> Unit)?,
    confirm: String,
    enabled: Boolean = true,
    onConfirm: () -> Unit,
    content: @Composable () -> Unit,
) {
    // imePadding shrinks the whole sheet when the keyboard opens, so the header and the focused
    // field stay above it.
    Column(Modifier.fillMaxSize().background(Theme.bg).imePadding()) {
        // The header has a fixed 52dp height and sits outside the scrolling column, so Cancel and
        // the confirm word stay in place however long the body gets.
        Box(
            Modifier.fillMaxWidth().height(52.dp).padding(horizontal = 16.dp),
            contentAlignment = Alignment.TopStart
        ) {
            // A null onCancel hides Cancel entirely. Settings and the license screen pass null, so
            // Done is their only way out.
            if (onCancel != null)
                T("Cancel", Type.body, color = Theme.accent, modifier = Modifier.align(Alignment.CenterStart).plainClick(onClick = onCancel))
            T(title, Type.headline, fontWeight = FontWeight.SemiBold, modifier = Modifier.align(Alignment.Center))
            // When enabled is false, the confirm word is dimmed to half-alpha muted and its click
            // is switched off. This is how PlayerEditor blocks saving a blank name.
            T(confirm, Type.body, fontWeight = FontWeight.SemiBold,
                color = if (enabled) Theme.accent else Theme.muted.copy(alpha = 0.5f),
                modifier = Modifier.align(Alignment.CenterEnd).plainClick(enabled, onConfirm))
        }
        // The body fills the rest of the height and scrolls on its own. Callers should not add
        // another vertical scroll inside content.
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) { content() }
    }
}

// --- Player editor --------------------------------------------------------------------

@Composable
fun PlayerEditor(game: Game, playerId: String?, onClose: () -> Unit, onDelete: (String) -> Unit) {
    // existing is null both when adding (playerId null) and when the id is no longer in settings.
    // In either case name starts empty and the avatar gets a default.
    val existing = playerId?.let { id -> game.settings.players.find { it.id == id } }
    var name by remember { mutableStateOf(existing?.name ?: "") }
    var avatar by remember {
        // A new player's default avatar cycles through the list by player count. With 8 avatars
        // and 9 players the index is 9 % 8 = 1, so avatars repeat only after the list wraps.
        mutableStateOf(existing?.avatar ?: Avatars.all[game.settings.players.size % Avatars.all.size])
    }
    // The requester is remembered so the same instance stays attached to NameField's
    // focusRequester modifier across recompositions.
    val focus = remember { FocusRequester() }
    // A new player's name is the one thing to type, so bring the keyboard up.
    // Editing keeps the existing name in view instead.
    androidx.compose.runtime.LaunchedEffect(Unit) { if (name.isEmpty()) focus.requestFocus() }
    // isNotBlank means a name of only spaces cannot be saved. This matches save, which trims
    // before storing.
    val canSave = name.isNotBlank()
    // save is reachable only while canSave is true, because SheetFrame turns the confirm click off
    // otherwise. So trimmed is never empty here.
    fun save() {
        val trimmed = name.trim()
        // The id decides between add and edit, not whether existing was found. A stale id still
        // goes to editPlayer.
        if (playerId == null) game.addPlayer(trimmed, avatar) else game.editPlayer(playerId, trimmed, avatar)
        onClose()
    }
    SheetFrame(
        title = if (playerId == null) "Add a player" else "Edit player",
        onCancel = onClose, confirm = "Save", enabled = canSave, onConfirm = ::save
    ) {
        // avatar is local state, so the big preview circle and the highlighted tile both update at
        // once on a tap, before anything is saved.
        Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(18.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Box(Modifier.size(110.dp).background(Theme.accent, CircleShape), contentAlignment = Alignment.Center) {
                T(avatar, fontSize = 64.sp)
            }
            NameField(name, { name = it }, "Name", Modifier.fillMaxWidth().focusRequester(focus))
            T("Pick an animal", Type.subheadline, color = Theme.muted)
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // chunked(4) makes rows of four, with the last row holding the remainder.
                // weight(1f) splits each row evenly, so a shorter last row gets wider tiles.
                Avatars.all.chunked(4).forEach { row ->
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        row.forEach { a ->
                            Box(
                                Modifier.weight(1f).height(64.dp)
                                    .background(if (a == avatar) Theme.accent else Theme.panel2, RoundedCornerShape(14.dp))
                                    .plainClick(onClick = { avatar = a }),
                                contentAlignment = Alignment.Center
                            ) { T(a, fontSize = 36.sp) }
                        }
                    }
                }
            }
            // The Google section needs the player to actually exist, because PlayerGoogleSection
            // reads that player's link. The delete button below needs only an id.
            if (playerId != null && existing != null) {
                PlayerGoogleSection(game, playerId)
            }
            if (playerId != null) {
                // Deletion is not done here. The id is handed to onDelete, which leaves the
                // confirmation step, such as DeleteDialog, to the caller.
                Box(
                    Modifier.fillMaxWidth().padding(top = 8.dp).background(Theme.bad.copy(alpha = 0.18f), RoundedCornerShape(12.dp))
                        .plainClick(onClick = { onDelete(playerId) }).padding(vertical = 12.dp),
                    contentAlignment = Alignment.Center
                ) { T("Delete ${name.ifEmpty { "player" }}…", Type.headline, color = Theme.bad, fontWeight = FontWeight.SemiBold) }
            }
        }
    }
}

/** Link/remove a player's Google account, shown inside that player's editor. */
@Composable
private fun PlayerGoogleSection(game: Game, playerId: String) {
    // The player is looked up again from settings instead of taken from the editor's draft, so the
    // link shown is the stored one.
    val player = game.settings.players.find { it.id == playerId }
    val link = player?.google
    // linking and error are remembered per section, so they reset whenever the editor leaves
    // composition.
    val linking = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val scope = androidx.compose.runtime.rememberCoroutineScope()
    Column(
        Modifier.fillMaxWidth().background(Theme.panel, RoundedCornerShape(16.dp)).padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        SectionTitle("Google account")
        // A null link, including the case where the player is not found, shows the sign-in prompt.
        if (link != null) {
            T("🔗 Scores sync with ${link.email}", Type.subheadline)
            // A null school means a personal account. Only accounts with a school get the
            // leaderboard wording with shortName.
            T(
                if (link.school != null) "Shows on ${link.school}'s leaderboard as “${link.shortName}”."
                else "Personal accounts don't appear on a shared leaderboard.",
                Type.footnote, color = Theme.muted
            )
            // Unlink calls game.unlinkGoogle straight away, with no confirmation step.
            T("Unlink", Type.footnote, fontWeight = FontWeight.Bold, color = Theme.gold,
                modifier = Modifier.plainClick { game.unlinkGoogle(playerId) })
        } else {
            T(
                "Sign in with their Google account (a school account works) so their scores sync with the website at samrivers.example/timestables/play and their other devices.",
                Type.footnote, color = Theme.muted
            )
            // linking is set before the coroutine launches, so the button shows "Signing in…" and
            // is disabled at once. playerGoogleLink is given the same flag and error holder.
            GhostButton(
                if (linking.value) "Signing in…" else "Link a Google account",
                enabled = !linking.value,
                onClick = {
                    linking.value = true
                    scope.launch { playerGoogleLink(game, playerId, error, linking) }
                }
            )
            // Any error from the last attempt stays on screen under the button until something
            // clears the holder.
            error.value?.let { T(it, Type.footnote, color = Theme.bad) }
        }
    }
}

// --- Settings sheet -------------------------------------------------------------------

@Composable
fun SettingsScreen(game: Game, onClose: () -> Unit, openLicense: () -> Unit) {
    // The Activity context is needed below both to start the share chooser and for the voice
    // download calls.
    val context = LocalContext.current
    val scope = androidx.compose.runtime.rememberCoroutineScope()

    // Warm up the game voice when Settings opens and whenever the speed changes.
    androidx.compose.runtime.LaunchedEffect(game.settings.voiceSpeed) {
        game.warmUpVoice()
    }
    // Refresh the voice download state when Settings opens.
    androidx.compose.runtime.LaunchedEffect(Unit) { VoiceDownload.refresh(context) }

    SheetFrame(title = "Settings", onCancel = null, confirm = "Done", onConfirm = onClose) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
            // Each group is a separate card column, and the outer column spaces the cards 16dp
            // apart.
            Column(Modifier.card(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                SectionTitle("Game voice")
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    T("🐢", Type.title3)
                    // The slider writes straight into settings through updateSettings. There is no
                    // draft value, so speed changes take effect while dragging, even before Done.
                    Slider(
                        value = game.settings.voiceSpeed,
                        // Snap to 0.05 steps so the value stays tidy (0.80, 0.85, ... 1.20).
                        onValueChange = { v -> game.updateSettings { s -> s.copy(voiceSpeed = (v * 20).roundToInt() / 20f) } },
                        valueRange = 0.8f..1.2f,
                        steps = 7, // (1.20 - 0.80) / 0.05 - 1
                        colors = SliderDefaults.colors(
                            thumbColor = Color.White,
                            activeTrackColor = Theme.accent,
                            inactiveTrackColor = Theme.panel2,
                            activeTickColor = Color.Transparent,
                            inactiveTickColor = Color.Transparent,
                        ),
                        modifier = Modifier.weight(1f)
                    )
                    T("🐇", Type.title3)
                    // A tap-to-reset, shown when the speed is away from 1.0×.
                    if (kotlin.math.abs(game.settings.voiceSpeed - 1.0f) > 0.001f) {
                        T(
                            "Normal", Type.footnote, color = Theme.gold, fontWeight = FontWeight.Bold,
                            modifier = Modifier.plainClick { game.updateSettings { s -> s.copy(voiceSpeed = 1.0f) } }
                        )
                    }
                }
                GhostButton("🔊 Hear it") { game.previewVoice() }
                // Status line for the voice model download.
                val download = ModelDownloader.status.collectAsState().value
                T(voiceStatusLine(download, game.speaker.usesNaturalVoice), Type.footnote, color = Theme.muted)
                // Hidden once the voice is on the device; a second tap can't start a second download.
                if (!VoiceDownload.ready) {
                    GhostButton(
                        if (VoiceDownload.running) "Downloading…" else "⬇️ Download Sunny's voice",
                        enabled = !VoiceDownload.running,
                    ) { VoiceDownload.start(context) }
                }
            }
            Column(Modifier.card()) {
                GoogleSyncSettings(game)
            }
            Column(Modifier.card(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                SectionTitle("Microphone")
                // The test runs in this screen's scope, so leaving Settings cancels it. Its result
                // comes back through game.micReport.
                GhostButton("🎤 Test the microphone") {
                    scope.launch { runMicTest(game) }
                }
                // The prompt shows until micReport is set, and after that the last report is
                // shown.
                T(
                    game.micReport ?: "Say a number to check the game can hear you.",
                    Type.footnote, color = Theme.muted
                )
            }
            Column(Modifier.card(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                SectionTitle("Something not working?")
                T(
                    "The app keeps a small diagnostic log on this device (what the game was doing, and any freezes). Nothing is sent anywhere unless you share it.",
                    Type.footnote, color = Theme.muted
                )
                GhostButton("🐞 Report a problem") {
                    // takeLast keeps only the newest end of the log, the last 60,000 items of what
                    // Diag.read returns. This keeps the share intent's extras bounded, because
                    // Android limits how much data an intent can carry.
                    val log = Diag.read().takeLast(60_000)
                    val send = Intent(Intent.ACTION_SEND).apply {
                        type = "text/plain"
                        putExtra(Intent.EXTRA_SUBJECT, "Times Table Road Trip problem report")
                        // The blank lines before the log separator leave room for the user to type
                        // a description above the log.
                        putExtra(Intent.EXTRA_TEXT, "What happened (and roughly when):\n\n\n── diagnostic log ──\n$log")
                    }
                    // createChooser lets the user pick the sharing app. The report goes only where
                    // they choose to send it.
                    context.startActivity(Intent.createChooser(send, "Report a problem"))
                }
            }
            Column(Modifier.card()) { AboutBody(openLicense) }
            Spacer(Modifier.height(16.dp))
        }
    }
}


@Composable
private fun AboutBody(onLicense: () -> Unit) {
    // The text cards are static. Only the license link at the end is interactive.
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        SectionTitle("About & privacy")
        T(
            "Made by Sam Rivers, so a parent and kid can learn their times tables together, out loud, in the car."
        )
        T(
            "No ads, tracking or analytics, and no account is needed. Names, scores and progress stay on this device and, if a parent saves the family to Google, in that Google account so they match on all your devices. If you link a player to a Google account, that player's progress is also saved to their account so it matches the website, and school accounts show a first name and last initial on that school's leaderboard. The game voice runs on the device. Listening uses the phone's speech recognition, which works on the device on most phones; on some, the speech service may use its servers to turn speech into text. No one else ever receives it.",
            Type.footnote, color = Theme.muted
        )
        T(
            "The game's voice is computer-generated. It uses the Supertonic 3 voice model by Supertone Inc., licensed under the BigScience OpenRAIL-M License, running on this device with ONNX Runtime by Microsoft (MIT License). By using this app you agree to the model's use restrictions (Attachment A of the license).",
            Type.footnote, color = Theme.muted
        )
        // The link only calls onLicense. Settings hands openLicense through, and the caller
        // decides how to show LicenseScreen.
        T("Read the voice model license", Type.footnote, color = Theme.gold,
            fontWeight = FontWeight.Bold, modifier = Modifier.plainClick(onClick = onLicense))
    }
}

/** The shipped voice-model license, read from the bundled assets and shown in full. */
@Composable
fun LicenseScreen(onClose: () -> Unit) {
    val context = LocalContext.current
    // Read the bundled license text once.
    val text = remember {
        // use closes the reader even if readText throws. Any exception, such as a missing asset,
        // is replaced by a fallback message instead of crashing the screen.
        try { context.assets.open("supertonic/LICENSE").bufferedReader().use { it.readText() } }
        catch (e: Exception) { "License file not found." }
    }
    SheetFrame(title = "Voice model license", onCancel = null, confirm = "Done", onConfirm = onClose) {
        // Monospace so the license's line structure reads true.
        androidx.compose.material3.Text(
            text, fontSize = Type.footnote, color = Color.White,
            fontFamily = androidx.compose.ui.text.font.FontFamily.Monospace,
            modifier = Modifier.padding(16.dp).fillMaxWidth()
        )
    }
}

@Composable
private fun GoogleSyncSettings(game: Game) {
    // A single id is held across every player row, so at most one player link runs at a time.
    // While it is set, every Add button is disabled.
    val linkingId = remember { mutableStateOf<String?>(null) }
    val signingIn = remember { mutableStateOf(false) }
    // One error holder is shared by the family sign-in and all player links, so the message shown
    // is whichever failed last.
    val error = remember { mutableStateOf<String?>(null) }
    val scope = androidx.compose.runtime.rememberCoroutineScope()

    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        SectionTitle("Family account")
        val family = game.settings.familyAccount
        // With a family account present, the sign-in button is replaced by a stop link that calls
        // signOutFamily without confirmation.
        if (family != null) {
            T("☁️ Everyone's scores save to ${family.email}. Sign in with the same Google account on another phone or tablet to share the family there.", Type.footnote, color = Theme.muted)
            T("Stop saving on this device", Type.footnote, color = Theme.gold,
                fontWeight = FontWeight.Bold, modifier = Modifier.plainClick { game.signOutFamily() })
        } else {
            T("One parent signs in with Google, and every player on this device (and all their scores) is saved to it. Nobody else needs an account.", Type.footnote, color = Theme.muted)
            // signingIn is set before launch, so the button switches to "Signing in…" and disables
            // at once. googleSyncFamilySave gets the same flag and error holder.
            GhostButton(
                if (signingIn.value) "Signing in…" else "☁️ Save our family to Google",
                enabled = !signingIn.value,
                onClick = {
                    signingIn.value = true
                    scope.launch { googleSyncFamilySave(game, error, signingIn) }
                }
            )
        }

        HorizontalDivider(Modifier.padding(vertical = 4.dp), color = Theme.panel2)
        SectionTitle("A player's own account (optional)")
        T(
            "Only for a player who also plays somewhere else, like Riley on a school Chromebook or a school leaderboard. Use that player's own Google account, never a parent's.",
            Type.footnote, color = Theme.muted
        )

        // The player rows come from game.family, not settings.players, unlike the other lists in
        // this file.
        game.family.forEach { player ->
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                T(player.avatar, Type.title2)
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    T(player.spokenName, Type.headline, fontWeight = FontWeight.SemiBold)
                    T(
                        player.google?.let { "🔗 ${it.email}" } ?: "No account of their own",
                        Type.caption, color = Theme.muted, maxLines = 1
                    )
                }
                // A linked player shows Remove instead of Add. Removing calls unlinkGoogle
                // straight away.
                if (player.google != null) {
                    T("Remove", Type.footnote, color = Theme.gold, fontWeight = FontWeight.Bold,
                        modifier = Modifier.plainClick { game.unlinkGoogle(player.id) })
                } else {
                    // Only the row whose id matches linkingId reads "Signing in…". The other rows
                    // keep "Add" but cannot be clicked until linkingId is null again.
                    T(
                        if (linkingId.value == player.id) "Signing in…" else "Add",
                        Type.subheadline, fontWeight = FontWeight.Bold,
                        modifier = Modifier.background(Theme.panel2, RoundedCornerShape(50))
                            .plainClick(enabled = linkingId.value == null, onClick = {
                                linkingId.value = player.id
                                scope.launch { googleLinkPlayer(game, player, error, linkingId) }
                            })
                            .padding(horizontal = 12.dp, vertical = 7.dp)
                    )
                }
            }
        }

        error.value?.let { T(it, Type.footnote, color = Theme.bad) }
    }
}

// --- Small pieces of the sheets ----------------------------------------------------------

/** The name box of the player editor and the naming prompt. */
@Composable
fun NameField(value: String, onValueChange: (String) -> Unit, label: String, modifier: Modifier = Modifier) {
    // singleLine stops the field from growing, and the Words capitalization asks the keyboard to
    // capitalize each word of a name.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(label) },
        singleLine = true,
        textStyle = TextStyle(fontSize = Type.title3, color = Color.White),
        keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Words),
        colors = OutlinedTextFieldDefaults.colors(
            focusedBorderColor = Theme.accent,
            unfocusedBorderColor = Theme.panel2,
            focusedLabelColor = Theme.accent,
            unfocusedLabelColor = Theme.muted,
            cursorColor = Color.White,
        ),
        modifier = modifier,
    )
}

/** The Settings line telling where the voice download stands and which voice speaks. */
fun voiceStatusLine(status: ModelDownloader.Status, usesNaturalVoice: Boolean): String = when (status) {
    is ModelDownloader.Status.NotDownloaded -> "Sunny's voice isn't on this phone yet, so the phone's own voice speaks."
    is ModelDownloader.Status.Downloading -> "Downloading Sunny's voice… ${(status.progress * 100).roundToInt()}%"
    is ModelDownloader.Status.Verifying -> "Checking Sunny's voice…"
    is ModelDownloader.Status.Ready ->
        if (usesNaturalVoice) "Sunny's voice is on this phone and speaks the game."
        else "Sunny's voice is on this phone; the phone's own voice speaks for now."
    // A retry picks up from the files and partial files already downloaded.
    is ModelDownloader.Status.Failed -> "The voice download stopped at ${(status.progress * 100).roundToInt()}% (${status.message}). Try again to carry on."
}

/** Confirms deleting a player for good. */
@Composable
fun DeleteDialog(player: PlayerConfig, onClose: () -> Unit, onConfirm: () -> Unit) {
    // Dismissing by back or by tapping outside calls onClose, the same as Cancel. Only the Delete
    // button calls onConfirm.
    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = {
            TextButton(onClick = onConfirm) { Text("Delete", color = Theme.bad) }
        },
        dismissButton = {
            TextButton(onClick = onClose) { Text("Cancel") }
        },
        title = { Text("Delete ${player.spokenName}?") },
        text = { Text("${player.spokenName} and all their progress will be removed. This can't be undone.") },
        containerColor = Theme.panel,
    )
}

// --- Naming a recovered player ----------------------------------------------------------

/** Players Game re-added from stored progress, each waiting for a name. Tapping one opens the
 *  prompt; the typed name goes to Game.nameRecovered. */
@Composable
fun RecoveredPlayers(game: Game) {
    // The list of waiting players is rebuilt from settings on every composition, so a player
    // leaves it as soon as its name is saved.
    val waiting = game.settings.players.filter { it.needsName }
    // The id of the player being named, or null while no prompt is open.
    val busy = remember { mutableStateOf<String?>(null) }
    val error = remember { mutableStateOf("") }
    var text by remember { mutableStateOf("") }
    // With nobody waiting, nothing is drawn, not even an empty card.
    if (waiting.isEmpty()) return
    Column(Modifier.card(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        SectionTitle("Found saved progress")
        T("This progress has no name. Whose is it?", Type.footnote, color = Theme.muted)
        // Tapping a row clears the previous text and error before setting busy, so each prompt
        // opens empty. Setting busy is what shows the dialog.
        waiting.forEach { p ->
            Row(
                Modifier.fillMaxWidth().plainClick { text = ""; error.value = ""; busy.value = p.id },
                horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically
            ) {
                T(p.avatar, Type.title2)
                // The saved answer count is the only thing that tells one nameless row from
                // another, apart from the avatar.
                T("${game.answerCount(p.id)} answers", Type.headline, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
                T(
                    "Name", Type.subheadline, fontWeight = FontWeight.Bold,
                    modifier = Modifier.background(Theme.panel2, RoundedCornerShape(50)).padding(horizontal = 12.dp, vertical = 7.dp)
                )
            }
        }
    }
    // The dialog shows while busy holds an id. "Later" and dismissing clear it but keep the player
    // in the waiting list.
    if (busy.value != null) {
        AlertDialog(
            onDismissRequest = { busy.value = null },
            confirmButton = {
                TextButton(onClick = SaveRecoveredName(text, game, { text = "" }, error, busy)) { Text("Save") }
            },
            dismissButton = {
                TextButton(onClick = { busy.value = null }) { Text("Later") }
            },
            title = { Text("Whose progress is this?") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    NameField(text, { text = it }, "Name", Modifier.fillMaxWidth())
                    // The error line is shown only when error is non-empty. It is cleared on a row
                    // tap and on a successful save.
                    if (error.value.isNotEmpty()) T(error.value, Type.footnote, color = Theme.bad)
                }
            },
            containerColor = Theme.panel,
        )
    }
}

/** Save in the naming prompt: a blank name keeps the prompt open with a message; otherwise the
 *  player being named (busy) gets the name and the prompt closes. */
internal fun saveRecoveredName(
    text: String,
    game: Game,
    onDone: () -> Unit,
    error: MutableState<String>,
    busy: MutableState<String?>,
) {
    // With no player being named, Save does nothing. busy is the only link between the prompt and
    // the player it names.
    val id = busy.value ?: return
    // A blank or spaces-only name keeps the prompt open and shows the message. The text is passed
    // to nameRecovered as typed, without trimming.
    if (text.isBlank()) {
        error.value = "Type their name first."
        return
    }
    // Naming comes first, then the error is cleared and busy is set to null, which closes the
    // dialog. onDone runs last, so it resets the text only after a successful save.
    game.nameRecovered(id, text)
    error.value = ""
    busy.value = null
    onDone()
}
