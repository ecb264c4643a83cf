package com.selsarel.shooter.game

/** Side-effect hooks for sound and vibration. */
interface Fx {
    fun sound(s: Snd)
    /**
     * The ms parameter is a duration in milliseconds.
     */
    fun vibrate(ms: Long)
}
