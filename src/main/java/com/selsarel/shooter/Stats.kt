package com.selsarel.shooter

// 장비를 모아 비행기 능력치로 환산한다.
// 맨몸의 기본 능력치를 정해 두고, 장비가 이를 더해 주는 구조.
data class Stats(
    val atk: Float,      // 공격 배율
    val resp: Float,     // 조작 반응 배율
    val maxHp: Int,      // 최대 체력 칸
    val itemDur: Float,  // 아이템 지속 시간 배율
) {
    companion object {
        const val BASE_HP = 3

        private fun sumPower(gear: Collection<Item>, slot: Slot) =
            gear.filter { it.slot == slot }.sumOf { it.power }

        /**
         * Empty gear gives 1, 1, 3, 1. GUN powers 25 and 15 give atk 1.4; ARMOR power 2 gives
         * maxHp 5.
         */
        fun of(gear: Collection<Item>) = Stats(
            atk = 1f + sumPower(gear, Slot.GUN) / 100f,
            resp = 1f + sumPower(gear, Slot.WING) / 100f,
            maxHp = BASE_HP + sumPower(gear, Slot.ARMOR),
            itemDur = 1f + sumPower(gear, Slot.PART) / 100f,
        )
    }
}
