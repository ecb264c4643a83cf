package com.selsarel.shooter.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selsarel.shooter.Item
import com.selsarel.shooter.Perk
import com.selsarel.shooter.Save
import com.selsarel.shooter.Sfx
import com.selsarel.shooter.Slot

private val Card = Color(0xFF1A2440)

// ================= 장비 =================
@Composable
private fun GearScreen(go: (Scr) -> Unit) {
    // Read so the screen recomposes whenever the save changes.
    Save.version
    // Null means no slot filter; remembered so it survives recomposition.
    var filter by remember { mutableStateOf<Slot?>(null) }
    val all = Save.items()
    // Computed once per recomposition and used both to tint rows and to choose which buttons a row
    // shows.
    val equippedIds = Slot.entries.mapNotNull { Save.equipped(it)?.id }.toSet()
    // Sorted by grade ordinal descending, so later grade entries come first; ties go to higher
    // power, e.g. grade ordinal 2 with power 10 ranks above ordinal 1 with power 50.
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
            // One card per slot in enum order, with a placeholder when the slot is empty.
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
                // The count is always the full item total, regardless of the active filter.
                FilterChip(selected = filter == null, onClick = { filter = null }, label = { Text("전체 ${all.size}") })
                Slot.entries.forEach { s ->
                    FilterChip(selected = filter == s, onClick = { filter = if (filter == s) null else s },
                        label = { Text(s.emoji + " " + s.label) })
                }
            }
            // This message also appears when the selected slot filter matches nothing, not only
            // when there are no items at all.
            if (list.isEmpty()) {
                Text("아직 장비가 없어요.\n지도 끝까지 가서 보스를 잡으면 상자를 받아요.",
                    color = Color(0xFFB8C4DC), fontSize = 15.sp)
            }
            LazyColumn(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // Keyed by id so rows keep their identity when equipping or selling reorders the
                // list; ids must be unique or LazyColumn throws.
                items(list, key = { it.id }) { item ->
                    Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp),
                        color = if (item.id in equippedIds) item.grade.color.copy(alpha = 0.18f) else Card) {
                        Row(Modifier.padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
                            Column(Modifier.weight(1f)) {
                                Text("${item.slot.emoji} ${item.name}", color = item.grade.color, fontWeight = FontWeight.Bold)
                                Text("${item.grade.label} · ${statText(item)}", color = Color(0xFFAAAACC), fontSize = 13.sp)
                                Text(Perk.infoOf(item).desc + " 위력 ${item.power}", color = Color(0xFF8884AA), fontSize = 11.sp)
                            }
                            Spacer(Modifier.width(6.dp))
                            // Equipped items offer only unequip, so selling requires unequipping
                            // first.
                            if (item.id in equippedIds) {
                                Button(onClick = { Save.unequip(item.slot) }, shape = RoundedCornerShape(10.dp)) {
                                    Text("해제")
                                }
                            } else {
                                // The sound plays only when equip reports success.
                                Button(onClick = { if (Save.equip(item)) Sfx.UPGRADE.play() }, shape = RoundedCornerShape(10.dp)) {
                                    Text("장착")
                                }
                                Spacer(Modifier.width(6.dp))
                                OutlinedButton(onClick = { Save.sell(item) ; Sfx.CLICK.play() }, shape = RoundedCornerShape(10.dp)) {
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
