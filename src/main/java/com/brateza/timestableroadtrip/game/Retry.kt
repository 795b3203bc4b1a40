/*
 * Pairs a question with its due value as an immutable record.
 */
package com.brateza.timestableroadtrip.game

import com.brateza.timestableroadtrip.core.Question

data class Retry(val q: Question, val due: Int)
