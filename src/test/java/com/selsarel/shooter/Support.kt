package com.selsarel.shooter

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import androidx.core.view.children
import androidx.test.core.app.ActivityScenario
import com.selsarel.shooter.game.Fx
import com.selsarel.shooter.game.Game
import com.selsarel.shooter.game.GameView
import com.selsarel.shooter.game.Snd

// Save is a process-wide object: dropping its in-memory state is what a process restart does.
fun freshSave() {
    for (f in listOf("prefs", "cache")) Save::class.java.getDeclaredField(f).apply { isAccessible = true }.set(null, null)
}

fun launchApp(): ActivityScenario<MainActivity> {
    freshSave()
    return ActivityScenario.launch(MainActivity::class.java)
}

fun <T> View.find(cls: Class<T>): T? =
    if (cls.isInstance(this)) cls.cast(this) else (this as? ViewGroup)?.children?.firstNotNullOfOrNull { it.find(cls) }

fun ActivityScenario<MainActivity>.gameView(): GameView {
    var v: GameView? = null
    onActivity { v = it.window.decorView.find(GameView::class.java) }
    return v!!
}

// What the activity shows: its window drawn into a Bitmap.
fun ActivityScenario<MainActivity>.screenshot(): Bitmap {
    lateinit var shot: Bitmap
    onActivity {
        val root = it.window.decorView
        shot = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(shot))
    }
    return shot
}

@Suppress("UNCHECKED_CAST")
fun <T> Any.field(name: String): T = javaClass.getDeclaredField(name).apply { isAccessible = true }.get(this) as T

class RecordingFx : Fx {
    val sounds = ArrayList<Snd>()
    var vibrations = 0
    override fun sound(s: Snd) { sounds.add(s) }
    override fun vibrate(ms: Long) { vibrations++ }
}

// Plays the player's part: steers at the boss, else at the nearest enemy ahead, stepping until the run ends.
fun Game.playOut(maxSteps: Int = 20_000) {
    repeat(maxSteps) {
        if (finished) return
        val target = boss ?: enemies.filter { it.z > 0f }.minByOrNull { it.z }
        if (target != null) steer(target.x / Game.XR, target.y / Game.YR) else steer(0f, 0f)
        update(0.05f)
    }
}
