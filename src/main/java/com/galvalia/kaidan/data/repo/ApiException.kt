/*
 * An exception that carries an optional HTTP status and can tell whether it is a client-side data
 * error.
 */
package com.galvalia.kaidan.data.repo

/**
 * httpCode defaults to 0, which falls outside 400..499, so isDataError returns false.
 */
class ApiException(
    message: String,
    val httpCode: Int = 0,
) : Exception(message) {

    // 4xx responses count as data errors, except auth, timeout and rate-limit codes
    fun isDataError(): Boolean =
        httpCode in 400..499 && httpCode !in listOf(401, 403, 408, 429)
}
