package com.galvalia.kaidan.license

/** Mask a hardware ID for display.
 *  With three or more groups separated by '-', the first and last group stay
 *  visible and every group in between becomes bullets of the same length.
 *  Otherwise IDs of up to 8 characters are fully masked, longer ones keep only
 *  their first and last four characters. */
fun maskHardwareId(id: String): String {
    val p = id.split('-')
    // A 10-character ID without enough dashes, "ABCDEFGHIJ", becomes "ABCD••GHIJ"; an empty ID
    // returns empty.
    return if (p.size >= 3) {
        // "AB12-CD34-EF56" becomes "AB12-••••-EF56"; an empty group stays empty.
        p.mapIndexed { i, s -> if (i == 0 || i == p.lastIndex) s else "•".repeat(s.length) }
            .joinToString("-")
    } else if (id.length <= 8) "•".repeat(id.length)
    else id.take(4) + "•".repeat(id.length - 8) + id.takeLast(4)
}
