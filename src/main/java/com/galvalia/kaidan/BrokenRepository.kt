/*
 * Implements SalesRepository so that every backend call goes through the shared fail helper and
 * yields an ApiException with the same message.
 */
package com.galvalia.kaidan

import com.galvalia.kaidan.data.model.Customer
import com.galvalia.kaidan.data.model.DocType
import com.galvalia.kaidan.data.model.LoginResponse
import com.galvalia.kaidan.data.model.SalesDoc
import com.galvalia.kaidan.data.model.StockItem
import com.galvalia.kaidan.data.repo.ApiException
import com.galvalia.kaidan.data.repo.SalesRepository

/**
 * Repository whose backend calls all fail with [message]; logout always succeeds
 * and every other member keeps the interface default.
 */
internal class BrokenRepository(private val message: String) : SalesRepository {
    /**
     * Creates a new failed Result on each call; the generic T lets one helper fit every override's
     * return type.
     */
    private fun <T> fail(): Result<T> = Result.failure(ApiException(message))

    /**
     * Type arguments are written out because these overrides declare no return type for T to be
     * inferred from.
     */
    override suspend fun login(username: String, password: String) = fail<LoginResponse>()
    override suspend fun logout() = Result.success(Unit)
    override suspend fun searchCustomers(query: String) = fail<List<Customer>>()
    override suspend fun searchItems(query: String) = fail<List<StockItem>>()
    /**
     * Fails instead of returning success with null, so the result never looks like an unknown
     * code.
     */
    override suspend fun findItemByCode(code: String) = fail<StockItem>()
    override suspend fun listDocs(type: DocType, query: String) = fail<List<SalesDoc>>()
    override suspend fun getDoc(type: DocType, docNo: String) = fail<SalesDoc>()
    override suspend fun createDoc(doc: SalesDoc) = fail<SalesDoc>()
}
