package com.selsarel.shooter.game

/** An enemy bullet, flying toward the player (-z). */
class EShot(
    var x: Float, var y: Float, var z: Float,
    val vx: Float, val vy: Float, val vz: Float
) {
    var pz = z                    // previous depth
    var dead = false
}
