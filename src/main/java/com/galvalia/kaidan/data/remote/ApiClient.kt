package com.galvalia.kaidan.data.remote

import kotlinx.serialization.json.Json

/** Shared JSON settings for server replies: unknown fields are skipped, unfitting values take defaults. */
object ApiClient {
    val json = Json {
        ignoreUnknownKeys = true
        coerceInputValues = true
        isLenient = true
    }
}
