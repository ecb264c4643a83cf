package com.selsarel.shooter

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.mutableIntStateOf
import org.json.JSONArray

/*
 * 영구 저장 — 스테이지 진행도 / 최고 점수 / 창고(장비 목록) / 장착 상태.
 * SharedPreferences 1개로 합쳐서 여기서만 관리한다.
 * Compose UI는 version을 관찰해서 저장 상태가 바뀌면 다시 그린다.
 */
object Save {
    private lateinit var prefs: SharedPreferences
    private var cache: MutableList<Item>? = null
    // Compose가 관찰하는 버전 카운터 — 저장 상태가 바뀔 때마다 += 1
    private val versionState = mutableIntStateOf(0)
    val version: Int get() = versionState.intValue

    fun init(ctx: Context) {
        // Repeat calls keep the first prefs; applicationContext avoids holding an Activity.
        if (::prefs.isInitialized) return
        prefs = ctx.applicationContext.getSharedPreferences("game", Context.MODE_PRIVATE)
    }

    private fun changed() { versionState.intValue += 1 }

    // ── 맵 진행도 ──
    fun cleared(map: Int): Int = prefs.getInt("cleared_$map", 0)
    fun mapOpen(map: Int): Boolean = map == 0 || cleared(map - 1) >= Maps.OPEN_NEXT
    /**
     * Stages open in order: with nothing cleared, only stage 1 is open.
     */
    fun levelOpen(map: Int, level: Int): Boolean = mapOpen(map) && level <= cleared(map) + 1
    fun best(map: Int, level: Int): Int = prefs.getInt("best_${map}_$level", 0)

    // 런 종료 — 새 최고 점수면 true
    fun finish(map: Int, level: Int, score: Int, clear: Boolean): Boolean {
        val e = prefs.edit()
        // Stores the highest stage cleared, so replaying a lower one never lowers it.
        if (clear && level > cleared(map)) e.putInt("cleared_$map", level)
        val isBest = score > best(map, level)
        if (isBest) e.putInt("best_${map}_$level", score)
        e.apply(); changed()
        return isBest
    }

    // ── 창고 (장비 목록) ──
    fun items(): MutableList<Item> {
        // Returns the cached list itself; changes persist only through writeItems, which swaps in
        // a new copy.
        cache?.let { return it }
        val arr = JSONArray(prefs.getString("items", "[]"))
        val list = (0 until arr.length()).map { Item.of(arr.getJSONObject(it)) }.toMutableList()
        cache = list
        return list
    }

    private fun writeItems(list: List<Item>) {
        cache = list.toMutableList()
        prefs.edit().putString("items", JSONArray().apply { list.forEach { put(it.toJson()) } }.toString()).apply()
    }

    fun newId(): Long {
        // Ids start at 1, so the 0 default of an empty equip slot never matches an item.
        val id = prefs.getLong("next_id", 1)
        prefs.edit().putLong("next_id", id + 1).apply()
        return id
    }

    // 아이템 획득 — 해당 슬롯이 비어 있으면 자동 장착
    fun addItem(item: Item) {
        writeItems(items() + item)
        // equip bumps the version itself, so changed runs only when not equipping.
        if (equipped(item.slot) == null) equip(item) else changed()
    }

    fun equipped(slot: Slot): Item? {
        val want = prefs.getLong("eq_${slot.name}", 0)
        return items().firstOrNull { it.id == want }
    }

    fun equip(item: Item) {
        prefs.edit().putLong("eq_${item.slot.name}", item.id).apply()
        changed()
    }

    fun unequip(slot: Slot) {
        prefs.edit().remove("eq_${slot.name}").apply()
        changed()
    }

    // 판매 — 창고에서 빼고 판매 금액을 코인에 더한다
    fun sell(item: Item) {
        writeItems(items().filter { it.id != item.id })
        prefs.edit().putInt("coins", prefs.getInt("coins", 0) + item.sellPrice()).apply()
        changed()
    }

    // 현재 장착 중인 장비로 능력치 계산
    fun stats(): Stats = Stats.of(Slot.entries.mapNotNull { equipped(it) })
}
