/*
 * Runs one stage of a forward-scrolling shooter: the caller sets a target position with steer and
 * advances time with update, and the other state (enemies, shots, pickups, effects) is public so
 * it can be drawn. update handles the READY, PLAY, CLEAR and DEAD states. During PLAY each step
 * runs spawning, then fire, then move, then collide, and all steps share the lists and the player
 * fields. The z axis is depth, and the player sits at z=0. Enemies that mk creates wait in a
 * pending list until move merges them, so no list gains entries while it is being iterated.
 */
package com.selsarel.shooter.game

import com.selsarel.shooter.GameMap
import com.selsarel.shooter.Stats
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.random.Random

/** 게임플레이 한 판의 시뮬레이션.
 *
 *  ## 좌표계
 *  x/y: 플레이어 목표 위치는 ±XR, ±YR 안으로 제한된다.
 *  z: 깊이. 플레이어 z=0, 적은 z=FAR 에서 나타나 플레이어를 향해 감소하고
 *     z 가 -1.5 보다 작아지면 제거된다. 플레이어 탄은 +z 로(상한 50), 적탄은 -z 로 날아간다. */
class Game(
    val map: GameMap,
    val level: Int,
    val stats: Stats,
    private val fx: Fx,
    private val rnd: Random = Random.Default
) {
    /**
     * The game starts in READY and moves to PLAY after READY_TIME. From PLAY it ends in CLEAR when
     * the boss dies or in DEAD when hp reaches zero, and it never leaves CLEAR or DEAD.
     */
    enum class State { READY, PLAY, CLEAR, DEAD }

    /**
     * stateT counts seconds since the last state change and is reset to 0 on each transition.
     */
    var state = State.READY; private set
    var stateT = 0f; private set
    @Volatile var paused = false

    /**
     * For example, level 2 on a map whose id is 1 gives 14 + 1.2 + 1 = 16.2 units per second.
     */
    val speed = 14f + level * 0.6f + map.id       // z 감소 속도(접근), 단위/초
    val length = 110f + level * 6f                // 보스 등장까지 시간(초)
    /**
     * Play time in seconds. It advances only in PLAY and drives progress, the wave unlocks and the
     * boss trigger.
     */
    var t = 0f; private set

    // ── 플레이어
    var px = 0f; var py = 0f
    /**
     * These are targets only. update eases px/py toward them at a rate of stats.resp.
     */
    @Volatile var tx = 0f; @Volatile var ty = 0f
    var hp = stats.maxHp; private set
    /**
     * Weapon level runs from 1 to 5 and indexes WEAPON_NAMES. Each hit taken lowers it by one, but
     * never below 1.
     */
    var weapon = 1; private set
    var rapidT = 0f; private set
    var invuln = 0f; private set
    var score = 0; private set
    var combo = 0; private set
    var kills = 0; private set
    var shake = 0f; private set
    var hurtFlash = 0f; private set

    /**
     * Length of the rapid-fire bonus in seconds, granted when a kind 1 pickup is collected.
     */
    val rapidMax get() = stats.itemDur * 8f

    companion object {
        const val READY_TIME = 3f
        const val END_TIME = 2.6f
        const val FAR = 45f
        /**
         * Type code for the boss. It is also the index of the boss's 5000-point entry in kill's
         * score table.
         */
        const val BOSS = 9
        const val XR = 1.7f
        const val YR = 1.0f
        val WEAPON_NAMES = arrayOf("", "기본 총", "쌍발총", "3갈래총", "레이저", "대포")
    }

    // ── 객체들
    val enemies = ArrayList<Enemy>()
    val shots = ArrayList<Shot>()
    val eshots = ArrayList<EShot>()
    val pickups = ArrayList<Pickup>()
    val parts = ArrayList<Particle>()
    val floaters = ArrayList<Floater>()
    val decor = ArrayList<Decor>()
    var boss: Enemy? = null; private set
    var bossWarn = 0f; private set

    private var bossDone = false
    private var comboT = 0f
    private var fireCd = 0f
    private var shotCount = 0
    private var sinceDrop = 0
    private var spawnT = 1.5f
    private val pending = ArrayList<Enemy>()
    /**
     * Enemy hp multiplier. For example, level 6 gives map.hpMul × 1.6.
     */
    private val hpScale = map.hpMul * (1f + (level - 1) * 0.12f)

    init {
        // Seeds 16 decorations at depths 0..FAR so the scene is already filled when play starts.
        repeat(16) { decor.add(newDecor(rnd.nextFloat() * FAR)) }
    }

    private fun newDecor(z: Float): Decor {
        // A null ground is treated as open space: decorations then fill a full box around the view
        // and all have a fixed size of 0.05.
        val space = map.ground == null
        var x = (rnd.nextFloat() * 2f - 1f) * if (space) 6f else 9f
        val y = if (space) (rnd.nextFloat() * 2f - 1f) * 4f
        else 0.3f + rnd.nextFloat() * 3.5f
        if (!space && abs(x) < 2.5f && y < 1.6f) { // 플레이어 앞을 가리지 않도록 옆으로 밀어냄
            x += (if (x < 0f) -1f else 1f) * 4f
        }
        return Decor(x, y, z, if (space) 0.05f else 0.8f + rnd.nextFloat() * 1.6f)
    }

    /**
     * Score multiplier from the combo count. A combo of 0–7 gives 1, 8–15 gives 2, and 32 or more
     * is capped at 5.
     */
    val mult get() = (combo / 8).coerceAtMost(4) + 1
    val progress get() = (t / length).coerceIn(0f, 1f)
    /**
     * True once the end state has lasted END_TIME seconds, so the final explosion has time to
     * play.
     */
    val finished get() = (state == State.CLEAR || state == State.DEAD) && stateT > END_TIME
    val cleared get() = state == State.CLEAR

    /** 조종 입력(-1..1)을 목표 위치(tx, ty)로 변환한다. */
    fun steer(sx: Float, sy: Float) {
        tx = sx.coerceIn(-1f, 1f) * XR
        ty = sy.coerceIn(-1f, 1f) * YR
    }

    /** 시뮬레이션 한 스텝. dt 는 0.05초로 제한된다. */
    fun update(dtIn: Float) {
        if (paused) return
        // Capping dt keeps shots from skipping past the collision window in one step. Frames
        // longer than 0.05 s therefore slow the game down instead of jumping it forward.
        val dt = dtIn.coerceAtMost(0.05f)
        stateT += dt
        // 플레이어 위치를 목표 쪽으로 보간
        val k = (stats.resp * 7f * dt).coerceAtMost(1f)
        if (state != State.DEAD) {
            px += (tx - px) * k; py += (ty - py) * k
        }
        // 배경 장식 스크롤, 지나간 것은 멀리서 다시 배치
        for (g in decor) {
            g.z -= speed * dt * 0.8f
            // Decorations that pass behind the camera are reused at FAR..FAR+5 instead of being
            // reallocated.
            if (g.z < -2f) { val n = newDecor(FAR + rnd.nextFloat() * 5f); g.x = n.x; g.y = n.y; g.z = n.z }
        }
        shake = (shake - dt).coerceAtLeast(0f)
        hurtFlash = (hurtFlash - dt).coerceAtLeast(0f)

        when (state) {
            State.READY -> if (stateT >= READY_TIME) { state = State.PLAY; stateT = 0f }
            State.PLAY -> playUpdate(dt)
            // In CLEAR and DEAD, objects keep moving, but collide is not called and enemies fire
            // only in PLAY, so nothing can hit the player anymore.
            State.CLEAR, State.DEAD -> { move(dt) }
        }
        updateEffects(dt)
    }

    private fun playUpdate(dt: Float) {
        t += dt
        invuln = (invuln - dt).coerceAtLeast(0f)
        rapidT = (rapidT - dt).coerceAtLeast(0f)
        comboT -= dt
        // A combo lasts 2 s after each kill, because kill resets comboT.
        if (comboT <= 0f) combo = 0

        if (t < length) {
            spawnT -= dt
            if (spawnT <= 0f) {
                spawnWave()
                // For example, level 5 on map id 2 gives 1.4 − 0.25 − 0.16 = 0.99. The value is
                // then randomised to ±30%, so the next wave comes in 0.69–1.29 s.
                val base = (1.4f - level * 0.05f - map.id * 0.08f).coerceAtLeast(0.55f)
                spawnT = base * (0.7f + rnd.nextFloat() * 0.6f)
            }
        } else if (boss == null && !bossDone) {
            if (bossWarn == 0f) fx.sound(Snd.WARN)
            bossWarn += dt
            if (bossWarn >= 2.5f) spawnBoss()
        }
        fire(dt)
        move(dt)
        collide()
    }

    /** 적을 만들어 대기 목록에 넣는다. 기본 z 는 FAR. */
    private fun mk(type: Int, x: Float, y: Float, z: Float = FAR): Enemy {
        // The tables are indexed by type 0–3 in the order small, shooter, chaser, medium. mk is
        // only called with those types, so BOSS never reaches this lookup.
        val hp = floatArrayOf(2f, 4f, 1.5f, 14f)[type] * hpScale
        val r = floatArrayOf(0.22f, 0.25f, 0.18f, 0.40f)[type]
        val color = when (type) { 1 -> map.enemyB; 3 -> map.enemyB; else -> map.enemyA }
        val vz = -speed * floatArrayOf(1.00f, 0.70f, 1.50f, 0.55f)[type]
        val e = Enemy(x, y, z, type, hp, r, color, vz)
        e.cd = 0.6f + rnd.nextFloat()
        // The new enemy goes to the pending list, which move merges into enemies at its end.
        pending.add(e) // 순회 중 추가를 피하려고 move 끝에 enemies 에 합친다
        return e
    }

    private fun rx() = (rnd.nextFloat() * 2 - 1) * XR * 0.95f
    private fun ry() = (rnd.nextFloat() * 2 - 1) * YR * 0.9f

    private fun spawnWave() {
        val r = rnd.nextFloat()
        when {
            // The when checks its branches in order. A roll in a time-gated range before that time
            // falls through to the later branches, so early rolls become medium or single enemies.
            r < 0.30f -> mk(0, rx(), ry())                                // 단독
            r < 0.50f -> {                                                 // 횡대(계단 깊이)
                val y0 = ry(); val n = 3 + rnd.nextInt(3)
                // The x position spans −1.36..+1.36 in steps of 2.72/(n−1). With n=3, the enemies
                // sit at −1.36, 0 and 1.36, each 1.5 deeper than the last.
                for (i in 0 until n) mk(0, -1.36f + i * (XR * 1.6f / (n - 1)), y0,
                    FAR + i * 1.5f)
            }
            r < 0.62f -> {                                                 // V자 편대
                val cx = rx() * 0.5f; val cy = ry() * 0.6f
                // This places five enemies with the centre one nearest. The outer pairs sit 0.2
                // and 0.4 higher and 2 and 4 deeper.
                for (i in -2..2) mk(0, cx + i * 0.35f, cy + abs(i) * 0.2f, FAR + abs(i) * 2f)
            }
            r < 0.80f && t > 6f -> mk(1, rx(), ry())                      // 사격형
            r < 0.92f && t > 12f -> {                                       // 추적형 한 쌍
                val x = rx(); mk(2, x, ry()); mk(2, -x, ry(), FAR + 3f)
            }
            t > 30f || level >= 3 -> mk(3, rx() * 0.8f, ry() * 0.7f)       // 중형
            else -> mk(0, rx(), ry())
        }
    }

    private fun spawnBoss() {
        bossWarn = 0f
        val hp = 120f * hpScale * (1f + (level - 1) * 0.08f)
        val b = Enemy(0f, 0.3f, FAR, BOSS, hp, 0.80f, map.bossColor, -speed)
        // The boss is added to enemies directly, because spawnBoss is not called while enemies is
        // being iterated.
        b.cd = 2.0f; enemies.add(b); boss = b
    }

    /** 현재 조준이 고정된 적. */
    var lock: Enemy? = null; private set

    /**
     * An enemy is a candidate when it is alive, has z in 3..38, and is within its radius plus 0.75
     * of the player in x/y. Among candidates the lowest score wins, and lateral distance counts 60
     * times as much as depth.
     */
    private fun findLock(): Enemy? {
        var best: Enemy? = null; var bd = Float.MAX_VALUE
        for (e in enemies) {
            if (e.hp <= 0f || e.z < 3f || e.z > FAR - 7f) continue
            val dx = e.x - px; val dy = e.y - py
            val d = sqrt(dx * dx + dy * dy)
            if (d > e.r + 0.75f) continue
            // 조준선에 가깝고 가까이 있는 적 우선
            val s = d * 3f + e.z * 0.05f
            if (s < bd) { bd = s; best = e }
        }
        return best
    }

    private fun shot(dx: Float, vx: Float, dmg: Float, kind: Int = 0, vz: Float = 50f) {
        // 고정된 적이 있으면 도달 시간으로 리드 조준
        var ux = 0f; var uy = 0f
        val l = lock
        if (l != null) {
            val dzs = l.z - 0.3f
            // tt is the time for a shot starting at z=0.3 to meet the enemy. For example, an enemy
            // at z=20 moving at −15 against vz 50 gives 19.7/65 ≈ 0.30 s.
            val tt = dzs / (vz - l.vz)
            if (tt > 0.02f) { ux = (l.x - (px + dx * 0.3f)) / tt; uy = (l.y - py) / tt }
        }
        // When locked, the spread velocity drops to 40% so side shots still converge near the
        // target.
        shots.add(Shot(px + dx, py - 0.03f, 0.3f, vx * (if (l != null) 0.4f else 1f) + ux, uy, vz, dmg * stats.atk, kind))
    }

    private fun fire(dt: Float) {
        lock = findLock()
        fireCd -= dt
        if (fireCd > 0f) return
        val cd: Float
        when (weapon) {
            // Weapons 1–3 fire one, two or three plain shots. Weapon 3's outer shots angle outward
            // at 0.55 units per second.
            1 -> { shot(0f, 0f, 1f); cd = 0.17f }
            2 -> { shot(-0.09f, 0f, 1f); shot(0.09f, 0f, 1f); cd = 0.17f }
            3 -> { shot(0f, 0f, 1f); shot(-0.07f, -0.55f, 1f); shot(0.07f, 0.55f, 1f); cd = 0.17f }
            4 -> { // 레이저: 관통탄 + 양옆 두 발
                shot(0f, 0f, 1.5f, 1, 90f); shot(-0.12f, -0.3f, 0.8f); shot(0.12f, 0.3f, 0.8f)
                cd = 0.12f
            }
            else -> { // 대포: 두 번에 한 번 폭발탄 + 양옆 두 발 + 관통탄
                shotCount++
                if (shotCount % 2 == 0) { shot(0f, 0f, 7f, 2, 40f); fx.sound(Snd.CANNON) }
                shot(-0.14f, -0.35f, 1f); shot(0.14f, 0.35f, 1f)
                shot(0f, 0f, 1f, 1, 90f); cd = 0.16f
            }
        }
        // The cooldown is added instead of assigned, so any time overshot this step carries over
        // to the next one. Rapid fire cuts the interval to 55%, so 0.17 s becomes about 0.094 s.
        fireCd += cd * (if (rapidT > 0f) 0.55f else 1f)
        if (fireCd < 0f) fireCd = 0f
        if (weapon < 5) fx.sound(Snd.SHOOT)
    }

    private fun move(dt: Float) {
        // 몬스터
        val itE = enemies.iterator()
        while (itE.hasNext()) {
            val e = itE.next()
            e.pz = e.z
            e.t += dt
            e.flash = (e.flash - dt).coerceAtLeast(0f)
            when (e.type) {
                0 -> e.x += sin(e.t * 2.2f + e.phase) * 0.5f * dt
                1 -> { // 상하로 흔들리며 사격
                    e.y += cos(e.t * 1.7f + e.phase) * 0.3f * dt
                    e.cd -= dt
                    // Shooters fire only between z 7 and 34. The cooldown shortens with level,
                    // down to a floor of 0.9 s.
                    if (state == State.PLAY && e.cd <= 0f && e.z in 7f..FAR - 11f) {
                        aim(e, 0f); e.cd = (1.8f - level * 0.06f).coerceAtLeast(0.9f)
                    }
                }
                2 -> { // 플레이어 추적
                    // This is a spring with damping toward the player. Acceleration is 2.2 times
                    // the offset minus the current velocity, so chasers home in and slow as they
                    // close.
                    val ax = (px - e.x) * 2.2f - e.vx; val ay = (py - e.y) * 2.2f - e.vy
                    e.vx += ax * dt * 2f; e.vy += ay * dt * 2f
                    e.x += e.vx * dt; e.y += e.vy * dt
                }
                3 -> { // 중형: 세 갈래 사격
                    e.cd -= dt
                    if (state == State.PLAY && e.cd <= 0f && e.z in 8f..FAR - 15f) {
                        for (s in -1..1) aim(e, s * 0.35f); e.cd = (2.6f - level * 0.08f).coerceAtLeast(1.4f)
                    }
                }
                BOSS -> moveBoss(e, dt)
            }
            // 화면 범위로 제한
            e.x = e.x.coerceIn(-2.21f, 2.21f)
            e.y = e.y.coerceIn(-YR - 0.2f, YR + 0.2f)
            e.z += e.vz * dt
            // Enemies that reach z < −1.5 without being killed are dropped, and no penalty is
            // applied.
            if (e.z < -1.5f) itE.remove()
        }
        enemies.addAll(pending); pending.clear()

        // 플레이어 탄
        for (s in shots) {
            s.pz = s.z
            s.x += s.vx * dt; s.y += s.vy * dt; s.z += s.vz * dt
            if (s.z > 50f) s.dead = true
        }
        shots.removeAll { it.dead }

        for (b in eshots) {
            b.pz = b.z; b.x += b.vx * dt; b.y += b.vy * dt; b.z += b.vz * dt
            if (b.z < -1.5f) b.dead = true
        }
        eshots.removeAll { it.dead }

        for (p in pickups) {
            p.pz = p.z
            p.z -= speed * 0.75f * dt                       // 적보다 느리게 접근
            // The pull starts once the pickup is nearer than z=14, which makes it easier to
            // collect.
            if (p.z < FAR - 31f) {                     // 가까워지면 플레이어 쪽으로 끌려온다
                p.x += (px - p.x) * 1.6f * dt; p.y += (py - p.y) * 1.6f * dt
            }
            if (p.z < -1.5f) p.dead = true
        }
        pickups.removeAll { it.dead }
    }

    private fun moveBoss(e: Enemy, dt: Float) {
        // 보스: z=16 에서 멈춰 좌우로 움직이며 공격, 체력이 절반 미만이면 격해진다
        if (e.z <= FAR - 29f) { e.z = FAR - 29f; e.vz = 0f }
        val enr = e.hp < e.maxHp * 0.5f
        val wave = sin(e.t * (if (enr) 0.9f else 0.6f))
        val tgx = wave * 1.2f; val tgy = 0.2f + sin(e.t * 0.85f) * 0.45f
        e.x += (tgx - e.x) * (1f.coerceAtMost(dt * 2f)); e.y += (tgy - e.y) * (1f.coerceAtMost(dt * 2f))
        if (e.vz != 0f || state != State.PLAY) return
        e.cd -= dt
        if (e.cd > 0f) return
        when (rnd.nextInt(3)) {
            0 -> { val n = if (enr) 4 else 3; for (s in -n..n) aim(e, s * 0.22f) }
            // Three or five aimed shots, each slower than the last because slow divides the speed:
            // 1.0, 1.12, 1.24, and so on.
            1 -> { repeat(if (enr) 5 else 3) { i -> aim(e, 0f, 1.0f + i * 0.12f) } }
            else -> { mk(2, e.x - 0.6f, e.y, e.z); mk(2, e.x + 0.6f, e.y, e.z) }
        }
        e.cd = ((if (enr) 1.2f else 1.7f) - level * 0.05f).coerceAtLeast(0.75f)
    }

    /** 플레이어를 향해 적탄을 쏜다. */
    private fun aim(e: Enemy, spread: Float, slow: Float = 1f) {
        val spd = (20f + level + map.id * 1.5f) / slow
        // The shot is aimed to arrive at z=0 at the player's current x/y, or 2.5 × spread beside
        // it. For example, at e.z=20 and spd=21, tt is about 0.95 s, with a minimum of 0.4 s.
        val tt = (e.z / spd).coerceAtLeast(0.4f)
        val tx = px + 2.5f * spread
        eshots.add(EShot(e.x, e.y, e.z, (tx - e.x) / tt, (py - e.y) / tt, -spd))
    }

    private fun collide() {
        // 플레이어 탄과 적
        for (s in shots) {
            if (s.dead) continue
            for (e in enemies) {
                if (e.hp <= 0f) continue
                // This is a swept depth test. It skips the pair if the shot was already 0.7 past
                // the enemy last step, or is still 0.7 short of it now. Checking only current z
                // could miss the hit, because a shot moves 2.5 units in one capped step.
                if (s.pz - e.pz > 0.7f || s.z - e.z < -0.7f) continue
                val r = e.r + (if (s.kind == 2) 0.30f else 0.13f)
                val dx = s.x - e.x; val dy = s.y - e.y
                if (dx * dx + dy * dy > r * r) continue
                // Piercing shots keep a hit set, so each enemy takes damage from them only once,
                // and they pass on instead of dying.
                if (s.kind == 1 && !s.hit.add(e)) continue
                damage(e, s.dmg)
                // If the directly struck enemy survives, the blast hits it again.
                if (s.kind == 2) blast(e.x, e.y, e.z, s.dmg * 0.5f)
                if (s.kind != 1) { s.dead = true; break }
            }
        }
        shots.removeAll { it.dead }
        enemies.removeAll { it.hp <= 0f }

        // 아이템 획득
        for (p in pickups) {
            // Pickups are collected only while crossing the player's depth, the span from pz ≥
            // −0.6 to z ≤ 0.6.
            if (p.pz < -0.6f || p.z > 0.6f) continue
            val dx = p.x - px; val dy = p.y - py
            if (dx * dx + dy * dy < 0.42f * 0.42f) { p.dead = true; collect(p) }
        }
        pickups.removeAll { it.dead }

        if (state != State.PLAY) return
        // 적탄 피격
        for (b in eshots) {
            if (b.pz < -0.3f || b.z > 0.3f) continue
            val dx = b.x - px; val dy = b.y - py
            if (dx * dx + dy * dy < 0.17f * 0.17f) { b.dead = true; if (invuln <= 0f) hurt() }
        }
        eshots.removeAll { it.dead }

        // 적과 몸통 충돌
        for (e in enemies) {
            // The boss never causes body contact. A collision destroys the enemy and costs one hp,
            // unless the player is invulnerable, in which case the enemy passes through.
            if (e.boss || e.pz < -0.4f || e.z > 0.4f) continue
            val dx = e.x - px; val dy = e.y - py
            val rr = e.r * 0.8f + 0.10f
            if (dx * dx + dy * dy < rr * rr) { if (invuln <= 0f) { kill(e); hurt() } }
        }
        enemies.removeAll { it.hp <= 0f }
    }

    private fun blast(x: Float, y: Float, z: Float, dmg: Float) {
        burst(x, y, z, 0xFFFFA000.toInt(), 18, 1.6f)
        for (e in enemies) {
            // Splash damage reaches enemies within 3 in depth and 0.75 in x/y of the impact point.
            if (e.hp <= 0f || abs(e.z - z) > 3f) continue
            val dx = e.x - x; val dy = e.y - y
            if (dx * dx + dy * dy < 0.75f * 0.75f) damage(e, dmg)
        }
    }

    private fun damage(e: Enemy, d: Float) {
        // This guard stops an enemy hit twice in one step (shot, then blast) from being killed and
        // scored twice.
        if (e.hp <= 0f) return
        e.hp -= d; e.flash = 0.08f
        if (e.hp <= 0f) kill(e) else if (e.boss) fx.sound(Snd.HIT)
    }

    private fun kill(e: Enemy) {
        e.hp = 0f
        kills++; combo++; comboT = 2.0f
        // The table is indexed by type. Types 0–3 and BOSS (9) have scores, and the entries in
        // between are unused.
        val base = intArrayOf(100, 200, 150, 500, 0, 0, 0, 0, 0, 5000)[e.type]
        val pts = base * mult
        score += pts
        if (e.boss) { bossDie(e); return }
        burst(e.x, e.y, e.z, e.color, 14, 1.2f)
        burst(e.x, e.y, e.z, 0xFFFFE082.toInt(), 8, 0.8f)
        if (e.type == 3) floaters.add(Floater("+$pts", e.x, e.y + 0.3f, e.z, 0.9f, -1))
        fx.sound(Snd.BOOM)
        sinceDrop++
        val chance = if (e.type == 3) 0.40f else 0.09f
        // A kill counter gives a guaranteed drop after 14 kills with no drop.
        if (rnd.nextFloat() < chance || sinceDrop >= 14) drop(e)
    }

    private fun drop(e: Enemy) {
        sinceDrop = 0
        val roll = rnd.nextFloat()
        // 무기 강화 우선, 아니면 연사 또는 (체력이 깎였을 때) 회복
        val kind = when {
            // At weapon level 5 an upgrade never drops. Healing drops only when hp is below max;
            // otherwise the roll gives rapid fire.
            weapon < 5 && roll < 0.55f -> 0
            roll > 0.82f && hp < stats.maxHp -> 2
            else -> 1
        }
        pickups.add(Pickup(e.x, e.y, e.z, kind))
    }

    private fun collect(p: Pickup) {
        when (p.kind) {
            0 -> { // 무기 강화, 최대 단계면 점수
                if (weapon < 5) { weapon++; note("무기 강화! ${WEAPON_NAMES[weapon]}", 0xFFFFB300.toInt()); fx.sound(Snd.POWER) }
                else { score += 500; note("+500", 0xFFFFB300.toInt()); fx.sound(Snd.ITEM) }
            }
            1 -> { rapidT = rapidMax; note("연사 빨라짐!", 0xFF4DD0E1.toInt()); fx.sound(Snd.ITEM) }
            else -> { hp = (hp + 1).coerceAtMost(stats.maxHp); note("체력 +1", 0xFFFF6E9C.toInt()); fx.sound(Snd.ITEM) }
        }
        fx.vibrate(30)
    }
    private fun note(s: String, c: Int) { floaters.add(Floater(s, px, py + 0.35f, 2.0f, 1.3f, c)) }

    private fun hurt() {
        hp--
        weapon = (weapon - 1).coerceAtLeast(1)   // 맞으면 무기가 한 단계 내려간다
        // The player gets 1.6 s of invulnerability after a hit, and the combo is cleared.
        invuln = 1.6f; shake = 0.4f; hurtFlash = 0.35f; combo = 0
        fx.sound(Snd.HURT); fx.vibrate(160)
        // From this point the DEAD state freezes the player's position in update.
        if (hp <= 0) {
            state = State.DEAD; stateT = 0f
            burst(px, py, 0.5f, 0xFFFF7043.toInt(), 40, 2.0f)
            fx.sound(Snd.BIG_BOOM); fx.vibrate(450)
        }
    }

    private fun bossDie(e: Enemy) {
        bossDone = true; boss = null
        repeat(5) { i ->
            burst(e.x + (rnd.nextFloat() - 0.5f), e.y + (rnd.nextFloat() - 0.5f), e.z,
                if (i % 2 == 0) e.color else 0xFFFFD54F.toInt(), 24, 2.5f)
        }
        // All remaining enemies are destroyed without score, and enemy shots are cleared, so the
        // stage ends immediately.
        for (m in enemies) if (m !== e && m.hp > 0f) { m.hp = 0f; burst(m.x, m.y, m.z, m.color, 10, 1.0f) }
        eshots.clear()
        state = State.CLEAR; stateT = 0f
        shake = 0.6f; fx.sound(Snd.BIG_BOOM); fx.vibrate(350)
    }

    private fun burst(x: Float, y: Float, z: Float, color: Int, n: Int, power: Float) {
        for (i in 0 until n) {
            val a = rnd.nextFloat() * 2f * PI.toFloat()
            val b = rnd.nextFloat() * 2f * PI.toFloat()
            val sp = (0.4f + rnd.nextFloat()) * power
            parts.add(
                Particle(
                    x, y, z,
                    cos(a) * sin(b) * sp, sin(a) * sin(b) * sp,
                    cos(b) * sp * 2f - speed * 0.3f,
                    0.4f + rnd.nextFloat() * 0.5f, color, 0.04f + rnd.nextFloat() * 0.06f * power
                )
            )
        }
    }

    private fun updateEffects(dt: Float) {
        val it = parts.iterator()
        while (it.hasNext()) {
            val p = it.next()
            p.x += p.vx * dt; p.y += p.vy * dt; p.z += p.vz * dt
            p.life -= dt
            // Particles are removed when their life runs out or once they pass behind the camera.
            if (p.life <= 0f || p.z < -1.5f) it.remove()
        }
        val ft = floaters.iterator()
        while (ft.hasNext()) {
            val f = ft.next(); f.life -= dt; if (f.life <= 0f) ft.remove()
        }
    }
}
