package com.selsarel.shooter.game

class Particle(
    var x: Float, var y: Float, var z: Float,
    val vx: Float, val vy: Float, val vz: Float,
    var life: Float,
    val color: Int,
    val size: Float
) {
    /**
     * The starting life; the renderer fades by life / max.
     */
    val max = life
}
