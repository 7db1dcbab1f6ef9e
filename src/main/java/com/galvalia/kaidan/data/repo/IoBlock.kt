/*
 * Runs a suspend block and turns its outcome into a Result. Every error except cancellation
 * becomes a failed Result holding an ApiException with a bilingual message.
 */
package com.galvalia.kaidan.data.repo

import com.galvalia.kaidan.util.tr
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope

internal class IoBlock(
    private val block: suspend () -> Any?,
) {
    suspend operator fun invoke(scope: CoroutineScope): Result<Any?> = try {
        Result.success(block())
    } catch (e: CancellationException) {
        throw e
    } catch (e: ApiException) {
        Result.failure(e)
    } catch (e: IOException) {
        Result.failure(ApiException(
            tr("无法连接服务器，请检查网络", "Cannot connect to server. Check network") +
                (e.message?.let { " ($it)" } ?: "")))
    } catch (e: Exception) {
        Result.failure(ApiException(
            tr("数据格式错误：", "Data format error: ") + (e.message ?: e.javaClass.simpleName)))
    }
}
