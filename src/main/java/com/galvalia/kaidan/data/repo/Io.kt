/*
 * Runs a suspending call on the IO dispatcher, returning its value or a failure Result holding an
 * ApiException; cancellation is rethrown.
 */
package com.galvalia.kaidan.data.repo

import com.galvalia.kaidan.util.tr
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 把网络/解析异常归一成 ApiException，以 Result.failure 返回。 */
internal suspend fun <T> io(block: suspend () -> T): Result<T> = withContext(Dispatchers.IO) {
    try {
        Result.success(block())
    } catch (e: CancellationException) {
        // 协程取消绝不能被吞成 Result（否则父/子作用域取消语义失灵）——原样抛
        throw e
    } catch (e: ApiException) {
        Result.failure(e)
    } catch (e: IOException) {
        // Appends the IO message in parentheses only when it is non-null.
        Result.failure(ApiException(tr("无法连接服务器，请检查网络", "Cannot connect to server. Check network") + (e.message?.let { " ($it)" } ?: "")))
    } catch (e: Exception) {
        // Other exceptions become format errors, using the class name when the message is null.
        Result.failure(ApiException(tr("数据格式错误：${e.message ?: e.javaClass.simpleName}", "Data format error: ${e.message ?: e.javaClass.simpleName}")))
    }
}
