/*
 * Drives Game directly, without any view, using a fixed-seed Random and a RecordingFx, so each run
 * is repeatable and its sounds and vibrations can be counted. Every step is update(0.05f). toPlay
 * brings a fresh game out of READY into PLAY before the test injects pickups or bullets. gear
 * turns slot-to-power pairs into Stats, so Game sees the same numbers that equipped items would
 * give it.
 */
package com.selsarel.shooter

import com.selsarel.shooter.game.EShot
import com.selsarel.shooter.game.Game
import com.selsarel.shooter.game.Pickup
import com.selsarel.shooter.game.Snd
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import kotlin.random.Random

class GameTest {
    /**
     * Every game here runs on the first map.
     */
    private val sky = Maps.all[0]
    /**
     * Each pair becomes a RARE item with id index+1 and name "t", so only slot and power reach
     * Stats.of.
     */
    private fun gear(vararg items: Pair<Slot, Int>) =
        Stats.of(items.mapIndexed { i, (slot, power) -> Item(i + 1L, slot, Grade.RARE, power, "t") })

    /**
     * 62 steps of 0.05 s is 3.1 s of game time, and the READY intro is expected to be over by
     * then.
     */
    private fun toPlay(g: Game) { repeat(62) { g.update(0.05f) }; assertEquals(Game.State.PLAY, g.state) }

    @Test fun strongPlaneKillsTheBossAndClears() {
        val fx = RecordingFx()
        // GUN 3000 and ARMOR 50 are strong enough that playOut's plain aiming wins; seed 1 fixes
        // the enemy and loot rolls.
        val g = Game(sky, 1, gear(Slot.GUN to 3000, Slot.ARMOR to 50), fx, Random(1))
        g.playOut()
        assertEquals(Game.State.CLEAR, g.state)
        assertTrue(g.finished && g.cleared)
        assertNull(g.boss)
        assertTrue(g.score >= 5000 && g.kills > 1)
        assertTrue(Snd.WARN in fx.sounds && Snd.BIG_BOOM in fx.sounds)
    }

    @Test fun hitsTakeHeartsUntilDead() {
        val fx = RecordingFx()
        // Stats is built directly, and the test pins exactly two HURT sounds before hp reaches 0.
        val g = Game(sky, 3, Stats(0.0001f, 1f, 2, 1f), fx, Random(2))
        g.playOut()
        assertEquals(Game.State.DEAD, g.state)
        assertEquals(0, g.hp)
        assertTrue(g.finished && !g.cleared)
        assertEquals(2, fx.sounds.count { it == Snd.HURT })
        assertTrue(fx.vibrations >= 3)   // each hit, and the crash
    }

    @Test fun pickupsAndHitsChangeWeaponHeartsAndRapidFire() {
        val fx = RecordingFx()
        val g = Game(sky, 1, gear(Slot.PART to 50), fx, Random(3))
        toPlay(g)
        // The pickup sits on the plane's x and y at depth 0.3, so one 0.05 s update must collect
        // it.
        fun take(kind: Int) { g.pickups.add(Pickup(g.px, g.py, 0.3f, kind)); g.update(0.05f) }
        take(0); take(0)
        // Two upgrades take the weapon from 1 to 3.
        assertEquals(3, g.weapon)
        assertTrue(Snd.POWER in fx.sounds)
        // An enemy bullet at the plane costs a heart and a weapon level.
        g.eshots.add(EShot(g.px, g.py, 0.2f, 0f, 0f, -1f)); g.update(0.05f)
        // A single hit takes hearts from 3 to 2 and the weapon from 3 to 2.
        assertEquals(2, g.hp); assertEquals(2, g.weapon)
        take(2); assertEquals(3, g.hp)
        take(2); assertEquals(3, g.hp)   // no more than max
        take(1)
        // PART 50 scales the 8 s rapid-fire time by 1.5, giving 12 s.
        assertEquals(1.5f * 8f, g.rapidMax, 1e-4f)
        // 12 s less at most one 0.05 s step of countdown.
        assertTrue(g.rapidT > 11.9f)
        repeat(3) { take(0) }
        // Three more upgrades take it from 2 to 5, the top level.
        assertEquals(5, g.weapon)
        val score = g.score
        take(0); assertEquals(score + 500, g.score)   // past the top level it scores
    }

    @Test fun gearFeedsPlay() {
        val plain = Game(sky, 1, Stats.of(emptyList()), RecordingFx(), Random(4))
        val geared = Game(sky, 1, gear(Slot.GUN to 100, Slot.WING to 50, Slot.ARMOR to 2, Slot.PART to 25), RecordingFx(), Random(4))
        // ARMOR power 2 adds two hearts, so 3 becomes 5.
        assertEquals(3, plain.hp); assertEquals(5, geared.hp)
        // PART 25 scales 8 s by 1.25, giving 10 s.
        assertEquals(1.25f * 8f, geared.rapidMax, 1e-4f)
        // Both games use seed 4 and the same inputs, so only the gear differs: a full-right steer
        // and one step.
        for (g in listOf(plain, geared)) { toPlay(g); g.steer(1f, 0f); g.update(0.05f) }
        assertEquals(1f, plain.shots.first().dmg, 1e-4f)
        // GUN 100 doubles shot damage from 1 to 2.
        assertEquals(2f, geared.shots.first().dmg, 1e-4f)
        assertTrue(geared.px > plain.px * 1.4f)
    }
}
