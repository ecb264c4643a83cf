package com.selsarel.shooter

/*
 * 지도 데이터 (전부 코드에 내장) — 각 지도는 스테이지 10개로 구성.
 * 지도 N은 지도 N-1에서 5스테이지를 클리어하면 개방.
 */

class GameMap(
    val id: Int,
    val name: String,
    val emoji: String,
    val skyTop: Int,     // 배경 그라데이션을 그릴 색상
    val skyBottom: Int,
    val ground: Int?,    // 하단 띠 (null = 없음, 예: 우주)
    val line: Int,       // 지평선 줄
    val decor: Int,      // 배경 장식 (별/구름 등)
    val enemyA: Int,
    val enemyB: Int,
    val bossName: String,
    val bossColor: Int,
    val hpMul: Float,    // 적 체력 배율 (지도가 진행될수록 ↑)
)
