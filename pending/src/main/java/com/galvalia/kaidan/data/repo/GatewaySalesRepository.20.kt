/*
 * Implements the sales repository on top of private helpers that read loosely shaped JSON
 * leniently. They try alternative keys in order and fall back to "", 0.0, false or an empty list
 * instead of throwing, while io moves work onto the IO dispatcher and turns exceptions into a
 * failed Result.
 */
package com.galvalia.kaidan.data.repo

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

class GatewaySalesRepository : SalesRepository {

    private companion object

    /** First non-blank trimmed string found under any of [keys], or "" if none. */
    private fun JsonObject.str(vararg keys: String): String = keys.firstNotNullOfOrNull {
        // Objects and arrays under a key are skipped, so the search moves on to the next key.
        val p = field(it) as? JsonPrimitive ?: return@firstNotNullOfOrNull null
        // JsonNull is checked explicitly because it is itself a primitive; whitespace-only values
        // also count as missing, so keys "name","title" with name "  " and title "A" give "A".
        if (p is JsonNull) null else p.contentOrNull?.trim()?.takeIf { s -> s.isNotEmpty() }
    } ?: ""

    /** First value under any of [keys] that parses as a number, or 0.0 if none. */
    private fun JsonObject.num(vararg keys: String): Double = keys.firstNotNullOfOrNull {
        (field(it) as? JsonPrimitive)?.contentOrNull?.toDoubleOrNull()
    } ?: 0.0

    /** Accepts "true", "1" and "T" (case-insensitive) as true. */
    private fun JsonObject.bool(key: String): Boolean {
        val p = field(key) as? JsonPrimitive ?: return false
        // A JsonNull value has null content and so reads as false.
        val s = p.contentOrNull ?: return false
        // Any other text, such as "yes" or "0", is false.
        return s.equals("true", true) || s == "1" || s.equals("T", true)
    }

    /** Object elements of the first array found under any of [keys], or an empty list. */
    private fun JsonObject.arr(vararg keys: String): List<JsonObject> = keys.firstNotNullOfOrNull {
        (field(it) as? JsonArray)?.mapNotNull { e -> e as? JsonObject }
    } ?: emptyList()

    /**
     * Returns null when the key is absent or holds a non-object.
     */
    private fun JsonObject.obj(key: String): JsonObject? = field(key) as? JsonObject

    /** Runs [block] on the IO dispatcher and wraps its outcome in a [Result]. */
    private suspend fun <T> io(block: suspend () -> T): Result<T> =
        withContext(Dispatchers.IO) { runCatching { block() } }
}
