/*
 * Generates random equipment drops: rollGrade samples a grade from the percentage table that
 * chances builds, then roll uses the same Random to pick slot and name and sizes power by slot,
 * grade, map and stage.
 */
package com.selsarel.shooter

import kotlin.math.roundToInt
import kotlin.random.Random

/*
 * 장비 획득 — 5단계 등급.
 * 더 강한 등급은 지도(맵)와 스테이지가 높을수록 더 자주 나오고,
 * 능력치도 그에 비례해서 강해진다. RNG를 주입할 수 있다.
 */
object Loot {
    private val prefix = mapOf(
        Grade.COMMON to "낡은", Grade.UNCOMMON to "튼튼한", Grade.RARE to "빛나는",
        Grade.EPIC to "용맹의", Grade.LEGEND to "전설의",
    )
    private val nouns = mapOf(
        Slot.GUN to listOf("기관총", "쌍발총", "레일건", "번개총"),
        Slot.WING to listOf("깃털 날개", "강철 날개", "바람 날개", "제트 날개"),
        Slot.ARMOR to listOf("가죽 갑옷", "강철 갑옷", "수정 갑옷", "용비늘 갑옷"),
        Slot.PART to listOf("엔진 부품", "자석 코일", "에너지 칩", "시간 톱니"),
    )

    /** 등급별 드랍 확률 (%) — 스테이지가 높을수록 상위 등급 몫이 커진다. */
    fun chances(map: Int, level: Int): DoubleArray {
        val c = when {
            level <= 3 -> doubleArrayOf(70.0, 25.0, 5.0, 0.0, 0.0)
            level <= 7 -> doubleArrayOf(50.0, 35.0, 12.0, 3.0, 0.0)
            else -> doubleArrayOf(30.0, 40.0, 22.0, 7.0, 1.0)
        }
        // Moves 3 points per map index out of COMMON while keeping at least 10; two thirds go to
        // RARE and one third to EPIC, or to UNCOMMON while EPIC is zero, so the sum stays 100. Map
        // 2, level 5: 50,35,12,3,0 becomes 44,35,16,5,0.
        val shift = minOf(map * 3.0, c[0] - 10.0) // 일반 확률은 최소 10% 유지
        c[0] -= shift
        c[2] += shift * 2 / 3.0 // 지도가 오를수록 상위 등급 비중 ↑
        if (c[3] > 0) c[3] += shift / 3.0 else c[1] += shift / 3.0
        return c
    }

    /** 능력치 = 베이스 × 스테이지/지도 배율. */
    fun power(slot: Slot, grade: Grade, map: Int, level: Int): Int {
        val g = grade.ordinal
        // Level 10 on map 2 gives 1 + 0.54 + 0.7 = 2.24, so a RARE gun rolls 18 × 2.24 ≈ 40.
        val scale = 1f + (level - 1) * 0.06f + map * 0.35f
        return when (slot) {
            Slot.GUN -> (intArrayOf(5, 10, 18, 30, 50)[g] * scale).roundToInt()
            Slot.WING -> (intArrayOf(5, 9, 14, 20, 30)[g] * scale).roundToInt()
            // Armor skips the scale and gains one point per two maps.
            Slot.ARMOR -> intArrayOf(1, 1, 2, 3, 4)[g] + map / 2
            Slot.PART -> (intArrayOf(10, 18, 28, 40, 60)[g] * scale).roundToInt()
        }
    }

    fun rollGrade(map: Int, level: Int, rnd: Random = Random.Default): Grade {
        val c = chances(map, level)
        // Subtracts each share in turn from a draw in [0, sum); the grade whose share makes it
        // negative wins.
        var r = rnd.nextDouble() * c.sum()
        for (i in c.indices) {
            r -= c[i]
            if (r < 0) return Grade.entries[i]
        }
        return Grade.COMMON
    }

    fun roll(id: Long, map: Int, level: Int, rnd: Random = Random.Default): Item {
        val grade = rollGrade(map, level, rnd)
        val slot = Slot.entries[rnd.nextInt(Slot.entries.size)]
        val name = nouns.getValue(slot).let { it[rnd.nextInt(it.size)] }
        return Item(id, slot, grade, power(slot, grade, map, level), "${prefix.getValue(grade)} $name")
    }
}
