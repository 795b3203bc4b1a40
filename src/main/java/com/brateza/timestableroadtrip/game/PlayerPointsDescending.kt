/*
 * Sorts PlayerState with the highest points first by swapping the compareValues arguments; equal
 * points compare as 0.
 */
package com.brateza.timestableroadtrip.game

/** Higher points first. */
internal class PlayerPointsDescending : Comparator<PlayerState> {
    override fun compare(o1: PlayerState, o2: PlayerState): Int =
        compareValues(o2.points, o1.points)
}
