/*
 * Plays level 1 of the first map inside the real activity, with native graphics so Renderer can
 * draw into a Bitmap. The tests read GameView's private game and renderer through field(), and
 * they start and stop its thread by calling surfaceCreated and surfaceDestroyed by hand. They then
 * feed accelerometer events and touches. One test checks pausing on the pause button, on back and
 * on a lifecycle drop, and leaving through exit. The other plays a clear out, then checks what
 * Save recorded and the result screen's loot box.
 */
package com.selsarel.shooter

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.RectF
import android.hardware.Sensor
import android.view.MotionEvent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.selsarel.shooter.game.Game
import com.selsarel.shooter.game.GameView
import com.selsarel.shooter.game.Renderer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w800dp-h400dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PlayTest {
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * waitForIdle lets the GameView attach to the window before gameView() searches for it.
     */
    private fun openLevel1() = launchApp().also {
        compose.onNodeWithText("하늘").performClick()
        compose.onNodeWithText("레벨 1").performClick()
        compose.waitForIdle()
    }

    // The host's part: a surface starts GameView's thread, and taps land where Renderer drew the buttons.
    private fun GameView.tap(btn: (Renderer) -> RectF) {
        // Button rects are read only after one draw, so draw once into a bitmap the size of the
        // view, with dt 0.
        val r = field<Renderer>("renderer")
        r.draw(Canvas(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)), field("game"), 0f)
        val b = btn(r)
        // A single ACTION_DOWN at the rect's centre counts as the tap.
        onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, b.centerX(), b.centerY(), 0))
    }

    @Test fun playRunsSteersPausesAndExits() {
        val app = openLevel1()
        val view = app.gameView()
        val game = view.field<Game>("game")
        assertEquals(Game.State.READY, game.state)
        // Polls for up to 5 s of wall time until the thread has run 0.2 s of game time.
        view.surfaceCreated(view.holder)
        val until = System.currentTimeMillis() + 5000
        while (game.stateT < 0.2f && System.currentTimeMillis() < until) Thread.sleep(20)
        // Once the surface is gone the game is expected to be paused, so later steps first tap
        // resume.
        view.surfaceDestroyed(view.holder)
        assertTrue(game.stateT >= 0.2f)
        assertTrue(game.paused)

        // Tilt: the pose while READY is the neutral one, a roll after it steers.
        fun tilt(x: Float, y: Float) = view.onSensorChanged(SensorEventBuilder.newBuilder()
            .setSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)).setTimestamp(0)
            .setValues(floatArrayOf(x, y, 9.3f)).build())
        tilt(0f, 0f)
        view.tap { it.resumeBtn }
        assertFalse(game.paused)
        // The thread is stopped, so the test steps the game itself: 62 × 0.05 s reaches PLAY, as
        // in GameTest.
        repeat(62) { game.update(0.05f) }
        assertEquals(Game.State.PLAY, game.state)
        // A roll of 3 on x and y away from the zero pose recorded above must move the steering
        // target.
        tilt(3f, 3f)
        assertNotEquals(0f, game.tx)
        // No accelerometer here: touch steers too.
        view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, view.width * 0.9f, view.height * 0.5f, 0))
        // A touch at 0.9 of the width is expected to give 0.96 × XR, not 0.9 × XR.
        assertEquals(0.96f * Game.XR, game.tx, 1e-3f)

        view.tap { it.pauseBtn }
        assertTrue(game.paused)
        view.tap { it.resumeBtn }
        // Back during play pauses the game instead of leaving the screen.
        app.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        assertTrue(game.paused)
        view.tap { it.resumeBtn }
        // Dropping to STARTED pauses the game. Back at RESUMED it is still paused, and the exit
        // button leads to the map screen.
        app.moveToState(Lifecycle.State.STARTED)
        assertTrue(game.paused)
        app.moveToState(Lifecycle.State.RESUMED)
        view.tap { it.exitBtn }
        compose.onNodeWithText("☁️ 하늘").assertExists()
    }

    @Test fun aClearIsSavedAndTheBoxOpensOnTheResultScreen() {
        val app = launchApp()
        // LEGEND gun 3000 and armor 50 match GameTest's winning gear, so playOut clears level 1.
        Save.addItem(Item(Save.newId(), Slot.GUN, Grade.LEGEND, 3000, "시험 총"))
        Save.addItem(Item(Save.newId(), Slot.ARMOR, Grade.LEGEND, 50, "시험 갑옷"))
        // Every slot is filled, so the loot always takes the swap path.
        Save.addItem(Item(Save.newId(), Slot.WING, Grade.COMMON, 1, "시험 날개"))
        Save.addItem(Item(Save.newId(), Slot.PART, Grade.COMMON, 1, "시험 부품"))
        compose.onNodeWithText("하늘").performClick()
        compose.onNodeWithText("레벨 1").performClick()
        compose.waitForIdle()
        val view = app.gameView()
        val game = view.field<Game>("game")
        // The game was built from the Stats of the equipped items.
        assertEquals(Save.stats(), game.stats)
        // The run is played out on the test thread before the surface exists, so no game thread
        // steps it at the same time.
        game.playOut()
        assertTrue(game.cleared)
        // Only with the thread running does the finished run reach the result screen; wait up to 5
        // s for its text.
        view.surfaceCreated(view.holder)
        compose.waitUntil(5000) { compose.onAllNodesWithText("통과! 🎉").fetchSemanticsNodes().isNotEmpty() }
        view.surfaceDestroyed(view.holder)

        // Level 1 is now the highest cleared level, and the run's score is its best.
        assertEquals(1, Save.cleared(0))
        assertEquals(game.score, Save.best(0, 1))
        // Four seeded items plus one loot item make 5, and the loot is the newest.
        assertEquals(5, Save.items().size)
        val item = Save.items().last()
        // The score uses grouping commas and is marked as a best, since it is the first clear.
        compose.onNodeWithText("점수 ${"%,d".format(game.score)}  · 최고 기록!").assertExists()
        compose.onNodeWithText("다음 레벨 ▶").assertExists()
        // A few background pixels along the top edge, where nothing but the screen's sky is drawn.
        fun background(): List<Int> {
            compose.waitForIdle()
            val shot = app.screenshot()
            // Three points at quarter widths, 5 px below the top.
            return listOf(1, 2, 3).map { shot.getPixel(shot.width * it / 4, 5) }
        }
        val before = background()
        compose.onNodeWithText("🎁").performClick()
        // The test clock is advanced by hand: 1.1 s reveals the item's name, and 1 s more ends the
        // effect, after which the background must equal the pixels from before the tap.
        compose.mainClock.advanceTimeBy(1100)
        compose.onNodeWithText(item.name).assertExists()
        compose.mainClock.advanceTimeBy(1000)
        assertEquals(before, background())
        compose.onNodeWithText("이걸로 바꾸기", substring = true).performClick()
        // The swap button equips the loot in its slot at once.
        assertEquals(item, Save.equipped(item.slot))
        compose.onNodeWithText("✔ 바로 장착했어요").assertExists()
        compose.onNodeWithText("이걸로 바꾸기", substring = true).assertDoesNotExist()
        // Back from the result screen leads to the map screen.
        app.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        compose.onNodeWithText("☁️ 하늘").assertExists()
    }
}
