/*
 * One projectile: position, fixed velocity, damage, kind and the enemies it has already struck.
 */
package com.selsarel.shooter.game

import java.util.HashSet

class Shot(
    var x: Float, var y: Float, var z: Float,
    val vx: Float, val vy: Float, val vz: Float,
    val dmg: Float, val kind: Int
) {
    var pz = z                    // previous depth
    var dead = false
    /**
     * Enemy keeps identity equality, so each instance counts once.
     */
    val hit = HashSet<Enemy>()    // enemies already hit

    companion object { const val GUN = 0; const val LASER = 1; const val CANNON = 2 }
}
