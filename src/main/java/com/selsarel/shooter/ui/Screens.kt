/*
 * Draws every screen of a tilt-controlled shooter with Jetpack Compose and moves between them
 * through one screen value. App keeps a single Scr in remembered state and hands each screen a go
 * callback that swaps it. From Home the player picks a map, then a level on its grid. PlayScreen
 * hosts a GameView, and when a run ends it records the outcome in Save, rolls loot on a win and
 * routes to the result screen, where a box reveal plays. The gear screen equips and sells items,
 * and screens read Save.version to redraw after save changes.
 */
package com.selsarel.shooter.ui

import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.selsarel.shooter.GameMap
import com.selsarel.shooter.Grade
import com.selsarel.shooter.Item
import com.selsarel.shooter.Loot
import com.selsarel.shooter.Maps
import com.selsarel.shooter.Perk
import com.selsarel.shooter.Save
import com.selsarel.shooter.Sfx
import com.selsarel.shooter.Slot
import com.selsarel.shooter.game.Game
import com.selsarel.shooter.game.GameView
import com.selsarel.shooter.game.Snd
import kotlin.math.PI
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlinx.coroutines.delay

/**
 * Primary colour of the theme, also used to highlight the swap button when a dropped item has more
 * power than the equipped one.
 */
private val Orange = Color(0xFFFF9800)
/**
 * Fills the root Surface behind every screen and is the bottom colour of the level and result
 * gradients.
 */
private val Bg = Color(0xFF0E1424)
// Background colour of item cards
private val Card = Color(0xFF1A2440)

/**
 * Wraps content in a dark Material 3 scheme with Orange as primary and black text on it.
 */
@Composable
fun ShooterTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = darkColorScheme(primary = Orange, onPrimary = Color.Black, background = Bg, surface = Card),
        content = content
    )
}

/**
 * Builds a Compose colour from the grade's colour value, used for item borders, names, the
 * equipped-row tint and the loot reveal flash.
 */
fun gradeColor(g: Grade) = Color(g.color)

// App root: holds the current screen and shows the matching composable.
@Composable
fun App(sfx: Sfx) {
    // The only navigation state. It uses remember rather than rememberSaveable, so it starts again
    // at Home if the activity is recreated.
    var scr by remember { mutableStateOf<Scr>(Scr.Home) }
    // Passed to every screen, and setting scr recomposes App into the matching branch below.
    val go: (Scr) -> Unit = { scr = it }
    // Read for the same reason as in the screens below, so the root redraws after save changes.
    Save.version
    // Surface stacks its children, so the star field is drawn first and each screen paints over
    // it.
    Surface(Modifier.fillMaxSize(), color = Bg) {
        StarField()
        // Binding s lets the smart cast reach each screen's fields. Home has no BackHandler, so
        // back there goes to the system, and Play installs its own handler inside PlayScreen.
        when (val s = scr) {
            Scr.Home -> HomeScreen(go)
            is Scr.Levels -> { BackHandler { go(Scr.Home) }; LevelScreen(s.map, go) }
            is Scr.Result -> { BackHandler { go(Scr.Levels(s.map)) }; ResultScreen(s, sfx, go) }
            // Back from the gear screen always goes Home, even when it was opened from a result.
            Scr.Gear -> { BackHandler { go(Scr.Home) }; GearScreen(sfx, go) }
            is Scr.Play -> PlayScreen(s, sfx, go)
        }
    }
}

/**
 * Shows a fixed left panel with the title, gear button and stat card, and a horizontally scrolling
 * row of map cards that fills the remaining width.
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
            // Opens the gear screen. Back from there returns Home.
            Button(
                onClick = { go(Scr.Gear) },
                modifier = Modifier.fillMaxWidth().height(52.dp),
            ) { Text("🛠️ 장비") }
            // The same stat card shown on the gear screen.
            StatLine()
        }
        // 오른쪽: 가로로 스크롤되는 스테이지 카드.
        Row(
            Modifier.weight(1f).fillMaxHeight()
                .horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Each entry in Maps.all gets one card, in list order.
            for (m in Maps.all) {
                // A locked card is dimmed and ignores taps. An open card opens its map's level grid,
                // and its tap area includes the inner padding.
                val open = Save.mapOpen(m.id)
                // Used both as a count and as the highest cleared level, since levels run 1 to
                // Maps.LEVELS. LevelScreen marks every level at or below it as passed.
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
                        .clickable(enabled = open) { openLevels(go, m) }
                        .padding(14.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.SpaceBetween,
                ) {
                    Text(m.emoji, fontSize = 48.sp)
                    Text(m.name, color = Color.White, fontSize = 24.sp, fontWeight = FontWeight.Bold)
                    if (open) {
                        // The total is Maps.LEVELS for every map, and done is shown as returned,
                        // without clamping.
                        Text("$done / ${Maps.LEVELS}", color = Color.White, fontSize = 16.sp)
                    } else {
                        Text(
                            "🔒\n${Maps.all[m.id - 1].name} 레벨 ${Maps.OPEN_NEXT}\n통과하면 열려요",
                            color = Color.White, fontSize = 12.sp, textAlign = TextAlign.Center,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Sends the map's id, which LevelScreen then uses directly as an index into Maps.all.
 */
private fun openLevels(go: (Scr) -> Unit, m: GameMap) { go(Scr.Levels(m.id)) }

// 능력치 요약 카드: 체력과 각 능력치의 기본값 대비 증가율을 보여준다
@Composable private fun StatLine() {
    // Read so the card recomposes when the equipped gear changes.
    Save.version
    // Recomputed on each recomposition from the current save, so it reflects gear equipped a
    // moment ago.
    val s = Save.stats()
    Surface(shape = RoundedCornerShape(14.dp), color = Card) {
        Column(Modifier.fillMaxWidth().padding(12.dp), verticalArrangement = Arrangement.spacedBy(2.dp), horizontalAlignment = Alignment.Start) {
            Text("내 능력", color = Color(0xFF8FA0C0), fontSize = 13.sp)
            // Health is shown as a whole count of cells, with no percent conversion.
            Text("❤️ 체력 ${s.maxHp}칸", color = Color.White, fontSize = 14.sp)
            // Each multiplier has a base of 1.0, which shows as +0%, so 1.25 shows +25%. Rounding
            // keeps float error such as 1.15 giving 14.99998 from showing one point low.
            Text("🔫 공격력 +${((s.atk - 1f) * 100).roundToInt()}%", color = Color.White, fontSize = 14.sp)
            Text("\uD83E\uDEBD 조작 반응 +${((s.resp - 1f) * 100).roundToInt()}%", color = Color.White, fontSize = 14.sp)
            Text("⚙️ 아이템 시간 +${((s.itemDur - 1f) * 100).roundToInt()}%", color = Color.White, fontSize = 14.sp)
        }
    }
}

// ═════════════════════════════════════════════════════ 레벨 선택 ═══

@Composable
private fun LevelScreen(mapId: Int, go: (Scr) -> Unit) {
    // mapId indexes Maps.all directly, so it must be a valid position in that list.
    val map = Maps.all[mapId]
    Column(
        Modifier.fillMaxSize().background(Brush.verticalGradient(listOf(Color(map.skyTop), Bg))).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Header row with a Home button, the map title and a hint naming the map's boss.
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = { go(Scr.Home) }) { Text("← 홈", color = Color.White) }
            Text("${map.emoji} ${map.name}", color = Color.White, fontSize = 26.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.width(16.dp))
            Text("레벨이 높을수록 좋은 장비가 잘 나와요 · 보스: ${map.bossName}", color = Color(0xFFDDE6F5), fontSize = 13.sp)
        }
        // 2x5 = 10레벨 격자
        for (row in 0 until 2) {
            // Each of the two rows takes an equal weight share of the height left under the
            // header.
            Row(Modifier.fillMaxWidth().weight(1f), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                for (col in 1..5) {
                    // Level numbers run 1 to 10 across the grid. For example, row 1 col 3 gives
                    // 1*5+3 = 8.
                    val lv = row * 5 + col
                    val open = Save.levelOpen(mapId, lv)
                    val best = Save.best(mapId, lv)
                    // A level counts as passed when it is at or below the cleared mark, so a mark
                    // of 4 turns levels 1 to 4 green.
                    val done = lv <= Save.cleared(mapId)
                    val ch = Loot.chances(mapId, lv)
                    // Sums entries 2 through 4 of this level's chance list. The total is printed
                    // as a whole percent, so entries are read as percents already: 12.5 + 4 + 0.6
                    // = 17.1 shows 17%.
                    val rare = ch[2] + ch[3] + ch[4]
                    // Locked cards are dimmed and not clickable, so startPlay only runs for open
                    // levels.
                    Column(
                        Modifier
                            .weight(1f).fillMaxHeight()
                            .background(if (done) Color(0xCC2E7D32) else Card.copy(alpha = 0.9f), RoundedCornerShape(16.dp))
                            .alpha(if (open) 1f else 0.4f)
                            .clickable(enabled = open) { startPlay(go, mapId, lv) }
                            .padding(8.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.Center,
                    ) {
                        Text("${if (open) "레벨 " else "🔒 "}$lv", color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                        if (done) Text("✔ 통과", color = Color(0xFFB9F6CA), fontSize = 12.sp)
                        // Zero means no recorded score and hides the line. %,d groups digits by
                        // the default locale, so 12345 shows 12,345 in English locales.
                        if (best > 0) Text("최고 %,d".format(best), color = Color(0xFFDDE6F5), fontSize = 12.sp)
                        Text("희귀 이상 %.0f%%".format(rare), color = Color(0xFF90CAF9), fontSize = 11.sp)
                    }
                }
            }
        }
    }
}

/** Start a run of level [lv] on map [mapId], routing on to the play screen. */
private fun startPlay(go: (Scr) -> Unit, mapId: Int, lv: Int) {
    // Each call builds a new Play value, which PlayScreen uses as the key for its remembered Game
    // and view.
    go(Scr.Play(mapId, lv))
}

/**
 * Builds one Game and one GameView per Play value and embeds the view. Back and lifecycle pauses
 * only pause the run, and leaving the screen goes through the view's two callbacks.
 */
@Composable
private fun PlayScreen(s: Scr.Play, sfx: Sfx, go: (Scr) -> Unit) {
    val ctx = LocalContext.current
    // Keyed on s, so recomposing with the same value keeps the running game. Stats are taken from
    // Save once at start, so gear changes do not affect a run in progress.
    val game = remember(s) { Game(Maps.all[s.map], s.level, Save.stats(), sfx) }
    // The first callback returns to the level grid without touching the save. The second reads the
    // finished game and records its outcome.
    val view = remember(s) {
        GameView(ctx, game, { go(Scr.Levels(s.map)) }, {
            val won = game.cleared
            // Called before the loot roll. Its result is passed on as the best flag that the
            // result screen shows as a new record.
            val best = Save.finish(s.map, s.level, game.score, won)
            // Loot is rolled only on a win and is added to the save before the result screen
            // appears, so it is already in the inventory when the reveal plays.
            val drop = if (won) Loot.roll(Save.newId(), s.map, s.level).also { Save.addItem(it) } else null
            go(Scr.Result(s.map, s.level, won, game.score, best, drop))
        })
    }
    // Back pauses the game instead of leaving. Leaving happens only through the GameView
    // callbacks.
    BackHandler { game.paused = true }
    val lc = LocalLifecycleOwner.current
    // Keyed on the lifecycle owner. ON_PAUSE pauses the game when the app goes to the background,
    // and the observer is removed when the screen leaves composition so it does not outlive it.
    DisposableEffect(lc) {
        val obs = LifecycleEventObserver { _, e -> if (e == Lifecycle.Event.ON_PAUSE) game.paused = true }
        lc.lifecycle.addObserver(obs)
        onDispose { lc.lifecycle.removeObserver(obs) }
    }
    // The factory returns the remembered view, so the same view instance stays attached across
    // recompositions.
    AndroidView(factory = { view }, modifier = Modifier.fillMaxSize())
}

/**
 * big enlarges the border, padding and fonts for the loot reveal. The small form is used for the
 * equipped slots on the gear screen.
 */
@Composable
fun ItemCard(item: Item, big: Boolean = false, modifier: Modifier = Modifier) {
    val c = gradeColor(item.grade)
    Surface(modifier, shape = RoundedCornerShape(16.dp), color = Card, border = BorderStroke(if (big) 3.dp else 2.dp, c)) {
        Row(Modifier.padding(if (big) 16.dp else 10.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(item.slot.emoji, fontSize = if (big) 44.sp else 26.sp)
            Spacer(Modifier.width(10.dp))
            Column {
                Text("[${item.grade.label}] ${item.slot.label}", color = c,
                    fontSize = if (big) 14.sp else 11.sp, fontWeight = FontWeight.Bold)
                Text(item.name, color = Color.White, fontSize = if (big) 22.sp else 16.sp, fontWeight = FontWeight.Bold)
                Text(item.statText(), color = Color(0xFFDDE6F5), fontSize = if (big) 16.sp else 13.sp)
            }
        }
    }
}

// ================= 장비 =================
@Composable
private fun GearScreen(sfx: Sfx, go: (Scr) -> Unit) {
    // Read so the screen recomposes whenever the save changes.
    Save.version
    // null means no slot filter, so all items are listed.
    var filter by remember { mutableStateOf<Slot?>(null) }
    val all = Save.items()
    // Collects the id of the item in each slot into a set, used to tint rows and choose between
    // the unequip and equip/sell buttons.
    val equippedIds = Slot.entries.mapNotNull { Save.equipped(it)?.id }.toSet()
    // Higher grade ordinal comes first, and ties go by power. Two items of one grade with power 30
    // and 45 list the 45 first.
    val list = all
        .filter { filter == null || it.slot == filter }
        .sortedWith(compareByDescending<Item> { it.grade.ordinal }.thenByDescending { it.power })

    Row(Modifier.fillMaxSize().padding(16.dp), horizontalArrangement = Arrangement.spacedBy(16.dp)) {
        Column(
            Modifier.width(260.dp).fillMaxHeight().verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                TextButton(onClick = { go(Scr.Home) }) { Text("←") }
                Text("🎒 장비", color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            }
            // One entry per slot, showing the equipped item's card or a placeholder when the slot
            // is empty.
            Slot.entries.forEach { slot ->
                val e = Save.equipped(slot)
                if (e != null) ItemCard(e, modifier = Modifier.fillMaxWidth())
                else Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp), color = Card) {
                    Text("${slot.emoji} ${slot.label} 칸 비어 있음", Modifier.padding(14.dp), color = Color(0xFF8FA0C0))
                }
            }
            StatLine()
        }

        Column(Modifier.weight(1f).fillMaxHeight(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // The count is the whole inventory, whatever filter is selected.
                FilterChip(selected = filter == null, onClick = { filter = null }, label = { Text("전체 ${all.size}") })
                Slot.entries.forEach { s ->
                    FilterChip(selected = filter == s, onClick = { filter = if (filter == s) null else s },
                        label = { Text(s.emoji + " " + s.label) })
                }
            }
            // Also shown when items exist but none match the chosen slot.
            if (list.isEmpty()) {
                Text("아직 장비가 없어요.\n지도 끝까지 가서 보스를 잡으면 상자를 받아요.",
                    color = Color(0xFFB8C4DC), fontSize = 15.sp)
            }
            LazyColumn(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // Keying rows on item id keeps each row's identity when items are sold or
                // equipped, so ids must be unique across the list.
                items(list, key = { it.id }) { item ->
                    Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp),
                        color = if (item.id in equippedIds) gradeColor(item.grade).copy(alpha = 0.18f) else Card) {
                        Row(Modifier.padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
                            Column(Modifier.weight(1f)) {
                                Text("${item.slot.emoji} ${item.name}", color = gradeColor(item.grade), fontWeight = FontWeight.Bold)
                                Text("${item.grade.label} · ${item.statText()}", color = Color(0xFFAAAACC), fontSize = 13.sp)
                                Text(Perk.infoOf(item).desc + " 위력 ${item.power}", color = Color(0xFF8884AA), fontSize = 11.sp)
                            }
                            Spacer(Modifier.width(6.dp))
                            // An equipped item only offers unequip, so it cannot be sold from this
                            // list until it is taken off.
                            if (item.id in equippedIds) {
                                Button(onClick = { Save.unequip(item.slot) }, shape = RoundedCornerShape(10.dp)) {
                                    Text("해제")
                                }
                            } else {
                                // Equipping plays the power-up sound.
                                Button(onClick = { Save.equip(item); sfx.sound(Snd.POWER) }, shape = RoundedCornerShape(10.dp)) {
                                    Text("장착")
                                }
                                Spacer(Modifier.width(6.dp))
                                // Selling plays the item pickup sound. The price shown comes from
                                // the item itself.
                                OutlinedButton(onClick = { Save.sell(item); sfx.sound(Snd.ITEM) }, shape = RoundedCornerShape(10.dp)) {
                                    Text("판매 +${item.sellPrice()}💰")
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

// Helpers that read and write the slot filter used by the gear screen.

private fun gearFilterValue(filter: MutableState<Slot>): Slot = filter.value

private fun setGearFilter(filter: MutableState<Slot>, slot: Slot) {
    filter.value = slot
}

private fun selectGearFilter(s: Slot, filter: MutableState<Slot>) =
    setGearFilter(filter, s)

// A full turn in radians.
private val TAU = (2 * PI).toFloat()

/**
 * Draws 70 faint stars at random fractions of the canvas. Each star's random third value sets both
 * its size and its twinkle phase on a shared 6-second loop.
 */
@Composable
private fun StarField() {
    val inf = rememberInfiniteTransition()
    val t by inf.animateFloat(0f, 1f, infiniteRepeatable(tween(6000, easing = LinearEasing), RepeatMode.Restart), label = "t")
    // Remembered so star positions stay fixed while the animation recomposes every frame.
    val stars = remember {
        Array(70) { Triple(Math.random().toFloat(), Math.random().toFloat(), Math.random().toFloat()) }
    }
    Canvas(Modifier.fillMaxSize()) {
        stars.forEach { (x, y, f) ->
            val tw = 0.4f + 0.6f * sin(t * TAU + f * TAU).let { (it + 1f) / 2f }
            drawCircle(Color.White.copy(alpha = 0.25f * tw), radius = 1.2f + f * 1.5f,
                center = Offset(x * size.width, y * size.height))
        }
    }
}

// =============================================================================
@Composable
private fun ResultScreen(r: Scr.Result, sfx: Sfx, go: (Scr) -> Unit) {
    // Read so the screen recomposes when the swap button equips the item.
    Save.version
    // r.map is used as an index into Maps.all, as on the level screen.
    val m = Maps.all[r.map]
    // No next level exists past Maps.LEVELS. Otherwise the button needs the next level to be
    // unlocked in Save.
    val nextOpen = r.level < Maps.LEVELS && Save.levelOpen(r.map, r.level + 1)
    val item = r.item
    var phase by remember(r) { mutableIntStateOf(0) }   // 0=박스 대기, 1=여는 중, 2=공개
    // Opacity of the full-screen grade-coloured overlay drawn at the end of this screen.
    val flash = remember(r) { Animatable(0f) }

    // This effect runs again on every phase change. With an item, phase 1 shakes the box and moves
    // to phase 2, whose own pass plays the reveal; phase 0 does nothing.
    LaunchedEffect(phase) {
        if (phase == 1 && item != null) {
            sfx.sound(Snd.OPEN)
            // One second of fast shaking before the reveal. Setting phase restarts this effect for
            // the phase 2 pass.
            delay(1000)
            phase = 2
        } else if (phase == 2 && item != null) {
            // Grade is compared by declaration order, so RARE and every grade after it get the
            // rare sound and a vibration, and the rest get the item sound.
            if (item.grade >= Grade.RARE) { sfx.sound(Snd.RARE); sfx.vibrate(220) } else sfx.sound(Snd.ITEM)
            // snapTo sets the flash at once and animateTo fades it to zero over 900 ms. Rare
            // grades start twice as bright.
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
                // The best flag comes from Save.finish at the end of the run.
                Text("점수 ${"%,d".format(r.score)}" + if (r.best) "  · 최고 기록!" else "", color = Color.White, fontSize = 20.sp)
                if (!r.clear) Text("무기 아이템(P)을 먹고, 빨간 총알을 피해 보세요.\n장비를 바꾸면 더 강해져요.", color = Color(0xFFB8C4DC), fontSize = 14.sp)
                Spacer(Modifier.height(8.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                    // Next level shows only after a win with the next level unlocked, and retry
                    // only after a loss. Level select and gear are always shown.
                    if (r.clear && nextOpen)
                        Button({ go(Scr.Play(r.map, r.level + 1)) }, modifier = Modifier.height(52.dp)) { Text("다음 레벨 ▶") }
                    if (!r.clear)
                        Button({ go(Scr.Play(r.map, r.level)) }, modifier = Modifier.height(52.dp)) { Text("다시 도전") }
                    OutlinedButton({ go(Scr.Levels(r.map)) }, modifier = Modifier.height(52.dp)) { Text("레벨 선택") }
                    OutlinedButton({ go(Scr.Gear) }, modifier = Modifier.height(52.dp)) { Text("장비") }
                }
            }
            // 우: 상자/전리품
            if (item != null) Column(
                Modifier.weight(1f),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Phases 0 and 1 show the wobbling box, and phase 2 swaps it for the item card.
                if (phase < 2) {
                    // 상자: 누르면 빠르게 흔들린 뒤 열린다
                    val wob = rememberInfiniteTransition(label = "box")
                    // The swing period drops from 600 ms to 70 ms while opening. Combined with the
                    // 0.3 factor below, the idle box tilts ±3.6° and the opening box ±12°.
                    val a by wob.animateFloat(-12f, 12f, infiniteRepeatable(tween(if (phase == 1) 70 else 600), RepeatMode.Reverse), label = "rot")
                    val sc by wob.animateFloat(1f, 1.08f, infiniteRepeatable(tween(500), RepeatMode.Reverse), label = "sc")
                    Text("🎁", fontSize = 110.sp,
                        modifier = Modifier.graphicsLayer {
                            rotationZ = if (phase == 1) a else a * 0.3f; scaleX = sc; scaleY = sc
                        }.clickable(enabled = phase == 0) { phase = 1 })
                    Text(if (phase == 0) "상자를 눌러 열어요" else "두근두근…", color = Color.White, fontSize = 18.sp)
                } else {
                    ItemCard(item, big = true)
                    // Compared with the dropped item to choose the message or the swap button.
                    // With an empty slot neither branch matches and nothing is shown.
                    val cur = Save.equipped(item.slot)
                    when {
                        // Matches when the slot already holds this item, including right after the
                        // swap button below is tapped.
                        cur?.id == item.id -> Text("✔ 바로 장착했어요", color = Color(0xFFB9F6CA), fontSize = 15.sp)
                        cur != null -> {
                            Text("지금 낀 것: ${cur.name} (${cur.statText()})", color = Color(0xFFDDE6F5), fontSize = 13.sp)
                            // Better is judged by power alone, and the button equips the item
                            // either way. The Save.version read at the top then redraws this into
                            // the equipped message.
                            val better = item.power > cur.power
                            Button({ Save.equip(item) }, colors = ButtonDefaults.buttonColors(containerColor = if (better) Orange else Color(0xFF5A6480))) {
                                Text(if (better) "이걸로 바꾸기 (더 좋아요)" else "이걸로 바꾸기")
                            }
                        }
                    }
                }
            }
        }
        // Drawn last in the Box so the flash covers the whole screen, and removed once the fade
        // reaches zero.
        if (item != null && flash.value > 0f)
            Box(Modifier.fillMaxSize().background(gradeColor(item.grade).copy(alpha = flash.value)))
    }
}
