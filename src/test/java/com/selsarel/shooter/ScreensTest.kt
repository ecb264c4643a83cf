/*
 * Drives navigation between home, the map screens and their level grids through the real activity.
 * Clears written with Save.finish during a test must show up on these screens, lock and unlock
 * maps and levels, and fill in the best score. Both system back and the home button must return
 * home.
 */
package com.selsarel.shooter

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w800dp-h400dp-land-mdpi")
class ScreensTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun mapCardOpensItsLevelGridAndBackReturnsHome() {
        val app = launchApp()
        compose.onNodeWithText("하늘").performClick()
        compose.onNodeWithText("☁️ 하늘").assertIsDisplayed()
        // At first only level 1 is open, and level 2 shows a lock.
        compose.onNodeWithText("레벨 1").assertIsDisplayed()
        compose.onNodeWithText("🔒 2").assertIsDisplayed()
        // 3 + 4 + 3 tiles make the ten levels; level 1's 5% matches Loot.chances(0, 1).
        compose.onAllNodesWithText("희귀 이상 5%").assertCountEquals(3)
        compose.onAllNodesWithText("희귀 이상 15%").assertCountEquals(4)
        compose.onAllNodesWithText("희귀 이상 30%").assertCountEquals(3)
        compose.onNodeWithText("← 홈").performClick()
        compose.onNodeWithText("🛠️ 장비").assertIsDisplayed()

        compose.onNodeWithText("하늘").performClick()
        compose.onNodeWithText("☁️ 하늘").assertIsDisplayed()
        app.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        compose.onNodeWithText("🛠️ 장비").assertIsDisplayed()
    }

    @Test fun stageFiveOfAMapOpensTheNextMap() {
        launchApp()
        // Map 1 is locked, so the tap leaves the home screen showing.
        compose.onNodeWithText("바다").performClick()   // locked: stays home
        compose.onNodeWithText("🛠️ 장비").assertIsDisplayed()
        // Level 4 alone does not unlock map 1.
        Save.finish(0, 4, 900, true)
        compose.onNodeWithText("바다").performClick()
        compose.onNodeWithText("🛠️ 장비").assertIsDisplayed()
        Save.finish(0, 5, 1234, true)
        // Home shows five of ten levels cleared for the first map.
        compose.onNodeWithText("5 / 10").assertIsDisplayed()
        compose.onNodeWithText("하늘").performClick()
        compose.onAllNodesWithText("✔ 통과").assertCountEquals(5)
        // The best score 1234 is shown with a grouping comma.
        compose.onNodeWithText("최고 1,234").assertIsDisplayed()
        // The level after the highest cleared opens, and the one after it stays locked.
        compose.onNodeWithText("레벨 6").assertIsDisplayed()
        compose.onNodeWithText("🔒 7").assertIsDisplayed()
        compose.onNodeWithText("← 홈").performClick()
        compose.onNodeWithText("바다").performClick()
        compose.onNodeWithText("🌊 바다").assertIsDisplayed()
    }
}
