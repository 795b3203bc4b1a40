/*
 * Shows one of four screens picked by game.screen, draws a full-screen sheet over it when one is
 * open, and hosts two confirmation dialogs above both layers. Three remembered values hold which
 * sheet is open, whether the end-game dialog is up, and the id of a player waiting to be deleted.
 * Screen callbacks, sheet buttons and the two back handlers are the only writers of that state.
 * Deleting from the editor closes the sheet first and hands the id to a dialog drawn outside the
 * sheet layer.
 */
package com.brateza.timestableroadtrip.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.brateza.timestableroadtrip.game.Game
import com.brateza.timestableroadtrip.game.Screen

/** The root shell: switches between the screens and hosts modal sheets and
 * dialogs. */
@Composable
fun AppRoot(game: Game) {
    // Null means no overlay; SetupScreen opens a sheet through its callback, and the sheets close
    // or swap it through theirs.
    var sheet by remember { mutableStateOf<Sheet?>(null) }
    // In this function only the back handler during play sets this true; both dialog buttons and a
    // dismiss clear it.
    var confirmEnd by remember { mutableStateOf(false) }
    // While non-null, the delete dialog below is shown for the player with this id.
    var deletingFromEditor by remember { mutableStateOf<String?>(null) }

    // Material components inside, such as the AlertDialog and TextButtons, take their colors from
    // this scheme.
    val colors = darkColorScheme(
        primary = Theme.accent,
        background = Theme.bg,
        onBackground = Color.White,
        surface = Theme.panel2,
        onSurface = Color.White,
        surfaceContainer = Theme.panel2,
    )

    MaterialTheme(colorScheme = colors) {
        Box(
            Modifier
                .fillMaxSize()
                .background(Theme.bg)
                .drawBehind {
                    // Lighter radial bloom at the top
                    drawRect(
                        Brush.radialGradient(
                            colors = listOf(Theme.bgTop, Theme.bg),
                            center = Offset(size.width / 2f, 0f),
                            radius = 700.dp.toPx(),
                        )
                    )
                },
        ) {
            // Only this inner box is padded for the safe drawing insets, so the background and
            // bloom of the outer box still reach under the system bars.
            Box(
                Modifier
                    .fillMaxSize()
                    .windowInsetsPadding(WindowInsets.safeDrawing),
                contentAlignment = Alignment.TopCenter,
            ) {
                when (game.screen) {
                    Screen.setup -> SetupScreen(game) { sheet = it }
                    Screen.playing -> GameScreen(game)
                    Screen.results -> ResultsScreen(game)
                    Screen.stats -> StatsScreen(game)
                }
            }

            // Modal sheet layer — a sheet covers the full screen
            sheet?.let { s ->
                Box(Modifier.fillMaxSize().background(Theme.bg).windowInsetsPadding(WindowInsets.safeDrawing)) {
                    when (s) {
                        // A null id is passed for a new player, and delete does nothing because
                        // there is no stored player to remove.
                        Sheet.AddPlayer -> PlayerEditor(
                            game, null,
                            onClose = { sheet = null },
                            onDelete = {},
                        )
                        is Sheet.EditPlayer -> PlayerEditor(
                            game, s.id,
                            onClose = { sheet = null },
                            onDelete = {
                                // Close the editor and hand the delete to
                                // the top-level confirmation dialog
                                sheet = null
                                deletingFromEditor = it
                            },
                        )
                        Sheet.Settings -> SettingsScreen(
                            game,
                            onClose = { sheet = null },
                            openLicense = { sheet = Sheet.License },
                        )
                        // Closing the licence returns to Settings rather than clearing the sheet,
                        // matching the back handler below.
                        Sheet.License -> LicenseScreen(onClose = { sheet = Sheet.Settings })
                    }
                }
            }
        }

        // Deleting a player from the editor
        deletingFromEditor?.let { id ->
            val p = game.settings.players.firstOrNull { it.id == id }
            // If no player has the id, the state is cleared during composition, so no dialog
            // appears for an id that is no longer in the list.
            if (p == null) {
                deletingFromEditor = null
            } else {
                DeleteDialog(p, onClose = { deletingFromEditor = null }, onConfirm = {
                    game.deletePlayer(id)
                    deletingFromEditor = null
                })
            }
        }

        // End-the-game confirmation
        if (confirmEnd) {
            AlertDialog(
                onDismissRequest = { confirmEnd = false },
                confirmButton = {
                    TextButton(onClick = { confirmEnd = false; game.quit() }) { Text("End the game") }
                },
                dismissButton = {
                    TextButton(onClick = { confirmEnd = false }) { Text("Keep going") }
                },
                title = { Text("End the game early?") },
                text = { Text("This game won't be saved to the board.") },
                containerColor = Theme.panel,
            )
        }

        // Android back: dismiss sheets first, and never exit the app by
        // accident during setup, play or results. The stats screen steps
        // back to setup instead.
        BackHandler(enabled = sheet != null) {
            // From License, back steps to Settings; from any other sheet it closes the overlay.
            sheet = if (sheet == Sheet.License) Sheet.Settings else null
        }
        // The two handlers are never enabled together. On setup with no sheet open, neither is
        // enabled, so back goes to the system default.
        BackHandler(enabled = sheet == null && game.screen != Screen.setup) {
            when (game.screen) {
                Screen.setup -> Unit
                // Back during play only opens the confirmation; game.quit runs only from the
                // dialog's confirm button.
                Screen.playing -> confirmEnd = true
                Screen.results -> game.backToSetup()
                // Stats returns by setting the screen directly, while results goes through
                // game.backToSetup.
                Screen.stats -> game.screen = Screen.setup
            }
        }
    }
}
