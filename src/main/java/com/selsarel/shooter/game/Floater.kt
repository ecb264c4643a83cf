/*
 * Floating text label with fixed x and y, changing depth, remaining life and color.
 */
package com.selsarel.shooter.game

class Floater(val text: String, val x: Float, val y: Float, var z: Float,
              var life: Float, val color: Int)
