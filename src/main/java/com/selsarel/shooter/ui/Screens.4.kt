package com.selsarel.shooter.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selsarel.shooter.Loot
import com.selsarel.shooter.Maps
import com.selsarel.shooter.Save

private val Bg = Color(0xFF0E1424)
private val Card = Color(0xFF1A2440)

// ═════════════════════════════════════════════════════ 레벨 선택 ═══

@Composable
private fun LevelScreen(mapId: Int, go: (Scr) -> Unit) {
    // An out-of-range mapId throws here.
    val map = Maps.all[mapId]
    Column(
        Modifier.fillMaxSize().background(Brush.verticalGradient(listOf(Color(map.skyTop), Bg))).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = { go(Scr.Home) }) { Text("← 홈", color = Color.White) }
            Text("${map.emoji} ${map.name}", color = Color.White, fontSize = 26.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.width(16.dp))
            Text("레벨이 높을수록 좋은 장비가 잘 나와요 · 보스: ${map.bossName}", color = Color(0xFFDDE6F5), fontSize = 13.sp)
        }
        // 2x5 = 10레벨 격자
        for (row in 0 until 2) {
            // Both rows take weight 1f, so they split the height evenly.
            Row(Modifier.fillMaxWidth().weight(1f), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                for (col in 1..5) {
                    // Levels run 1 to 10 row by row, so row 1, col 3 gives 6 + 2 = 8.
                    val lv = row * 5 + col
                    val open = Save.levelOpen(mapId, lv)
                    val best = Save.best(mapId, lv)
                    // A level counts as passed when it is at or below the highest cleared level
                    // for this map. A value of 0 marks none.
                    val done = lv <= Save.cleared(mapId)
                    val ch = Loot.chances(mapId, lv)
                    // Entries 2 to 4 of the chances are added and printed straight as a percent,
                    // so the list needs at least five entries. For example, 3.5 + 1.2 + 0.4 shows
                    // "희귀 이상 5%".
                    val rare = ch[2] + ch[3] + ch[4]
                    // Locked cards are dimmed and not clickable, so openLevel only runs for open
                    // levels.
                    Column(
                        Modifier
                            .weight(1f).fillMaxHeight()
                            .background(if (done) Color(0xCC2E7D32) else Card.copy(alpha = 0.9f), RoundedCornerShape(16.dp))
                            .alpha(if (open) 1f else 0.4f)
                            .clickable(enabled = open) { openLevel(go, mapId, lv) }
                            .padding(8.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.Center,
                    ) {
                        Text("${if (open) "레벨 " else "🔒 "}$lv", color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                        if (done) Text("✔ 통과", color = Color(0xFFB9F6CA), fontSize = 12.sp)
                        // A best of 0 hides the line. %,d groups digits, so 12345 shows as
                        // "12,345".
                        if (best > 0) Text("최고 %,d".format(best), color = Color(0xFFDDE6F5), fontSize = 12.sp)
                        Text("희귀 이상 %.0f%%".format(rare), color = Color(0xFF90CAF9), fontSize = 11.sp)
                    }
                }
            }
        }
    }
}
