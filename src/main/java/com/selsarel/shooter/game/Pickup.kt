package com.selsarel.shooter.game

/**
 * kind: 0 weapon upgrade, 1 rapid fire, 2 heal.
 */
class Pickup(var x: Float, var y: Float, var z: Float, val kind: Int) {
    var pz = z                    // previous depth
    var dead = false
}
