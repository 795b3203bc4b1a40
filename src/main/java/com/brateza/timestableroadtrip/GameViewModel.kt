/*
 * Creates one Game per view model, wiring it to the App's sync and viewModelScope; the cast
 * requires the application to be App.
 */
package com.brateza.timestableroadtrip

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

import com.brateza.timestableroadtrip.game.Game

/** Owns [Game] across configuration changes. */
class GameViewModel(app: Application) : AndroidViewModel(app) {
    val game = Game(app, (app as App).sync, viewModelScope)
    override fun onCleared() = game.shutdown()
}
