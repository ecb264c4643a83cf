package com.selsarel.shooter

// ARGB 값(Long)을 Int 색상으로 변환
internal fun c(v: Long): Int = v.toInt()
