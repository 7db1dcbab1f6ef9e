package com.galvalia.kaidan.data.repo

/**
 * Result of an upload run.
 *
 * @property uploaded  invoices uploaded successfully.
 * @property failed    invoices that failed.
 * @property waiting   invoices still waiting.
 * @property message   status message.
 */
data class UploadResult(
    val uploaded: Int,
    val failed: Int,
    val waiting: Int,
    val message: String = "",
)
