/*
 * Runs the real activity on a Robolectric 800×400 dp landscape screen, puts three items into Save
 * and drives the gear screen through filtering, equipping, unequipping and selling. Each step is
 * checked on screen and against Save. freshSave and a recreate then drop Save's memory, so the
 * last checks prove the changes came back from shared preferences. coins reads the stored coin
 * count straight from the "game" preferences file rather than through Save.
 */
package com.selsarel.shooter

import android.content.Context
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.getUnclippedBoundsInRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w800dp-h400dp-land-mdpi")
class GearTest {
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Top edge of a node's bounds; a smaller value means the row sits higher in the list.
     */
    private fun top(text: String) = compose.onNodeWithText(text).getUnclippedBoundsInRoot().top
    private fun coins() = ApplicationProvider.getApplicationContext<Context>()
        .getSharedPreferences("game", Context.MODE_PRIVATE).getInt("coins", 0)

    @Test fun gearScreenFiltersEquipsUnequipsSellsAndKeepsItAll() {
        // launchApp resets Save, so these three items are the only ones.
        val app = launchApp()
        val oldGun = Item(Save.newId(), Slot.GUN, Grade.COMMON, 10, "낡은 기관총")
        val newGun = Item(Save.newId(), Slot.GUN, Grade.RARE, 30, "빛나는 레일건")
        val wing = Item(Save.newId(), Slot.WING, Grade.UNCOMMON, 9, "튼튼한 강철 날개")
        // addItem fills only empty slots: oldGun takes the GUN slot and wing takes WING, while
        // newGun stays unequipped.
        listOf(oldGun, newGun, wing).forEach(Save::addItem)
        compose.onNodeWithText("🛠️ 장비").performClick()
        compose.onNodeWithText("전체 3").assertIsDisplayed()
        // The equipped oldGun's power 10 shows as the attack bonus.
        compose.onNodeWithText("🔫 공격력 +10%").assertExists()
        // No PART item was added, so that slot is shown empty.
        compose.onNodeWithText("⚙️ 부품 칸 비어 있음").assertExists()
        // Grade first, then power.
        assertTrue(top("🔫 빛나는 레일건") < top("🪽 튼튼한 강철 날개"))
        // RARE newGun sits above UNCOMMON wing, which sits above COMMON oldGun.
        assertTrue(top("🪽 튼튼한 강철 날개") < top("🔫 낡은 기관총"))
        // The GUN perk text is followed by the item's power.
        compose.onNodeWithText("총알 피해가 커져요 위력 30").assertExists()

        compose.onNodeWithText("장착").performClick()   // the one unequipped item
        assertEquals(newGun, Save.equipped(Slot.GUN))
        // After the swap, the bonus follows newGun's power 30.
        compose.onNodeWithText("🔫 공격력 +30%").assertExists()

        compose.onNodeWithText("🪽 날개").performClick()
        // With the wing filter on, the guns are hidden and only the wing's button is left.
        compose.onNodeWithText("🔫 빛나는 레일건").assertDoesNotExist()
        compose.onNodeWithText("해제").performClick()
        assertNull(Save.equipped(Slot.WING))
        compose.onNodeWithText("🪽 날개 칸 비어 있음").assertExists()
        compose.onNodeWithText("🪽 날개").performClick()   // a second tap clears the filter
        compose.onNodeWithText("🔫 빛나는 레일건").assertExists()

        assertTrue(newGun.sellPrice() > oldGun.sellPrice())
        // The sell button's label carries the price, so the two guns must differ for this label to
        // find oldGun alone.
        compose.onNodeWithText("판매 +${oldGun.sellPrice()}💰").performClick()
        compose.onNodeWithText("전체 2").assertIsDisplayed()
        assertEquals(listOf(newGun, wing), Save.items())
        // The coin count equals exactly one sale, so it started at zero.
        assertEquals(oldGun.sellPrice(), coins())

        freshSave()
        // Save's memory was dropped, so everything below must have been written to storage.
        app.recreate()
        compose.onNodeWithText("🛠️ 장비").performClick()
        compose.onNodeWithText("전체 2").assertIsDisplayed()
        assertEquals(newGun, Save.equipped(Slot.GUN))
        assertNull(Save.equipped(Slot.WING))
        // The back arrow leaves the gear screen for home.
        compose.onNodeWithText("←").performClick()
        compose.onNodeWithText("🛠️ 장비").assertIsDisplayed()
    }
}
