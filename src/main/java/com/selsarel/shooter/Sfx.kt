/*
 * Synthesizes each game sound effect as a float sample array, encodes it as 16-bit mono PCM WAV in
 * the cache directory, loads it into a SoundPool, and plays it with per-sound volume and repeat
 * throttling; it also fires one-shot vibrations. All synthesis and loading happen during
 * construction: make picks a recipe built from sweep, noise, notes and mix, and wav adds the RIFF
 * header. WAV files that already exist are reused, not regenerated. sound() reads the ids filled
 * by init and updates last on each accepted play.
 */
package com.selsarel.shooter

import android.content.Context
import android.media.AudioAttributes
import android.media.SoundPool
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import com.selsarel.shooter.game.Fx
import com.selsarel.shooter.game.Snd
import java.io.ByteArrayOutputStream
import java.io.File
import kotlin.math.PI
import kotlin.math.exp
import kotlin.math.sin
import kotlin.random.Random

// 효과음·진동. 효과음은 배열 신호로 직접 합성해서 WAV 파일로 만들고,
// SoundPool로 재생한다.
class Sfx(ctx: Context) : Fx {

    /**
     * At most 10 streams play at once, so when the pool is full, the priority given in sound()
     * decides which stream SoundPool stops.
     */
    private val pool = SoundPool.Builder()
        .setMaxStreams(10)
        .setAudioAttributes(
            AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_GAME)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build()
        ).build()

    /**
     * Sample ID returned by load for every Snd entry, filled in init.
     */
    private val ids = HashMap<Snd, Int>()
    /**
     * Time in ms of the last accepted play per sound; it is written for every sound but only
     * checked for sounds listed in gap.
     */
    private val last = HashMap<Snd, Long>()

    // 연속 재생 제한 (ms)
    private val gap = mapOf(Snd.SHOOT to 90L, Snd.HIT to 70L, Snd.BOOM to 50L)
    // 효과음별 음량
    private val volume = mapOf(
        Snd.SHOOT to 0.12f, Snd.CANNON to 0.45f, Snd.HIT to 0.25f, Snd.BOOM to 0.5f,
        Snd.BIG_BOOM to 0.9f, Snd.ITEM to 0.6f, Snd.POWER to 0.7f, Snd.HURT to 0.8f,
        Snd.WARN to 0.7f, Snd.OPEN to 0.7f, Snd.RARE to 0.9f,
    )

    /**
     * On API 31+ the vibrator comes from VibratorManager, older devices use the legacy service,
     * and any exception leaves null so vibrate does nothing.
     */
    private val vib: Vibrator? = try {
        if (Build.VERSION.SDK_INT >= 31) ctx.getSystemService(VibratorManager::class.java)?.defaultVibrator
        else ctx.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
    } catch (_: Exception) { null }
    /**
     * This is declared before init because properties initialize in order, so synthesis already
     * sees 22050; a 0.045 s SHOOT becomes 992 samples.
     */
    private val rate = 22050

    init {
        // Files are written only when missing, so a changed recipe in make has no effect until
        // this directory is cleared or renamed.
        val dir = File(ctx.cacheDir, "sfx1").apply { mkdirs() }
        for (s in Snd.entries) {
            val f = File(dir, "${s.name}.wav")
            if (!f.exists()) f.writeBytes(wav(make(s)))
            ids[s] = pool.load(f.absolutePath, 1)
        }
    }

    override fun sound(s: Snd) {
        val now = System.currentTimeMillis()
        val g = gap[s] ?: 0L
        // With SHOOT's gap of 90, plays at 1000 and 1050 give 50 < 90, so the second is dropped.
        // last stays 1000, so a play at 1095 goes through.
        if (g > 0 && now - (last[s] ?: 0L) < g) return
        last[s] = now
        ids[s]?.let {
            // Sounds absent from volume play at 0.5.
            val v = volume[s] ?: 0.5f
            pool.play(it, v, v, if (s == Snd.SHOOT) 0 else 1, 0, 1f) // SHOOT만 낮은 우선순위
        }
    }

    override fun vibrate(ms: Long) {
        try { vib?.vibrate(VibrationEffect.createOneShot(ms, VibrationEffect.DEFAULT_AMPLITUDE)) }
        catch (_: Exception) {}
    }

    fun release() = pool.release()

    // --- 신호 합성 (해당되는 wav를 만들어 둔다) ---

    private fun make(s: Snd): FloatArray = when (s) {
        // The when must cover every Snd so init can synthesize all of them.
        Snd.SHOOT   -> sweep(0.045f, 1500f, 700f, square = true)
        Snd.CANNON  -> mix(noise(0.25f, 0.5f, 6), sweep(0.25f, 220f, 60f))
        Snd.HIT     -> noise(0.05f, 0.6f, 2)
        Snd.BOOM    -> mix(noise(0.32f, 0.9f, 4), sweep(0.30f, 140f, 50f))
        Snd.BIG_BOOM-> mix(noise(1.0f, 1.0f, 8), sweep(0.9f, 110f, 35f))
        Snd.ITEM    -> notes(floatArrayOf(660f, 880f, 1320f), 0.06f)
        Snd.POWER   -> sweep(0.35f, 400f, 1600f, square = true)
        Snd.HURT    -> mix(sweep(0.25f, 180f, 90f, square = true), noise(0.25f, 0.4f, 3))
        Snd.WARN    -> notes(floatArrayOf(440f, 330f, 440f, 330f), 0.16f, square = true)
        Snd.OPEN    -> notes(floatArrayOf(523f, 659f, 784f, 1047f), 0.08f)
        // The last note gets the 0.5 s hold, lasting 0.59 s.
        Snd.RARE    -> notes(floatArrayOf(523f, 659f, 784f, 1047f, 1319f, 1568f, 2093f),
                              0.09f, hold = 0.5f)
    }

    /**
     * Glides linearly from f0 to f1, and the envelope exp(-3t) ends near 5% of full level.
     */
    private fun sweep(sec: Float, f0: Float, f1: Float, square: Boolean = false): FloatArray {
        val n = (rate * sec).toInt()
        var ph = 0.0
        return FloatArray(n) { i ->
            val t = i.toFloat() / n
            val f = f0 + (f1 - f0) * t
            // Accumulating phase keeps the wave continuous while the frequency changes.
            ph += 2 * PI * f / rate
            val v = if (square) (if (sin(ph) > 0) 0.6f else -0.6f) else sin(ph).toFloat()
            v * exp(-3f * t)
        }
    }

    private fun noise(sec: Float, amp: Float, smooth: Int): FloatArray {
        val n = (rate * sec).toInt()
        // The fixed seed makes each run produce the same noise.
        val r = Random(7)
        var acc = 0f
        return FloatArray(n) { i ->
            // 낮은 통과(LPF)식 평활화 = 둔탁한 타격음
            val x = (r.nextFloat() * 2 - 1)
            // A one-pole low-pass: smooth 1 passes raw noise, while 8 moves acc one-eighth toward
            // each new sample.
            acc += (x - acc) / smooth
            val t = i.toFloat() / n
            acc * amp * exp(-4f * t) * 1.6f   // 끝으로 페이드
        }
    }

    /**
     * Plays the frequencies back to back, with a per-note exp(-2.5) decay ending near 8%.
     */
    private fun notes(freqs: FloatArray, each: Float, square: Boolean = false,
                      hold: Float = 0f): FloatArray {
        val out = ArrayList<Float>()
        freqs.forEachIndexed { idx, f ->
            val sec = if (idx == freqs.lastIndex) each + hold else each
            val n = (rate * sec).toInt()
            for (i in 0 until n) {
                // Phase comes from i, so each note starts at phase zero.
                val ph = f * 2 * PI * i / rate
                val v = if (square) (if (sin(ph) > 0) 0.45f else -0.45f) else sin(ph).toFloat() * 0.8f
                out.add(v * exp(-2.5f * i / n))
            }
        }
        return out.toFloatArray()
    }

    private fun mix(a: FloatArray, b: FloatArray): FloatArray {
        val n = maxOf(a.size, b.size)
        // The shorter input is zero-padded; sums above 1 after the 0.7 scaling are clamped in wav.
        return FloatArray(n) { (a.getOrElse(it) { 0f } + b.getOrElse(it) { 0f }) * 0.7f }
    }

    private fun wav(samples: FloatArray): ByteArray {
        val data = ByteArray(samples.size * 2)
        for (i in samples.indices) {
            // The scale is 32000, so 0.5 gives 16000, written little-endian as bytes 0x80, 0x3E.
            val v = (samples[i].coerceIn(-1f, 1f) * 32000).toInt()
            data[i * 2] = (v and 0xff).toByte()
            data[i * 2 + 1] = (v shr 8 and 0xff).toByte()
        }
        val o = ByteArrayOutputStream()
        fun str(s: String) = o.write(s.toByteArray(Charsets.US_ASCII))
        fun int(v: Int) { o.write(v and 0xff); o.write(v shr 8 and 0xff); o.write(v shr 16 and 0xff); o.write(v shr 24 and 0xff) }
        fun short(v: Int) { o.write(v and 0xff); o.write(v shr 8 and 0xff) }
        // 36 covers "WAVE", the 24-byte fmt chunk and the 8-byte data header.
        str("RIFF"); int(36 + data.size); str("WAVE")
        // PCM format 1, one channel, byte rate rate*2, block align 2, 16 bits per sample.
        str("fmt "); int(16); short(1); short(1); int(rate); int(rate * 2); short(2); short(16)
        str("data"); int(data.size); o.write(data)
        return o.toByteArray()
    }
}
