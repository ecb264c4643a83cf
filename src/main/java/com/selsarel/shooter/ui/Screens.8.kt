package com.selsarel.shooter.ui

import androidx.compose.runtime.MutableState
import com.selsarel.shooter.Slot

// Helpers that read and write the slot filter used by the gear screen.

private fun gearFilterValue(filter: MutableState<Slot>): Slot = filter.value

private fun setGearFilter(filter: MutableState<Slot>, slot: Slot) {
    // Assigning the state value recomposes whatever reads this filter.
    filter.value = slot
}

/**
 * Same as setGearFilter, but takes the slot argument first.
 */
private fun selectGearFilter(s: Slot, filter: MutableState<Slot>) =
    setGearFilter(filter, s)
