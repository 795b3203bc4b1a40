/*
 * Hosts the Compose UI for the Game held by GameViewModel and bridges activity-only services into
 * it. It binds sync to the activity, supplies a suspending microphone-permission request, mirrors
 * game.keepScreenOn onto the window flag, and reports background and foreground transitions. These
 * bindings are cleared in onDestroy because the Game outlives the activity across configuration
 * changes.
 */
package com.brateza.timestableroadtrip

import android.Manifest
import android.os.Bundle
import android.view.WindowManager

import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.snapshotFlow
import androidx.lifecycle.ViewModelProvider

import com.brateza.timestableroadtrip.diag.Diag
import com.brateza.timestableroadtrip.game.Game
import com.brateza.timestableroadtrip.ui.AppRoot

import kotlinx.coroutines.CompletableDeferred

class MainActivity : ComponentActivity() {

    private lateinit var game: Game
    private var micAnswer: CompletableDeferred<Boolean>? = null
    /**
     * This is set in onStop so that onStart calls game.onForeground only when returning from a
     * stop, not on the first start.
     */
    private var wasStopped = false

    // Hands the microphone permission result to whoever awaits micAnswer.
    private val micPermission = registerForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        Diag.log(if (granted) "🎤 microphone allowed" else "🎤 microphone not allowed")
        micAnswer?.complete(granted)
        micAnswer = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Dark system bars over the game's purple.
        val bar = getColor(R.color.game_purple)
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(bar),
            navigationBarStyle = SystemBarStyle.dark(bar),
        )
        super.onCreate(savedInstanceState)
        game = ViewModelProvider(this)[GameViewModel::class.java].game
        game.sync.bind(this)
        // Each request cancels any still-pending earlier answer, so only the latest caller gets
        // the result; the lambda suspends until the permission callback completes it.
        game.requestMic = {
            micAnswer?.cancel()
            val answer = CompletableDeferred<Boolean>()
            micAnswer = answer
            micPermission.launch(Manifest.permission.RECORD_AUDIO)
            answer.await()
        }
        setContent {
            LaunchedEffect(Unit) {
                // The flow re-reads game.keepScreenOn whenever the snapshot state it reads
                // changes, adding or clearing FLAG_KEEP_SCREEN_ON to match.
                snapshotFlow { game.keepScreenOn }.collect { keepOn ->
                    if (keepOn) window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                    else window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                }
            }
            AppRoot(game)
        }
    }

    override fun onStart() {
        super.onStart()
        Diag.inBackground = false
        if (wasStopped) game.onForeground()
        wasStopped = false
    }

    override fun onStop() {
        super.onStop()
        Diag.inBackground = true
        wasStopped = true
        game.onBackground()
    }

    override fun onDestroy() {
        super.onDestroy()
        game.sync.bind(null)
        if (game.requestMic != null) game.requestMic = null
        // This completes any pending request with false, so a suspended requestMic caller resumes
        // instead of waiting on a destroyed activity.
        micAnswer?.complete(false)
        // game.shutdown() runs in GameViewModel.onCleared.
    }
}
