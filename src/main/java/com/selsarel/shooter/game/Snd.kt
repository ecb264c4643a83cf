/*
 * Names of the sound cues handed to Fx.sound.
 */
package com.selsarel.shooter.game

enum class Snd { SHOOT, CANNON, HIT, BOOM, BIG_BOOM, ITEM, POWER, HURT, WARN, OPEN, RARE }
