package com.selsarel.shooter.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selsarel.shooter.GameMap
import com.selsarel.shooter.Save

private val Card = Color(0xFF1A2440)

/**
 * Only the map id is handed to the levels screen.
 */
private fun openLevels(go: (Scr) -> Unit, m: GameMap) { go(Scr.Levels(m.id)) }

// 능력치 요약 카드: 체력과 각 능력치의 기본값 대비 증가율을 보여준다
@Composable private fun StatLine() {
    val s = Save.stats()
    Surface(shape = RoundedCornerShape(14.dp), color = Card) {
        Column(Modifier.fillMaxWidth().padding(12.dp), verticalArrangement = Arrangement.spacedBy(2.dp), horizontalAlignment = Alignment.Start) {
            Text("내 능력", color = Color(0xFF8FA0C0), fontSize = 13.sp)
            Text("❤️ 체력 ${s.maxHp}칸", color = Color.White, fontSize = 14.sp)
            // Each multiplier has a base of 1.0, which shows as +0%, so 1.25 shows +25%. toInt
            // truncates rather than rounds, so float error such as 1.15 giving 14.99998 shows one
            // point low.
            Text("🔫 공격력 +${((s.atk - 1f) * 100).toInt()}%", color = Color.White, fontSize = 14.sp)
            // Same base-1.0 percentage as attack. The two escapes form a single surrogate-pair
            // character.
            Text("\uD83E\uDEBD 조작 반응 +${((s.resp - 1f) * 100).toInt()}%", color = Color.White, fontSize = 14.sp)
            Text("⚙️ 아이템 시간 +${((s.itemDur - 1f) * 100).toInt()}%", color = Color.White, fontSize = 14.sp)
        }
    }
}
