/*
 * Mutable state of one enemy: position, velocities, hit points, timers and a random phase.
 */
package com.selsarel.shooter.game

import kotlin.random.Random

class Enemy(
    var x: Float, var y: Float, var z: Float,
    val type: Int,
    var hp: Float,
    val r: Float,
    val color: Int,
    var vz: Float
) {
    var vx = 0f
    var vy = 0f
    var pz = z                    // previous depth
    var cd = 1f                   // cooldown
    var flash = 0f                // hit flash
    var t = 0f
    val phase = Random.nextFloat() * 6.28f
    /**
     * Starting hp, which stays fixed while hp falls.
     */
    val maxHp = hp

    val boss: Boolean get() = type == Game.BOSS
}
