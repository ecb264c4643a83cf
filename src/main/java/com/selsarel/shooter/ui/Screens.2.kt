package com.selsarel.shooter.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selsarel.shooter.Maps
import com.selsarel.shooter.Save

/**
 * This screen holds no navigation state of its own; every move goes through go.
 */
@Composable
private fun HomeScreen(go: (Scr) -> Unit) {
    // 저장 값이 바뀌면 홈 화면을 다시 그립니다.
    Save.version
    Row(
        Modifier.fillMaxSize().padding(20.dp),
        horizontalArrangement = Arrangement.spacedBy(20.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // 왼쪽 패널: 타이틀·장비 버튼·전적.
        Column(
            Modifier.width(220.dp).fillMaxHeight(),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text("✈️ 하늘 전투기", color = Color.White, fontSize = 28.sp, fontWeight = FontWeight.Bold)
            Text("폰을 기울여 움직여요.\n총은 자동으로 나가요.\n끝까지 가서 보스를 잡으면 장비 상자!", color = Color(0xFFB8C4DC), fontSize = 14.sp)
            Spacer(Modifier.height(4.dp))
            Button(
                onClick = { go(Scr.Gear) },
                modifier = Modifier.fillMaxWidth().height(52.dp),
            ) { Text("🛠️ 장비") }
            StatLine()
        }
        // 오른쪽: 가로로 스크롤되는 스테이지 카드.
        Row(
            Modifier.weight(1f).fillMaxHeight()
                .horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Cards follow the order of Maps.all, so that list order is the order on screen.
            for (m in Maps.all) {
                // A locked card is dimmed and ignores taps. An open card starts its stage at 0,
                // and its tap area includes the inner padding.
                val open = Save.mapOpen(m.id)
                val done = Save.cleared(m.id)
                // 카드 자체가 그 맵의 하늘 그림이 됩니다.
                Column(
                    Modifier
                        .width(150.dp).fillMaxHeight(0.9f)
                        .background(
                            Brush.verticalGradient(listOf(Color(m.skyTop), Color(m.skyBottom))),
                            RoundedCornerShape(20.dp),
                        )
                        .alpha(if (open) 1f else 0.45f)
                        .clickable(enabled = open) { go(Scr.Stage(m, 0)) }
                        .padding(14.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.SpaceBetween,
                ) {
                    Text(m.emoji, fontSize = 48.sp)
                    Text(m.name, color = Color.White, fontSize = 24.sp, fontWeight = FontWeight.Bold)
                    if (open) {
                        // The total is fixed at 10 for every map, and done is shown as returned,
                        // without clamping.
                        Text("$done / 10", color = Color.White, fontSize = 16.sp)
                    } else {
                        // Only locked maps reach this. It names the entry at index m.id - 1 of
                        // Maps.all, so a map with id 0 must always report open, or this lookup
                        // goes out of range.
                        Text(
                            "🔒\n${Maps.all[m.id - 1].name} 레벨 5\n통과하면 열려요",
                            color = Color.White, fontSize = 12.sp, textAlign = TextAlign.Center,
                        )
                    }
                }
            }
        }
    }
}
