/*
 * Loads each missing code's item master into itemCache, skipping codes the repository doesn't
 * return, then sets the chosen unit's factor on every factor-1 line whose UOM isn't the item's
 * base.
 */
package com.galvalia.kaidan.ui.docedit

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

/** Caches item master for the given codes and syncs each line's unit factor to its
 *  chosen UOM (factor 1 means not yet set). */
internal fun DocEditViewModel.cacheItems(missing: List<String>) {
    viewModelScope.launch {
        missing.forEach { code ->
            val item = container.repository.itemByCode(code) ?: return@forEach
            itemCache[code] = item
        }
        // Only replace a factor-1 line whose UOM differs from the item's base UOM,
        // so an already set factor isn't overwritten.
        lines.toList().forEach { ln ->
            val item = itemCache[ln.itemCode] ?: return@forEach
            if (ln.unitFactor != 1.0 || item.uom.equals(ln.uom, true)) return@forEach
            val rate = item.units().firstOrNull { it.uom.equals(ln.uom, true) }?.rate ?: return@forEach
            // Finds the live row by key, so a line removed in the meantime is skipped.
            val idx = lines.indexOfFirst { it.key == ln.key }
            // For example, a unit rate of 12 over a base uomRate of 1 gives 12; the 1e-9 floor
            // keeps a zero base rate from dividing by zero.
            if (idx >= 0) lines[idx] = lines[idx].copy(unitFactor = rate / item.uomRate.coerceAtLeast(1e-9))
        }
    }
}
