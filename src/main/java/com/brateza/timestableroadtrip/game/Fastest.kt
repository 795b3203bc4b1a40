package com.brateza.timestableroadtrip.game

import com.brateza.timestableroadtrip.core.Question

/**
 * A question together with the seconds it took.
 */
data class Fastest(val q: Question, val secs: Double)
