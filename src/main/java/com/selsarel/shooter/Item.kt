/*
 * One piece of equipment: it formats its stat line and sale price, and round-trips through
 * JSONObject, storing slot and grade by enum constant name.
 */
package com.selsarel.shooter

import org.json.JSONObject

data class Item(val id: Long, val slot: Slot, val grade: Grade, val power: Int, val name: String) {
    fun statText() = "${slot.statName} +${power}${slot.unit}"
    // Each grade step is worth 20 coins, plus one per point of power.
    fun sellPrice() = (grade.ordinal + 1) * 20 + power
    fun toJson(): JSONObject = JSONObject().put("id", id).put("slot", slot.name)
        .put("grade", grade.name).put("power", power).put("name", name)
    companion object {
        // Throws if a key is missing or a stored name matches no constant.
        fun of(o: JSONObject) = Item(
            o.getLong("id"), Slot.valueOf(o.getString("slot")),
            Grade.valueOf(o.getString("grade")), o.getInt("power"), o.getString("name")
        )
    }
}
