package com.selsarel.shooter.game

/**
 * Background scenery (cloud or star); w is its size.
 */
class Decor(var x: Float, var y: Float, var z: Float, val w: Float)
