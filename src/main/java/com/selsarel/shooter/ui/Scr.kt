/*
 * Sealed set of screens, each carrying the map, level or result data it shows.
 */
package com.selsarel.shooter.ui

import com.selsarel.shooter.Item

sealed interface Scr {
    data object Home : Scr
    data object Gear : Scr
    data class Levels(val map: Int) : Scr
    /**
     * The default run timestamp makes otherwise identical Play screens unequal.
     */
    data class Play(val map: Int, val level: Int, val run: Long = System.nanoTime()) : Scr
    data class Result(
        val map: Int,
        val level: Int,
        val clear: Boolean,
        val score: Int,
        val best: Boolean,
        val item: Item?,
    ) : Scr
}
