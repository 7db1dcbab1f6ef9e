package com.galvalia.kaidan.data.repo

import kotlinx.serialization.json.JsonObject

private class ReportTemplateComparator(private val repository: GatewaySalesRepository) : Comparator<JsonObject> {
    /**
     * Arguments are swapped so templates flagged default, under either key casing, sort first.
     */
    override fun compare(a: JsonObject, b: JsonObject): Int = compareValues(
        repository.bool(b, "isDefault") || repository.bool(b, "IsDefault"),
        repository.bool(a, "isDefault") || repository.bool(a, "IsDefault")
    )
}
