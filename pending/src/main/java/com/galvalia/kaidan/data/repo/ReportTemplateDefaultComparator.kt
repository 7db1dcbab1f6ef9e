/*
 * Sorts template objects so that those flagged default under either key casing come first; ties
 * return zero.
 */
package com.galvalia.kaidan.data.repo

import kotlinx.serialization.json.JsonObject

/** Orders report templates so that default ones come first. */
internal class ReportTemplateDefaultComparator(
    private val repository: GatewaySalesRepository,
) : Comparator<JsonObject> {
    /**
     * The arguments are swapped so that true sorts before false.
     */
    override fun compare(a: JsonObject, b: JsonObject): Int = with(repository) {
        compareValues(
            b.bool("isDefault") || b.bool("IsDefault"),
            a.bool("isDefault") || a.bool("IsDefault"),
        )
    }
}
