/*
 * Each repository operation wraps one ApiService call in the shared call helper, which unwraps the
 * response envelope into a Result. Failed HTTP responses go through httpMessage, which prefers a
 * message from the error body and falls back to a text chosen by status code. Only login passes
 * isLogin, so a 401 there reads as bad credentials rather than an expired session.
 */
package com.galvalia.kaidan.data.repo

import com.galvalia.kaidan.data.model.ApiResponse
import com.galvalia.kaidan.data.model.Customer
import com.galvalia.kaidan.data.model.DocType
import com.galvalia.kaidan.data.model.LoginRequest
import com.galvalia.kaidan.data.model.LoginResponse
import com.galvalia.kaidan.data.model.SalesDoc
import com.galvalia.kaidan.data.model.StockItem
import com.galvalia.kaidan.data.remote.ApiClient
import com.galvalia.kaidan.data.remote.ApiService
import com.galvalia.kaidan.util.tr

import java.io.IOException
import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonElement

import retrofit2.HttpException

/**
 * Calls the server API and maps the `{success, message, data}` response
 * envelope. All network work runs on Dispatchers.IO and every failure is
 * converted into a [Result] with a readable message.
 */
class RemoteSalesRepository(private val api: ApiService) : SalesRepository {

    override suspend fun login(username: String, password: String): Result<LoginResponse> =
        call(isLogin = true) { api.login(LoginRequest(username, password)) }

    /**
     * Because call needs non-null data, a logout envelope that reports success with null data
     * still ends up as a failure; map only discards returned data.
     */
    override suspend fun logout(): Result<Unit> = call { api.logout() }.map { }

    override suspend fun searchCustomers(query: String): Result<List<Customer>> =
        call { api.customers(query) }

    override suspend fun searchItems(query: String): Result<List<StockItem>> =
        call { api.items(query) }

    override suspend fun findItemByCode(code: String): Result<StockItem> =
        call { api.itemLookup(code) }

    override suspend fun listDocs(type: DocType, query: String?): Result<List<SalesDoc>> =
        call { api.docs(type.apiCode, query) }

    override suspend fun getDoc(type: DocType, docNo: String): Result<SalesDoc> =
        call { api.doc(type.apiCode, docNo) }

    override suspend fun createDoc(doc: SalesDoc): Result<SalesDoc> =
        call { api.createDoc(doc.docType.apiCode, doc) }

    private suspend fun <T> call(
        isLogin: Boolean = false,
        block: suspend () -> ApiResponse<T>,
    ): Result<T> = withContext(Dispatchers.IO) {
        try {
            val response = block()
            // Both the success flag and non-null data are required, so a successful envelope with
            // null data becomes a failure carrying the server's message.
            if (response.success && response.data != null) {
                Result.success(response.data)
            } else {
                Result.failure(ApiException(response.message ?: tr("服务器返回失败", "Server returned an error")))
            }
        } catch (e: CancellationException) {
            // Rethrowing keeps coroutine cancellation propagating instead of turning it into a
            // failed Result, and it must precede the general Exception catch.
            throw e
        } catch (e: HttpException) {
            // HttpException covers non-2xx statuses, whose text httpMessage works out.
            Result.failure(ApiException(httpMessage(e, isLogin)))
        } catch (e: IOException) {
            Result.failure(
                ApiException(
                    tr(
                        "无法连接服务器，请检查网络或服务器地址",
                        "Cannot connect to server. Check network or server address",
                    ),
                ),
            )
        } catch (e: Exception) {
            // Anything else, such as a body that fails to decode, is reported as a data format
            // error, using the exception's class name when it has no message.
            Result.failure(
                ApiException(
                    tr(
                        "数据格式错误：${e.message ?: e.javaClass.simpleName}",
                        "Data format error: ${e.message ?: e.javaClass.simpleName}",
                    ),
                ),
            )
        }
    }

    /** Prefers the server's own message from the error body, else a message by HTTP status. */
    fun httpMessage(e: HttpException, isLogin: Boolean): String {
        // Any failure here, like an empty or non-envelope body, yields null. Decoding data as
        // JsonElement lets an envelope of any data shape parse, and a blank message also falls
        // through to the status mapping.
        runCatching {
            val body = e.response()?.errorBody()?.string().orEmpty()
            ApiClient.json.decodeFromString(ApiResponse.serializer(JsonElement.serializer()), body).message
        }.getOrNull()?.takeIf { it.isNotBlank() }?.let { return it }

        // For example, a 401 during login gives the invalid-password text, 503 gives "Server error
        // (HTTP 503)", and 418 gives "Request failed (HTTP 418)".
        return when (e.code()) {
            401 -> if (isLogin) {
                tr("用户名或密码错误", "Invalid user ID or password")
            } else {
                tr("登录已过期，请重新登录", "Session expired, please log in again")
            }
            403 -> tr("没有权限执行此操作", "You do not have permission for this action")
            404 -> tr("找不到资料（或 API 地址不正确）", "Not found (or wrong API address)")
            422 -> tr("资料不完整或格式不正确", "Incomplete or invalid data")
            in 500..599 -> tr("服务器错误 (HTTP ${e.code()})", "Server error (HTTP ${e.code()})")
            else -> tr("请求失败 (HTTP ${e.code()})", "Request failed (HTTP ${e.code()})")
        }
    }
}
