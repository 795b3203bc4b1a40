package com.brateza.timestableroadtrip.game

/** Microphone / speech state. */
enum class MicState { idle, speaking, listening, paused, tap }
