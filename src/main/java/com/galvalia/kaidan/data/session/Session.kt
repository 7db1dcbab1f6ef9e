/*
 * Carries one signed-in session's tokens, names and expiry time.
 */
package com.galvalia.kaidan.data.session

/** Thông tin phiên đăng nhập. */
data class Session(
    val token: String,
    val username: String,
    val displayName: String,
    val refreshToken: String = "",
    val expiresAt: Long = 0L,
) {
    /**
     * A blank or whitespace-only display name falls back to the username.
     */
    val shownName: String get() = displayName.ifBlank { username }
}
