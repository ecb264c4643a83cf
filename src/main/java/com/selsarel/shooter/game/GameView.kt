/*
 * Runs the game on a SurfaceView: surfaceCreated registers the accelerometer and starts a loop
 * thread that updates Game with clamped steps, draws it and paces frames near 16 ms, while
 * surfaceDestroyed stops the loop. Accelerometer samples are remapped for display rotation,
 * smoothed and turned into roll and pitch, which set a neutral pose while READY and steer
 * afterwards. Touch drives the pause, resume and exit buttons, and steers only when no
 * accelerometer exists.
 */
package com.selsarel.shooter.game

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Build
import android.view.MotionEvent
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.WindowManager
import kotlin.math.atan2
import kotlin.math.sqrt

/**
 * Surface host: runs the [Game] simulation and the [Renderer] on a dedicated
 * thread, reads the accelerometer for steering, and routes touch input
 * (touch doubles as steering fallback).
 */
@SuppressLint("ViewConstructor")
class GameView(
    context: Context,
    private val game: Game,
    private val onExit: () -> Unit,
    private val onFinish: () -> Unit,
) : SurfaceView(context), SurfaceHolder.Callback, SensorEventListener, Runnable {

    private val renderer = Renderer(resources.displayMetrics.density)

    private val sensors = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    /**
     * Null when the device has none, which turns on touch steering.
     */
    private val accel = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)

    // calibrated neutral gravity direction (per-display rotation aware)
    private var calibrated = false
    private var baseRoll = 0f
    private var basePitch = 0f
    // filtered gravity vector in screen frame (portrait-relative)
    private var fx = 0f; private var fy = 0f; private var fz = 9.8f
    private var hasSample = false
    private var rot = 1 // 0=0°,1=90°,2=180°,3=270°
    /**
     * Sensor events left before rotation is queried again; starting at 0 makes the first event
     * query it.
     */
    private var rotCheck = 0

    /**
     * Set on the UI thread and read by the loop thread.
     */
    @Volatile private var running = false
    private var thread: Thread? = null
    private var reported = false

    init {
        holder.addCallback(this)
        isFocusable = true
    }

    // ---------- lifecycle ----------

    override fun surfaceCreated(h: SurfaceHolder) {
        if (accel != null) sensors.registerListener(this, accel, SensorManager.SENSOR_DELAY_GAME)
        running = true
        thread = Thread(this, "game").also { it.start() }
    }

    override fun surfaceChanged(h: SurfaceHolder, f: Int, w: Int, ht: Int) {}

    override fun surfaceDestroyed(h: SurfaceHolder) {
        sensors.unregisterListener(this)
        running = false
        // Nothing unpauses on surfaceCreated, so the game comes back paused.
        game.paused = true  // signal; join bounded
        // Waits at most 500 ms for the loop to end.
        try { thread?.join(500) } catch (_: InterruptedException) {}
        thread = null
    }

    // ---------- loop ----------

    override fun run() {
        var last = System.nanoTime()
        while (running) {
            val now = System.nanoTime()
            // A 200 ms stall becomes 0.05 s, so one update never jumps far; a negative gap becomes
            // 0.
            val dt = ((now - last) / 1_000_000_000f).coerceIn(0f, 0.05f)
            last = now
            game.update(dt)

            var c: Canvas? = null
            try {
                // A failure here skips drawing this frame while the game still updates.
                c = holder.lockHardwareCanvas()
            } catch (_: Exception) {
                c = null
            }
            if (c != null) {
                // Zero step while paused; finally releases the canvas even if drawing throws.
                try { renderer.draw(c, game, if (game.paused) 0f else dt) }
                finally { try { holder.unlockCanvasAndPost(c) } catch (_: Exception) {} }
            }

            if (game.finished && !reported) {
                reported = true
                post { onFinish() }
            }

            val spent = (System.nanoTime() - now) / 1_000_000
            // Sleeps the rest of a 16 ms frame, so 6 ms of work sleeps 10 ms.
            if (spent < 16L) try { Thread.sleep(16 - spent) } catch (_: InterruptedException) {}
        }
    }

    // ---------- tilt steering ----------

    @Suppress("DEPRECATION")
    private fun rotation(): Int = try {
        // Falls back to 1 when no display is attached or the lookup throws.
        if (Build.VERSION.SDK_INT >= 30) context.display?.rotation ?: 1
        else (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager)
            .defaultDisplay.rotation
    } catch (e: Exception) { 1 }

    override fun onSensorChanged(e: SensorEvent) {
        if (rotCheck-- <= 0) { rot = rotation(); rotCheck = 60 }
        val ax = e.values[0]; val ay = e.values[1]; val az = e.values[2]
        // map device axes to portrait-upright screen axes
        val (sx, sy, sz) = when (rot) {
            1 -> Triple(-ay, ax, az)
            2 -> Triple(-ax, -ay, az)
            3 -> Triple(ay, -ax, az)
            else -> Triple(ax, ay, az)
        }
        // The first sample is taken whole, and later ones move a quarter of the way, so fx at 0
        // heading toward 4 becomes 1.
        val a = if (hasSample) 0.25f else 1f
        fx += (sx - fx) * a; fy += (sy - fy) * a; fz += (sz - fz) * a
        hasSample = true

        // roll L/R: gravity x in screen frame. pitch F/B: gravity y/z
        val roll = Math.toDegrees(atan2(-fx.toDouble(), sqrt((fy * fy + fz * fz).toDouble()))).toFloat()
        val pitch = Math.toDegrees(atan2(fy.toDouble(), fz.toDouble())).toFloat()

        // track the neutral pose while READY
        if (game.state == Game.State.READY) {
            // The first READY sample seeds the baseline, and later ones ease it 15% toward the
            // current pose.
            if (!calibrated) { baseRoll = roll; basePitch = pitch; calibrated = true }
            baseRoll += (roll - baseRoll) * 0.15f
            basePitch += (pitch - basePitch) * 0.15f
            return
        }
        var db = pitch - basePitch
        // Wraps the difference into -180..180, e.g. 350 becomes -10.
        if (db > 180f) db -= 360f; if (db < -180f) db += 360f
        // Roll 11° past neutral gives tilt 0.5; pitch 10° above baseline gives dive -0.5.
        val tilt = (roll - baseRoll) / 22f        // 22° of roll per unit
        val dive = -db / 20f
        game.steer(tilt, dive)
    }

    override fun onAccuracyChanged(s: Sensor?, accuracy: Int) {}

    // ---------- touch ----------

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(e: MotionEvent): Boolean {
        if (e.actionMasked == MotionEvent.ACTION_DOWN) {
            // While paused only resume and exit respond, and the touch never reaches steering.
            if (game.paused) {
                if (renderer.resumeBtn.contains(e.x, e.y)) game.paused = false
                else if (renderer.exitBtn.contains(e.x, e.y)) post { onExit() }
                return true
            }
            if (renderer.pauseBtn.contains(e.x, e.y)) { game.paused = true; return true }
        }
        // touch steering only used when there's no accelerometer
        if (accel == null && !game.paused) {
            // Maps the touch to -1.2..1.2 on each axis, with y flipped so the top is positive.
            val nx = (e.x / width - 0.5f) * 2.4f
            val ny = -(e.y / height - 0.5f) * 2.4f
            game.steer(nx, ny)
        }
        return true
    }
}
