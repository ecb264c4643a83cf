package com.selsarel.shooter.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selsarel.shooter.Grade
import com.selsarel.shooter.Item
import com.selsarel.shooter.Maps
import com.selsarel.shooter.Save
import com.selsarel.shooter.Sfx
import com.selsarel.shooter.Slot
import com.selsarel.shooter.game.Snd
import kotlin.math.sin
import kotlinx.coroutines.delay

// --- 팔레트 -----------------------------------------------------------------
private val Ink    = Color(0xFF2E3A59)
private val Orange = Color(0xFFFF9800)
private val Gold   = Color(0xFFFFD54A)
private val Purple = Color(0xFFC08AF0)
private val Ivory  = Color(0xFFFFFFFF)
private val Bg     = Color(0xFF0E1424)

@Composable
private fun StarField() {
    val inf = rememberInfiniteTransition()
    // t runs 0 to 1 every 6 s and restarts. Each star adds its own f to the phase so the stars do
    // not twinkle in step.
    val t by inf.animateFloat(0f, 1f, infiniteRepeatable(tween(6000, easing = LinearEasing), RepeatMode.Restart), label = "t")
    // The stars are remembered, so their positions and phases stay fixed across recompositions. x,
    // y and f are each in [0, 1).
    val stars = remember {
        Array(70) { Triple(Math.random().toFloat(), Math.random().toFloat(), Math.random().toFloat()) }
    }
    Canvas(Modifier.fillMaxSize()) {
        stars.forEach { (x, y, f) ->
            val tw = 0.4f + 0.6f * sin((t * TAU + f * TAU).toDouble()).toFloat().let { (it + 1f) / 2f }
            // Bigger stars are those with larger f, with a radius from 1.2 to 2.7 px.
            drawCircle(Color.White.copy(alpha = 0.25f * tw), radius = 1.2f + f * 1.5f,
                center = Offset(x * size.width, y * size.height))
        }
    }
}

// =============================================================================
@Composable
private fun ResultScreen(r: Scr.Result, sfx: Sfx, go: (Scr) -> Unit) {
    val m = Maps.all[r.map]
    // No next level exists past 10. Otherwise the button needs the next level to be unlocked in
    // Save.
    val nextOpen = r.level < 10 && Save.levelOpen(r.map, r.level + 1)
    val item = r.item
    // phase is keyed on r, so a new result starts again at the closed box.
    var phase by remember(r) { mutableIntStateOf(0) }   // 0=박스 대기, 1=여는 중, 2=공개
    val flash = remember(r) { Animatable(0f) }

    // This effect runs again on every phase change. Only phase 1 with an item plays the opening
    // sequence; other phases do nothing.
    LaunchedEffect(phase) {
        if (phase == 1 && item != null) {
            sfx.sound(Snd.OPEN)
            delay(1000)
            phase = 2
            if (item.grade >= Grade.RARE) { sfx.sound(Snd.RARE); sfx.vibrate(220) } else sfx.sound(Snd.ITEM)
            // Rare and above start a brighter flash (0.9 vs 0.45). Either way it fades to 0 over
            // 900 ms.
            flash.snapTo(if (item.grade >= Grade.RARE) 0.9f else 0.45f)
            flash.animateTo(0f, tween(900))
        }
    }

    Box(Modifier.fillMaxSize().background(Brush.verticalGradient(listOf(Color(m.skyTop), Bg))), contentAlignment = Alignment.TopStart) {
        Row(Modifier.fillMaxSize().padding(20.dp), horizontalArrangement = Arrangement.spacedBy(24.dp), verticalAlignment = Alignment.CenterVertically) {
            // 좌: 성적
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("${m.name} 레벨 ${r.level}", color = Color(0xFFDDE6F5), fontSize = 16.sp)
                Text(if (r.clear) "통과! 🎉" else "격추됐어요",
                    color = Color(if (r.clear) 0xFFFFD54F else 0xFFFF8A80), fontSize = 40.sp, fontWeight = FontWeight.Bold)
                // "%,d" groups thousands with the default locale's separator, e.g. 1234567 shows
                // as "1,234,567".
                Text("점수 ${"%,d".format(r.score)}" + if (r.best) "  · 최고 기록!" else "", color = Color.White, fontSize = 20.sp)
                if (!r.clear) Text("무기 아이템(P)을 먹고, 빨간 총알을 피해 보세요.\n장비를 바꾸면 더 강해져요.", color = Color(0xFFB8C4DC), fontSize = 14.sp)
                Spacer(Modifier.height(8.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                    if (r.clear && nextOpen)
                        Button({ go(Scr.Play(r.map, r.level + 1)) }, modifier = Modifier.height(52.dp)) { Text("다음 레벨 ▶") }
                    if (!r.clear)
                        Button({ go(Scr.Play(r.map, r.level)) }, modifier = Modifier.height(52.dp)) { Text("다시 도전") }
                    OutlinedButton({ go(Scr.LevelSelect(r.map)) }, modifier = Modifier.height(52.dp)) { Text("레벨 선택") }
                    OutlinedButton({ go(Scr.Gear) }, modifier = Modifier.height(52.dp)) { Text("장비") }
                }
            }
            // 우: 상자/전리품
            if (item != null) Column(
                Modifier.weight(1f),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                if (phase < 2) {
                    // 상자: 누르면 빠르게 흔들린 뒤 열린다
                    val wob = rememberInfiniteTransition(label = "box")
                    // While opening, the swing period drops from 600 ms to 70 ms, which turns the
                    // slow sway into a shake.
                    val a by wob.animateFloat(-12f, 12f, infiniteRepeatable(tween(if (phase == 1) 70 else 600), RepeatMode.Reverse), label = "rot")
                    val sc by wob.animateFloat(1f, 1.08f, infiniteRepeatable(tween(500), RepeatMode.Reverse), label = "sc")
                    Text("🎁", fontSize = 110.sp,
                        modifier = Modifier.graphicsLayer {
                            // When idle, the ±12° swing is damped to ±3.6°. While opening it uses
                            // the full angle.
                            rotationZ = if (phase == 1) a else a * 0.3f; scaleX = sc; scaleY = sc
                        }.clickable(enabled = phase == 0) { phase = 1 })
                    Text(if (phase == 0) "상자를 눌러 열어요" else "두근두근…", color = Color.White, fontSize = 18.sp)
                } else {
                    ItemCard(item, big = true)
                    val cur = Save.equipped(item.slot)
                    // This when has no else: if the slot was empty (cur == null), neither text nor
                    // button is shown.
                    when {
                        cur?.id == item.id -> Text("✔ 바로 장착했어요", color = Color(0xFFB9F6CA), fontSize = 15.sp)
                        cur != null -> {
                            Text("지금 낀 것: ${cur.name} (${cur.statText()})", color = Color(0xFFDDE6F5), fontSize = 13.sp)
                            // "Better" compares power only. The swap button is offered either way
                            // and only changes its colour and label.
                            val better = item.power > cur.power
                            Button({ Save.equip(item) }, colors = ButtonDefaults.buttonColors(containerColor = if (better) Orange else Color(0xFF5A6480))) {
                                Text(if (better) "이걸로 바꾸기 (더 좋아요)" else "이걸로 바꾸기")
                            }
                        }
                    }
                }
            }
        }
        // The overlay is drawn last, so it tints the whole screen. It is omitted once the flash
        // reaches 0.
        if (item != null && flash.value > 0f)
            Box(Modifier.fillMaxSize().background(gradeColor(item.grade).copy(alpha = flash.value)))
    }
}

// --- 아이템 표 ---------------------------------------------------------------
@Composable fun ItemCard(item: Item, big: Boolean, modifier: Modifier = Modifier) {
    val shape = RoundedCornerShape(18.dp)
    Column(
        modifier.fillMaxWidth().clip(shape)
            .background(Color.White.copy(alpha = 0.85f), shape)
            .border(2.dp, gradeColor(item.grade), shape)
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(slotEmoji(item.slot), fontSize = if (big) 36.sp else 24.sp)
            Column {
                Text(item.name, color = gradeColor(item.grade), fontSize = if (big) 22.sp else 17.sp, fontWeight = FontWeight.Bold)
                Text("${gradeLabel(item.grade)} · ${slotLabel(item.slot)}", color = Ink, fontSize = 13.sp)
            }
        }
        Text(item.desc, color = Color(0xFFB6C6E2), fontSize = if (big) 13.sp else 11.sp, textAlign = TextAlign.Center)
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("✦ 종합 ${item.power}", color = Gold, fontSize = if (big) 17.sp else 14.sp, fontWeight = FontWeight.Bold)
            Text("· ${affixLabels(item)}", color = Color(0xFF8FE6C8), fontSize = if (big) 15.sp else 12.sp)
        }
        Text(item.metaText(), color = Color(0xFFADBCD6), fontSize = if (big) 13.sp else 11.sp)
    }
}

private fun slotEmoji(s: Slot) = when (s) {
    Slot.WEAPON -> "🔫"; Slot.MAGAZINE -> "🧲"; Slot.ARMOR -> "🛡️"
}
private fun gradeLabel(g: Grade) = when (g) {
    Grade.NORMAL -> "일반"; Grade.RARE -> "희귀"; Grade.EPIC -> "영웅"
}
/**
 * This is not private because the same grade colour drives the card border, the item name and the
 * reveal flash.
 */
fun gradeColor(g: Grade) = when (g) {
    Grade.NORMAL -> Ivory; Grade.RARE -> Purple; Grade.EPIC -> Gold
}
