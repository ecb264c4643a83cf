package com.selsarel.shooter

/**
 * What an item's slot does in play, as Game uses the matching Stats field.
 */
class Perk(val desc: String) {
    companion object {
        fun infoOf(item: Item) = Perk(
            when (item.slot) {
                Slot.GUN -> "총알 피해가 커져요"
                Slot.WING -> "기체가 더 빨리 반응해요"
                Slot.ARMOR -> "하트 칸이 늘어나요"
                Slot.PART -> "연사 아이템이 더 오래가요"
            }
        )
    }
}
