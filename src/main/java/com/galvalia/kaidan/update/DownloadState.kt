/*
 * Models an update download: idle, in progress with byte counts, ready with a file, or failed.
 */
package com.galvalia.kaidan.update

import java.io.File

sealed interface DownloadState {
    data object Idle : DownloadState
    data class Downloading(val progress: Float, val done: Long, val total: Long) : DownloadState
    data class Ready(val file: File) : DownloadState
    data class Failed(val message: String) : DownloadState
}
