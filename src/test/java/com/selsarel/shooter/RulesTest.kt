/*
 * Checks Save's progress and item rules and Loot's grade odds and power without any screen.
 * Robolectric supplies the application Context that Save needs for its preferences. Save is reset
 * and then initialised first, since its state is process-wide.
 */
package com.selsarel.shooter

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowLooper
import kotlin.random.Random

@RunWith(AndroidJUnit4::class)
class RulesTest {
    @Test fun saveKeepsTheHighestStageAndBestScoreAndOpensInOrder() {
        freshSave()
        // No activity runs here, so init must be called by hand after the reset.
        Save.init(ApplicationProvider.getApplicationContext())
        assertTrue(Save.levelOpen(0, 1)); assertFalse(Save.levelOpen(0, 2))
        // finish returns true only when the score beats the stored best: 500 gives true, then 400
        // gives false.
        assertTrue(Save.finish(0, 1, 500, true))
        assertFalse(Save.finish(0, 1, 400, true))
        assertEquals(500, Save.best(0, 1))
        assertFalse(Save.finish(0, 2, 0, false))   // a loss clears nothing
        assertEquals(1, Save.cleared(0))
        // Clearing 4 and then 3 still leaves 4 as the highest cleared, and that opens level 5 but
        // not 6.
        Save.finish(0, 4, 10, true); Save.finish(0, 3, 10, true)
        assertEquals(4, Save.cleared(0))
        assertTrue(Save.levelOpen(0, 5)); assertFalse(Save.levelOpen(0, 6))
        assertFalse(Save.mapOpen(1)); assertFalse(Save.levelOpen(1, 1))
        // Clearing level 5 of map 0 opens map 1 but not map 2.
        Save.finish(0, 5, 10, true)
        assertTrue(Save.mapOpen(1)); assertTrue(Save.levelOpen(1, 1)); assertFalse(Save.mapOpen(2))

        // A new item fills only an empty slot.
        val a = Item(Save.newId(), Slot.PART, Grade.COMMON, 10, "a")
        val b = Item(Save.newId(), Slot.PART, Grade.EPIC, 40, "b")
        // newId hands out consecutive ids.
        assertEquals(a.id + 1, b.id)
        Save.addItem(a); Save.addItem(b)
        // a came first into the empty PART slot, so the stronger EPIC b stays unequipped.
        assertEquals(a, Save.equipped(Slot.PART))
        assertNull(Save.equipped(Slot.GUN))
        // a's power 10 gives itemDur 1 + 10/100 = 1.1.
        assertEquals(1.1f, Save.stats().itemDur, 1e-4f)
        // Lets Compose apply the state writes above before the sandbox moves on to the next test.
        ShadowLooper.idleMainLooper()
    }

    @Test fun lootChancesSumTo100AndLaterMapsMoveShareOffCommon() {
        for (map in Maps.all.indices) for (level in 1..Maps.LEVELS)
            // Every map and every level from 1 to LEVELS must sum to 100 within 1e-9.
            assertEquals(100.0, Loot.chances(map, level).sum(), 1e-9)
        // Map 0 level 1: 70/25/5, so items of the third entry or better come 5% of the time.
        assertArrayEquals(doubleArrayOf(70.0, 25.0, 5.0, 0.0, 0.0), Loot.chances(0, 1), 1e-9)
        // Map 2 level 5 moves share from the first entry into the higher ones.
        assertArrayEquals(doubleArrayOf(44.0, 35.0, 16.0, 5.0, 0.0), Loot.chances(2, 5), 1e-9)
        assertArrayEquals(doubleArrayOf(67.0, 26.0, 7.0, 0.0, 0.0), Loot.chances(1, 1), 1e-9)
        // The first argument becomes the id, and the power is Loot.power for the rolled slot and
        // grade with the same 3 and 9.
        val item = Loot.roll(7, 3, 9, Random(5))
        assertEquals(7, item.id)
        assertEquals(Loot.power(item.slot, item.grade, 3, 9), item.power)
        assertTrue(Loot.power(Slot.GUN, Grade.LEGEND, 4, 10) > Loot.power(Slot.GUN, Grade.LEGEND, 0, 1))
    }
}
