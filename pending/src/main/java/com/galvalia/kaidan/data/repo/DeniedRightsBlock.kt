/*
 * Probes the view and create rights for one document type. It sends a one-row GET and an empty
 * POST to the type's entity, then reports each call that fails as forbidden as "apiCode:view" or
 * "apiCode:new".
 */
package com.galvalia.kaidan.data.repo

import com.galvalia.kaidan.data.model.DocType
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject

internal class DeniedRightsBlock(
    private val t: DocType,
    private val repository: GatewaySalesRepository,
) {
    suspend operator fun invoke(scope: CoroutineScope): List<String> {
        val e = repository.entityOf(t)
        val denied = mutableListOf<String>()
        runCatching { repository.gw.get(e, filters = mapOf("pageSize" to "1")) }
            .onFailure { if (it.isForbidden()) denied += "${t.apiCode}:view" }
        // The POST body is an empty object, so only the permission outcome matters here. Failures
        // that are not forbidden add nothing to the list.
        runCatching { repository.gw.post(e, JsonObject(emptyMap())) }
            .onFailure { if (it.isForbidden()) denied += "${t.apiCode}:new" }
        return denied
    }
}
