/*
 * Lists the built-in maps in play order, with each id equal to its list index; enemy HP
 * multipliers climb from 1.0 to 3.2. Map 4 has no ground strip and a fully transparent horizon
 * line.
 */
package com.selsarel.shooter

object Maps {
    const val LEVELS = 10   // 한 지도의 스테이지 수
    /**
     * A map opens once the previous one has this many stages cleared; map 0 is always open.
     */
    const val OPEN_NEXT = 5 // 다음 지도 개방에 필요한 스테이지 클리어 수

    val all = listOf(
        GameMap(0, "하늘", "☁️",
            c(0xFF2F78D0), c(0xFFAEDBFF),
            c(0xFF3F8F4A), c(0x55FFFFFF), c(0xCCFFFFFF),
            c(0xFFE53935), c(0xFFFF9800), "구름 요새", c(0xFF8E24AA), 1.0f),
        GameMap(1, "바다", "🌊",
            c(0xFF0B4F8A), c(0xFF7FC8F0),
            c(0xFF0D5FA0), c(0x66FFFFFF), c(0x99FFFFFF),
            c(0xFFFFC107), c(0xFF26A69A), "강철 함대", c(0xFF455A64), 1.4f),
        GameMap(2, "사막", "🏜️",
            c(0xFFE08A3C), c(0xFFFFE0A3),
            c(0xFFD9A55B), c(0x55704010), c(0x88FFF3D6),
            c(0xFF6D4C41), c(0xFF43A047), "모래 전갈", c(0xFFB71C1C), 1.9f),
        GameMap(3, "화산", "🌋",
            c(0xFF2A0E0A), c(0xFF9A2F14),
            c(0xFF3A1A12), c(0x88FF5722), c(0x66FF7043),
            c(0xFF424242), c(0xFFFFEB3B), "불꽃 거인", c(0xFFFF3D00), 2.5f),
        GameMap(4, "우주", "🌌",
            c(0xFF05040F), c(0xFF1B1446),
            null, c(0x00000000), c(0xFFFFFFFF),
            c(0xFF00E5FF), c(0xFFE040FB), "검은 별", c(0xFF651FFF), 3.2f),
    )
}
