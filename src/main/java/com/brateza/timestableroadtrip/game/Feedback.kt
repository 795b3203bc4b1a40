/*
 * Three constants, none, good and bad; their ordinals follow this order.
 */
package com.brateza.timestableroadtrip.game

enum class Feedback { none, good, bad }
