package com.brateza.timestableroadtrip.core

/**
 * Mastery band of a fact.
 */
enum class Mastery { untried, practice, learning, good, automatic }
