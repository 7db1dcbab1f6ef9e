package com.galvalia.kaidan.license

/** Result of a password-reset step: the code was sent (to [Sent.sentTo]) or accepted, or a failure message. */
sealed interface PasswordResult {
    data class Sent(val sentTo: String) : PasswordResult
    data class Failure(val message: String) : PasswordResult
}
