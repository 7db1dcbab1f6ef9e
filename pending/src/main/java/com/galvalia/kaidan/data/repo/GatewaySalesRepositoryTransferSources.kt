/*
 * Runs transferability checks for a document list concurrently and keeps only the docs that still
 * have quantity to transfer.
 */
package com.galvalia.kaidan.data.repo

import com.galvalia.kaidan.data.model.XferDoc
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore

/**
 * Checks every doc's `transferable` preview concurrently on the IO dispatcher, with [gate] capping
 * how many checks run at once; docs that are not transferable are dropped.
 */
internal suspend fun GatewaySalesRepository.transferSourcesScoped(
    docs: List<XferDoc>,
    gate: Semaphore,
    entity: String,
    type: String,
): List<XferDoc> = coroutineScope {
    // awaitAll returns results in the same order as docs, so the surviving docs keep their input
    // order; a null marks a doc to drop.
    docs.map { d -> async(Dispatchers.IO) { transferableDoc(gate, entity, d, type) } }.awaitAll().filterNotNull()
}
