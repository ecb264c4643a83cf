/*
 * Five rarity tiers; their order gives the ordinals that prices and loot tables index by.
 */
package com.selsarel.shooter

enum class Grade(val label: String, val color: Long) {
    COMMON("일반", 0xFFB0BEC5), UNCOMMON("고급", 0xFF66BB6A),
    RARE("희귀", 0xFF42A5F5), EPIC("영웅", 0xFFBA68C8), LEGEND("전설", 0xFFFFA726),
}
