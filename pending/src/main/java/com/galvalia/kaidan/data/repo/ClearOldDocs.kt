package com.galvalia.kaidan.data.repo

import java.time.LocalDate

/**
 * Delete local documents older than [days] days. Only documents selected by
 * [GatewaySalesRepository.removable] are removed, and their numbers are also dropped from the unsynced list.
 * clearedBefore advances to the cutoff date, never moving backwards.
 * Returns the number of documents removed.
 */
internal suspend fun GatewaySalesRepository.clearOldDocs(days: Int): Int {
    // ISO-8601 date string, so maxOf compares lexicographically in date order; e.g. days=30 on
    // 2024-03-31 gives "2024-03-01".
    val cutoff = LocalDate.now().minusDays(days.toLong()).toString()
    var removed = 0
    store.updateDocs { d ->
        val gone = removable(d, days).mapTo(HashSet()) { it.docNo }
        // Set inside the update block; if updateDocs retries the block, the last run's count wins.
        removed = gone.size
        d.copy(
            docs = d.docs.filterNot { it.docNo in gone },
            unsynced = d.unsynced - gone,
            clearedBefore = maxOf(d.clearedBefore, cutoff),
        )
    }
    return removed
}
