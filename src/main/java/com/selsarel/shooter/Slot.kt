/*
 * Equipment slots, each with display label, emoji icon, stat name and unit.
 */
package com.selsarel.shooter

enum class Slot(val label: String, val emoji: String, val statName: String, val unit: String) {
    GUN("총", "🔫", "공격력", "%"),
    WING("날개", "🪽", "조작 반응", "%"),
    ARMOR("갑옷", "🛡️", "체력", "칸"),
    PART("부품", "⚙️", "아이템 시간", "%"),
}
