/*
 * Serializable data holder with one string field, fp, for kotlinx.serialization.
 */
package com.galvalia.kaidan.license

import kotlinx.serialization.Serializable

@Serializable
data class UnlockInfo(val fp: String = "")
