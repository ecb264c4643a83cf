/*
 * Draws one game frame onto an Android Canvas from a Game snapshot, projecting world points (x, y,
 * z) to the screen with a perspective in which objects shrink as z grows. draw is the only entry
 * point: it first sets the per-frame layout state (w, h, unit, horizon, camera) that every
 * projection helper reads, so the helpers give meaningful results only after draw has set them.
 * The world, objects, aim and player are drawn inside a saved canvas that screen shake may
 * translate, while the hurt tint, HUD and pause screen come after the restore and stay still.
 * Three shared Paints and one Path are reused by every drawing step, so each step sets the color,
 * alpha, shader or text settings it needs and resets alpha after fading. The HUD and pause screen
 * also fill button rectangles that input code can hit-test.
 */
package com.selsarel.shooter.game

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Shader
import com.selsarel.shooter.GameMap
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sin

/** 월드 좌표(x, y, z)를 원근 투영해 그리는 2D 렌더러. */
class Renderer(private val density: Float) {

    /**
     * Shared by every draw step; any change to alpha or shader persists into later draws unless
     * reset, which is why several steps set alpha back to 255.
     */
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG)
    private val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private val text = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE; isFakeBoldText = true }
    /**
     * Reused by tri, hex and the player hull; each resets it before building a shape, so its
     * contents are only valid until the next of those calls.
     */
    private val path = Path()

    /**
     * Overwritten at the start of every draw; unit is the pixels per world unit at z = 0 (55% of
     * the canvas height) and horizon is the screen row where y equals camY.
     */
    private var w = 1f; private var h = 1f; private var unit = 1f; private var horizon = 1f
    private var camX = 0f; private var camY = 0f
    /**
     * Cached sky gradient; shaderKey records the height and map it was built for.
     */
    private var skyShader: LinearGradient? = null
    private var shaderKey = 0
    /**
     * Sum of all frame deltas; it drives shake, blinking, pulsing, rotation and ground scrolling.
     */
    private var time = 0f

    /** HUD·일시정지 화면의 버튼 영역. */
    val pauseBtn = RectF(); val resumeBtn = RectF(); val exitBtn = RectF()

    private val camD = 2.2f

    /**
     * Perspective factor: z = 0 gives 1 and z = 2.2 gives 0.5. The denominator is held at or above
     * 0.3, so z at or behind -camD does not divide by zero or flip sign; for example z = -2.2
     * gives 2.2 / 0.3 ≈ 7.33.
     */
    private fun scale(z: Float): Float = camD / max(0.3f, camD + z)
    /**
     * Offset from the camera, scaled by depth and unit, then centred; for example w = 1000, unit =
     * 550, camX = 0, x = 1 and z = 0 give 500 + 550 = 1050.
     */
    private fun sx(x: Float, z: Float): Float = w / 2 + (x - camX) * scale(z) * unit
    /**
     * Subtracted because screen y grows downward; a point at y = camY lands on the horizon at
     * every depth.
     */
    private fun sy(y: Float, z: Float): Float = horizon - (y - camY) * scale(z) * unit
    private fun sp(dp: Float): Float = dp * density

    fun draw(c: Canvas, g: Game, dt: Float) {
        time += dt
        w = c.width.toFloat(); h = c.height.toFloat()
        unit = h * 0.55f
        horizon = h * 0.50f
        // 카메라는 플레이어 위치를 일부(35%)만 따라간다.
        camX = g.px * 0.35f; camY = g.py * 0.35f

        c.save()
        // Two sine frequencies give an uneven jitter whose size is proportional to g.shake; the
        // later restore removes it before the HUD is drawn.
        if (g.shake > 0) c.translate(sin(time * 90f) * g.shake * sp(14f), sin(time * 70f) * g.shake * sp(10f))
        drawWorld(c, g)
        drawObjects(c, g)
        // The reticle appears only during live, unpaused play, and the ship is hidden once the
        // state is DEAD.
        if (g.state == Game.State.PLAY && !g.paused) drawAim(c, g)
        if (g.state != Game.State.DEAD) drawPlayer(c, g)
        c.restore()

        // Tint alpha is hurtFlash × 400, capped at 140: 0.2 gives 80, and 0.5 gives 200, which is
        // clamped to 140.
        if (g.hurtFlash > 0f) c.drawColor(Color.argb((g.hurtFlash * 400).toInt().coerceAtMost(140), 255, 30, 30))
        drawHud(c, g)
        // Drawn last so it covers the HUD; resumeBtn and exitBtn are only updated on frames where
        // this runs.
        if (g.paused) drawPause(c)
    }

    // ---------- 월드 ----------
    private fun drawWorld(c: Canvas, g: Game) {
        val m = g.map
        // 그라디언트는 맵이나 화면 높이가 바뀔 때만 새로 만든다.
        val key = h.toInt() * 31 + m.id
        // The gradient runs from the top edge down to the horizon, so it has to be rebuilt when
        // the height or the map changes.
        if (skyShader == null || shaderKey != key) {
            skyShader = LinearGradient(0f, 0f, 0f, horizon, m.skyTop, m.skyBottom, Shader.TileMode.CLAMP)
            shaderKey = key
        }
        fill.shader = skyShader
        c.drawRect(0f, 0f, w, h, fill)
        // Cleared so later fills use their plain colour instead of the gradient.
        fill.shader = null

        val groundY = -1.5f
        if (m.ground != null) {
            // The ground plane sits at y = -1.5; its top edge is taken at z = 135, where scale is
            // about 0.016, which puts it just below the horizon.
            val top = sy(groundY, 135f)
            fill.color = m.ground
            // Spans well beyond the canvas on each side so a shaken canvas shows no bare edge.
            c.drawRect(-w, top, w * 2, h * 2, fill)
            // 앞으로 흘러가는 가로줄
            stroke.color = m.line; stroke.strokeWidth = sp(1.5f)
            val step = 3f
            // The offset is (speed × time) mod 3, so the lines slide toward the viewer and wrap
            // every 3 units; with off = 1 they sit at FAR + 2, FAR - 1 and so on, down to just
            // above z = -1.5.
            val off = (g.speed * time) % step
            var z = Game.FAR + step - off
            while (z > -1.5f) {
                val y = sy(groundY, z)
                // Lines thicken as they come closer: at z = 0 the width is 1dp + 3dp = 4dp.
                stroke.strokeWidth = sp(1f) + scale(z) * sp(3f)
                c.drawLine(-w, y, w * 2, y, stroke)
                z -= step
            }
            // 소실점까지 모이는 원근 격자(세로줄)
            stroke.strokeWidth = sp(1.2f)
            // x goes from -12 to 12 in steps of 1.5, giving 17 lines that run from FAR to z = -1.4
            // and converge toward the centre.
            var x = -12f
            while (x <= 12f) {
                c.drawLine(sx(x, Game.FAR), sy(groundY, Game.FAR), sx(x, -1.4f), sy(groundY, -1.4f), stroke)
                x += 1.5f
            }
        }

        // A map without ground is drawn as space, with star streaks; otherwise decor is drawn as
        // clouds.
        val space = m.ground == null
        // Far items are drawn first so nearer ones paint over them.
        for (d in g.decor.sortedByDescending { it.z }) {
            val s = scale(d.z)
            val x = sx(d.x, d.z); val y = sy(d.y, d.z)
            if (space) {
                fill.color = m.decor
                // Stars fade in over the first 10 units after FAR: at z = FAR the alpha is 0, at
                // FAR - 5 it is 127, and from FAR - 10 onward it is 255.
                fill.alpha = (255 * ((Game.FAR - d.z) / 10f).coerceAtMost(1f)).toInt().coerceIn(0, 255)
                val r = max(sp(1f), sp(6f) * s)
                // 빠르게 지나가는 별 → 광속 줄무늬
                stroke.color = m.decor; stroke.alpha = fill.alpha / 2; stroke.strokeWidth = r
                // The tail point is 3 units deeper, so each streak trails back toward the
                // vanishing point; it is drawn at half the star's alpha.
                val x2 = sx(d.x, d.z + 3f); val y2 = sy(d.y, d.z + 3f)
                c.drawLine(x, y, x2, y2, stroke)
                c.drawCircle(x, y, r, fill)
            } else {
                // 납작한 구름
                val fade = ((Game.FAR - d.z) / 8f).coerceAtMost(1f) * ((d.z + 1.5f) / 4f).coerceAtMost(1f)
                // The fade scales the decor colour's own alpha rather than replacing it.
                fill.color = m.decor; fill.alpha = (Color.alpha(m.decor) * fade).toInt().coerceIn(0, 255)
                val r = d.w * s * unit
                c.drawOval(x - r * 1.6f, y - r * 0.55f, x + r * 1.6f, y + r * 0.55f, fill)
                c.drawOval(x - r * 0.8f, y - r * 0.9f, x + r * 0.9f, y + r * 0.3f, fill)
            }
        }
        // Fill and stroke are shared, so alpha is restored to full for later draws.
        fill.alpha = 255; stroke.alpha = 255
    }

    // ---------- 오브젝트 ----------
    private fun drawObjects(c: Canvas, g: Game) {
        // 적 (멀리 있는 것부터)
        for (e in g.enemies.sortedByDescending { it.z }) drawEnemy(c, e)

        for (p in g.pickups) drawPickup(c, p)

        for (b in g.eshots) {
            val s = scale(b.z); val x = sx(b.x, b.z); val y = sy(b.y, b.z)
            // Kept at 3dp or more so distant shots stay visible; the three circles give a glow, a
            // core and a white centre.
            val r = (0.07f * s * unit).coerceAtLeast(sp(3f))
            fill.color = Color.argb(110, 255, 40, 90); c.drawCircle(x, y, r * 1.9f, fill)
            fill.color = Color.rgb(255, 60, 110); c.drawCircle(x, y, r, fill)
            fill.color = Color.WHITE; c.drawCircle(x, y, r * 0.45f, fill)
        }

        for (s in g.shots) {
            val x = sx(s.x, s.z); val y = sy(s.y, s.z)
            when (s.kind) {
                1 -> { // 레이저 — 길게 뻗는 빛줄기
                    stroke.color = Color.rgb(120, 240, 255)
                    stroke.strokeWidth = (scale(s.z) * 0.05f * unit).coerceAtLeast(1.5f * density)
                    // The far end is 2.5 units nearer the viewer, so the beam stretches out of the
                    // screen toward the player.
                    val x2 = sx(s.x, s.z - 2.5f)
                    val y2 = sy(s.y, s.z - 2.5f)
                    c.drawLine(x, y, x2, y2, stroke)
                }
                2 -> { // 미사일 — 빛나는 불덩이
                    val r = (scale(s.z) * 0.13f * unit).coerceAtLeast(sp(4f))
                    fill.color = Color.argb(120, 255, 140, 0); c.drawCircle(x, y, r * 1.7f, fill)
                    fill.color = Color.rgb(255, 170, 40); c.drawCircle(x, y, r, fill)
                    fill.color = Color.rgb(255, 245, 200); c.drawCircle(x, y, r * 0.5f, fill)
                }
                else -> { // 기관포 탄
                    val r = (scale(s.z) * 0.045f * unit).coerceAtLeast(sp(2f))
                    fill.color = Color.rgb(255, 230, 90)
                    c.drawOval(x - r, y - r * 1.8f, x + r, y + r * 1.8f, fill)
                }
            }
        }

        // 파편
        for (p in g.parts) {
            val s = scale(p.z); fill.color = p.color
            // Alpha follows the remaining life ratio; for example, life 0.3 of max 0.6 gives 127.
            fill.alpha = (255 * (p.life / p.max)).toInt().coerceIn(0, 255)
            c.drawCircle(sx(p.x, p.z), sy(p.y, p.z), (p.size * s * unit).coerceAtLeast(1.5f * density), fill)
        }
        fill.alpha = 255

        // 플로팅 텍스트
        text.textAlign = Paint.Align.CENTER
        for (f in g.floaters) {
            text.textSize = sp(18f); text.color = f.color
            // Text stays fully opaque while life is at least 0.5, then fades; life 0.25 gives 127.
            text.alpha = (255 * (f.life * 2f).coerceAtMost(1f)).toInt().coerceIn(0, 255)
            // Text rises as life drops: at life 1.3 the rise is 0, and at life 0.3 it is 30dp.
            val rise = (1.3f - f.life) * sp(30f)
            c.drawText(f.text, sx(f.x, f.z), sy(f.y, f.z) - rise, text)
        }
        text.alpha = 255
    }

    private fun drawEnemy(c: Canvas, e: Enemy) {
        val s = scale(e.z); val x = sx(e.x, e.z); val y = sy(e.y, e.z)
        val r = e.r * s * unit
        // Enemies smaller than half a pixel are skipped entirely.
        if (r < 0.5f) return
        // While flashing, only the body turns white; the darker parts keep their shade of the base
        // colour.
        val body = if (e.flash > 0f) Color.WHITE else e.color
        val dark = darker(e.color)
        c.save(); c.translate(x, y)
        // Types 0 to 3 each have their own shape, and any other type value gets the large winged
        // hex design.
        when (e.type) {
            0 -> {
                fill.color = dark
                tri(c, -r * 1.3f, r * 0.1f, 0f, -r * 0.25f, 0f, r * 0.3f)
                tri(c, r * 1.3f, r * 0.1f, 0f, -r * 0.25f, 0f, r * 0.3f)
                fill.color = body; c.drawCircle(0f, 0f, r * 0.45f, fill)
                fill.color = Color.rgb(255, 235, 120); c.drawCircle(0f, 0f, r * 0.16f, fill)
            }
            1 -> {
                fill.color = dark; c.drawRoundRect(-r * 1.2f, -r * 0.15f, r * 1.2f, r * 0.2f, r * 0.1f, r * 0.1f, fill)
                fill.color = body; c.drawCircle(0f, 0f, r * 0.5f, fill)
                c.drawCircle(-r * 0.9f, r * 0.05f, r * 0.22f, fill)
                c.drawCircle(r * 0.9f, r * 0.05f, r * 0.22f, fill)
                fill.color = Color.rgb(255, 80, 80); c.drawCircle(0f, 0f, r * 0.18f, fill)
            }
            2 -> {
                fill.color = body
                // The spin angle advances 400 degrees per unit of e.t.
                c.rotate((e.t * 400) % 360)
                // Each pass adds another 90° inside the saved state, placing four blades.
                // drawEnemy's save/restore undoes all the rotations.
                repeat(4) { c.rotate(90f); tri(c, 0f, -r * 1.1f, -r * 0.25f, 0f, r * 0.25f, 0f) }
                fill.color = dark; c.drawCircle(0f, 0f, r * 0.35f, fill)
            }
            3 -> {
                fill.color = dark; hex(c, r * 1.05f)
                fill.color = body; hex(c, r * 0.8f)
                fill.color = Color.rgb(255, 210, 80); c.drawCircle(0f, 0f, r * 0.25f, fill)
                // HP 바
                hpBar(c, r, e.hp / e.maxHp)
            }
            else -> {
                fill.color = dark
                tri(c, -r * 2.1f, r * 0.5f, -r * 0.3f, -r * 0.6f, -r * 0.3f, r * 0.5f)
                tri(c, r * 2.1f, r * 0.5f, r * 0.3f, -r * 0.6f, r * 0.3f, r * 0.5f)
                fill.color = body; hex(c, r)
                fill.color = dark; hex(c, r * 0.6f)
                val glow = sin(time * 6f) * 0.5f + 0.5f
                fill.color = Color.rgb(255, (80 + 120 * glow).toInt(), 60)
                c.drawCircle(-r * 0.3f, -r * 0.1f, r * 0.14f, fill)
                c.drawCircle(r * 0.3f, -r * 0.1f, r * 0.14f, fill)
                fill.color = Color.rgb(255, 240, 200); c.drawCircle(0f, r * 0.25f, r * 0.18f, fill)
            }
        }
        c.restore()
    }

    private fun hpBar(c: Canvas, r: Float, f: Float) {
        // Hidden at full health; f is hp / maxHp, and the green width is 2r × f, so f = 0.25 spans
        // half a radius.
        if (f >= 1f) return
        fill.color = Color.argb(160, 0, 0, 0)
        // Coordinates are relative to the translated enemy centre, so the bar sits just above the
        // body.
        c.drawRect(-r, -r * 1.35f, r, -r * 1.2f, fill)
        fill.color = Color.rgb(120, 230, 90)
        c.drawRect(-r, -r * 1.35f, -r + r * 2 * f.coerceIn(0f, 1f), -r * 1.2f, fill)
    }

    private fun drawPickup(c: Canvas, p: Pickup) {
        val s = scale(p.z); val x = sx(p.x, p.z); val y = sy(p.y, p.z)
        // Radius is at least 5dp; kind 0 and 1 have their own colour and letter, and every other
        // kind shows a heart.
        val r = (0.17f * s * unit).coerceAtLeast(5f * density)
        val (col, label) = when (p.kind) {
            0 -> Color.rgb(255, 152, 0) to "P"
            1 -> Color.rgb(0, 200, 230) to "R"
            else -> Color.rgb(255, 80, 140) to "♥"
        }
        c.save(); c.translate(x, y)
        fill.color = Color.argb(90, Color.red(col), Color.green(col), Color.blue(col))
        // The halo pulses by ±20% of the radius.
        c.drawCircle(0f, 0f, r * 1.6f + sin(time * 8f) * r * 0.2f, fill)
        c.rotate((time * 120) % 360)
        fill.color = col
        c.drawRoundRect(-r, -r, r, r, r * 0.3f, r * 0.3f, fill)
        // The rotation affects only the square; after the restore the label is drawn upright at
        // absolute screen coordinates.
        c.restore()
        text.textAlign = Paint.Align.CENTER; text.textSize = r * 1.3f; text.color = Color.WHITE
        c.drawText(label, x, y + r * 0.45f, text)
    }

    private fun drawAim(c: Canvas, g: Game) {
        // The reticle is projected at a fixed depth of 14 using the player's x and y, so it drifts
        // from the ship as the camera follows it.
        val z = 14f; val x = sx(g.px, z); val y = sy(g.py, z)
        val r = sp(16f)
        val target = g.lock
        stroke.strokeWidth = sp(2f)
        // The ring dims when there is a lock, so the red brackets stand out.
        stroke.color = Color.argb(if (target != null) 130 else 200, 255, 255, 255)
        c.drawCircle(x, y, r, stroke)
        // 십자선
        val gap = r * 0.5f
        c.drawLine(x - r * 1.5f, y, x - gap, y, stroke); c.drawLine(x + gap, y, x + r * 1.5f, y, stroke)
        c.drawLine(x, y - r * 1.5f, x, y - gap, stroke); c.drawLine(x, y + gap, x, y + r * 1.5f, stroke)
        // 락온 코너 브래킷
        if (target != null) {
            val tx = sx(target.x, target.z); val ty = sy(target.y, target.z)
            // The bracket half-size is 1.4 × the target's projected radius, and at least 14dp.
            val tr = (target.r * scale(target.z) * unit * 1.4f).coerceAtLeast(14f * density)
            val b = tr * 0.45f
            stroke.color = Color.rgb(255, 60, 60); stroke.strokeWidth = sp(2.5f)
            // For each of the four corners, two short lines of length b point inward along the
            // edges.
            for (sxn in intArrayOf(-1, 1)) for (syn in intArrayOf(-1, 1)) {
                val cx = tx + sxn * tr; val cy = ty + syn * tr
                c.drawLine(cx, cy, cx - sxn * b, cy, stroke)
                c.drawLine(cx, cy, cx, cy - syn * b, stroke)
            }
        }
    }

    private fun drawPlayer(c: Canvas, g: Game) {
        // While invulnerable, the ship is skipped whenever floor(time × 12) is even, so it blinks
        // every 1/12 second.
        if (g.invuln > 0f && (time * 12).toInt() % 2 == 0) return // 무적 깜빡임
        val z = 0f; val x = sx(g.px, z); val y = sy(g.py, z)
        val r = unit * 0.19f
        // A gap of 0.5 between the target x and the current x gives a 14° tilt; the tilt is
        // clamped to ±35°.
        val bank = ((g.tx - g.px) * 28f).coerceIn(-35f, 35f) // 이동 방향으로 기울임
        c.save(); c.translate(x, y); c.rotate(bank)
        // 엔진 불꽃
        val flame = r * (0.35f + sin(time * 40f) * 0.1f)
        fill.color = Color.argb(200, 255, 150, 40); c.drawOval(-r * 0.16f, r * 0.15f, r * 0.16f, r * 0.15f + flame * 1.6f, fill)
        fill.color = Color.argb(230, 255, 240, 150); c.drawOval(-r * 0.08f, r * 0.15f, r * 0.08f, r * 0.15f + flame, fill)
        // 동체
        fill.color = Color.rgb(205, 215, 230)
        // Hull outline: a nose at the top and two swept wings, with the tips at ±1.25r.
        path.reset(); path.moveTo(0f, -r * 0.35f); path.lineTo(r * 1.25f, r * 0.12f)
        path.lineTo(r * 1.2f, r * 0.26f); path.lineTo(0f, r * 0.1f)
        path.lineTo(-r * 1.2f, r * 0.26f); path.lineTo(-r * 1.25f, r * 0.12f); path.close()
        c.drawPath(path, fill)
        fill.color = Color.rgb(150, 165, 190); tri(c, 0f, -r * 0.75f, -r * 0.1f, 0f, r * 0.1f, 0f)
        fill.color = Color.rgb(240, 244, 250); c.drawOval(-r * 0.2f, -r * 0.3f, r * 0.2f, r * 0.25f, fill)
        fill.color = Color.rgb(47, 120, 208); c.drawOval(-r * 0.11f, -r * 0.25f, r * 0.11f, -r * 0.02f, fill)
        // 날개 끝 등
        fill.color = Color.rgb(255, 80, 80); c.drawCircle(-r * 1.22f, r * 0.19f, r * 0.05f, fill)
        fill.color = Color.rgb(80, 255, 120); c.drawCircle(r * 1.22f, r * 0.19f, r * 0.05f, fill)
        c.restore()
    }

    // ---------- HUD ----------
    private fun drawHud(c: Canvas, g: Game) {
        val pad = sp(14f)
        // HP 하트
        text.textAlign = Paint.Align.LEFT; text.textSize = sp(22f)
        // One heart is drawn per max HP slot, filled for each slot below the current hp.
        for (i in 0 until g.stats.maxHp) {
            text.color = if (i < g.hp) Color.rgb(255, 70, 100) else Color.argb(110, 255, 255, 255)
            c.drawText("♥", pad + i * sp(24f), pad + sp(20f), text)
        }
        // 스테이지 진행/보스 바
        val bw = w * 0.34f; val bx = w / 2 - bw / 2; val by = pad + sp(6f)
        if (g.boss != null) {
            fill.color = Color.argb(150, 0, 0, 0); c.drawRoundRect(bx, by, bx + bw, by + sp(12f), sp(6f), sp(6f), fill)
            fill.color = Color.rgb(255, 60, 60)
            // The boss fraction is clamped so the bar never overflows or inverts.
            c.drawRoundRect(bx, by, bx + bw * (g.boss!!.hp / g.boss!!.maxHp).coerceIn(0f, 1f), by + sp(12f), sp(6f), sp(6f), fill)
            text.textAlign = Paint.Align.CENTER; text.textSize = sp(13f); text.color = Color.WHITE
            c.drawText(g.map.bossName, w / 2, by + sp(30f), text)
        } else {
            fill.color = Color.argb(110, 0, 0, 0); c.drawRoundRect(bx, by, bx + bw, by + sp(8f), sp(4f), sp(4f), fill)
            fill.color = Color.rgb(255, 213, 79)
            c.drawRoundRect(bx, by, bx + bw * g.progress, by + sp(8f), sp(4f), sp(4f), fill)
            text.textAlign = Paint.Align.LEFT; text.textSize = sp(13f); text.color = Color.WHITE
            c.drawText("보스", bx + bw + sp(6f), by + sp(9f), text)
        }
        // 일시정지 버튼
        val bs = sp(40f)
        // Recomputed every frame from the canvas width, so its hit area follows the current screen
        // size.
        pauseBtn.set(w - pad - bs, pad - sp(4f), w - pad, pad - sp(4f) + bs)
        fill.color = Color.argb(110, 0, 0, 0); c.drawRoundRect(pauseBtn, sp(10f), sp(10f), fill)
        fill.color = Color.WHITE
        val cx = pauseBtn.centerX(); val cy = pauseBtn.centerY()
        c.drawRect(cx - sp(8f), cy - sp(9f), cx - sp(3f), cy + sp(9f), fill)
        c.drawRect(cx + sp(3f), cy - sp(9f), cx + sp(8f), cy + sp(9f), fill)
        // 점수 & 콤보
        text.textAlign = Paint.Align.RIGHT; text.textSize = sp(22f); text.color = Color.WHITE
        // "%,d" groups the thousands using the default locale's separator.
        c.drawText("%,d".format(g.score), pauseBtn.left - sp(12f), pad + sp(20f), text)
        // The combo appears only from 3 upward, and the multiplier is shown only above 1.
        if (g.combo >= 3) {
            text.textSize = sp(16f); text.color = if (g.mult > 1) Color.rgb(255, 213, 79) else Color.WHITE
            c.drawText("콤보 ${g.combo}${if (g.mult > 1) "  x${g.mult}" else ""}", pauseBtn.left - sp(12f), pad + sp(42f), text)
        }
        // 무기 단계 + 연사
        text.textAlign = Paint.Align.LEFT; text.textSize = sp(16f); text.color = Color.WHITE
        c.drawText("무기 ${g.weapon}단계 · ${Game.WEAPON_NAMES[g.weapon]}", pad, h - pad, text)
        if (g.rapidT > 0f) {
            val rw = sp(120f)
            fill.color = Color.argb(110, 0, 0, 0); c.drawRoundRect(pad, h - pad - sp(36f), pad + rw, h - pad - sp(28f), sp(4f), sp(4f), fill)
            fill.color = Color.rgb(77, 208, 225)
            // Width is the remaining rapid-fire time as a fraction of its maximum.
            c.drawRoundRect(pad, h - pad - sp(36f), pad + rw * (g.rapidT / g.rapidMax), h - pad - sp(28f), sp(4f), sp(4f), fill)
            text.textSize = sp(12f); c.drawText("연사", pad + rw + sp(6f), h - pad - sp(28f), text)
        }

        // 중앙 오버레이
        text.textAlign = Paint.Align.CENTER
        when (g.state) {
            Game.State.READY -> {
                text.textSize = sp(64f); text.color = Color.WHITE
                // Countdown is the truncated remaining time plus one: with READY_TIME 3, stateT
                // 0.4 shows "3" and stateT 2.5 shows "1".
                val n = ((Game.READY_TIME - g.stateT).toInt() + 1).toString()
                c.drawText(n, w / 2, h * 0.42f, text)
                text.textSize = sp(18f)
                c.drawText("폰을 편하게 잡아 주세요 · 기울이면 움직여요", w / 2, h * 0.42f + sp(40f), text)
            }
            Game.State.CLEAR -> big(c, "통과!", Color.rgb(255, 213, 79))
            Game.State.DEAD -> big(c, "격추됐어요", Color.rgb(255, 110, 110))
            else -> {
                // The warning blinks, shown on alternate quarter seconds while bossWarn is
                // positive.
                if (g.bossWarn > 0f && (time * 4).toInt() % 2 == 0) big(c, "⚠ 보스 등장", Color.rgb(255, 80, 80))
            }
        }
    }

    private fun big(c: Canvas, s: String, color: Int) {
        text.textAlign = Paint.Align.CENTER; text.textSize = sp(54f)
        // A translucent copy offset by 3dp acts as a drop shadow behind the coloured text.
        text.color = Color.argb(160, 0, 0, 0); c.drawText(s, w / 2 + sp(3f), h * 0.42f + sp(3f), text)
        text.color = color; c.drawText(s, w / 2, h * 0.42f, text)
    }

    private fun drawPause(c: Canvas) {
        c.drawColor(Color.argb(170, 0, 0, 0))
        text.textAlign = Paint.Align.CENTER; text.textSize = sp(40f); text.color = Color.WHITE
        c.drawText("잠깐 멈춤", w / 2, h * 0.32f, text)
        val bw = sp(170f); val bh = sp(56f); val gap = sp(20f)
        // The two buttons sit side by side, with the gap centred on the screen's midline.
        resumeBtn.set(w / 2 - bw - gap / 2, h * 0.48f, w / 2 - gap / 2, h * 0.48f + bh)
        exitBtn.set(w / 2 + gap / 2, h * 0.48f, w / 2 + bw + gap / 2, h * 0.48f + bh)
        fill.color = Color.rgb(255, 152, 0); c.drawRoundRect(resumeBtn, sp(14f), sp(14f), fill)
        fill.color = Color.rgb(80, 86, 100); c.drawRoundRect(exitBtn, sp(14f), sp(14f), fill)
        text.textSize = sp(20f)
        c.drawText("계속하기", resumeBtn.centerX(), resumeBtn.centerY() + sp(7f), text)
        c.drawText("나가기", exitBtn.centerX(), exitBtn.centerY() + sp(7f), text)
    }

    // ---------- 헬퍼 ----------
    private fun tri(c: Canvas, x1: Float, y1: Float, x2: Float, y2: Float, x3: Float, y3: Float) {
        // Uses the current fill colour and overwrites the shared path.
        path.reset(); path.moveTo(x1, y1); path.lineTo(x2, y2); path.lineTo(x3, y3); path.close()
        c.drawPath(path, fill)
    }
    private fun hex(c: Canvas, r: Float) {
        path.reset()
        for (i in 0 until 6) {
            // Vertices at 30°, 90° … 330°; with screen y pointing down, 90° is the bottom point,
            // so the hexagon has points at the top and bottom.
            val a = Math.toRadians(i * 60.0 + 30).toFloat()
            val px = cos(a) * r; val py = sin(a) * r
            if (i == 0) path.moveTo(px, py) else path.lineTo(px, py)
        }
        path.close(); c.drawPath(path, fill)
    }
    /**
     * Each channel is scaled by 0.6 (200 becomes 120), and because Color.rgb is used, the result
     * is fully opaque whatever alpha the input had.
     */
    private fun darker(col: Int): Int =
        Color.rgb((Color.red(col) * 0.6f).toInt(), (Color.green(col) * 0.6f).toInt(), (Color.blue(col) * 0.6f).toInt())
}
