/*
 * Holds a license snapshot, where EXPIRED or REVOKED status marks it locked.
 */
package com.galvalia.kaidan.license

/** Immutable license status snapshot. */
data class LicenseState(
    val status: LicStatus,
    val daysLeft: Int = 0,
    val trialEnd: Long = 0L,
    val licensee: String = "",
    val pid: String = "",
    val confirmed: Boolean = false,
    val series: String = "",
) {
    /**
     * Computed on every read from status, so copy() with a new status updates it.
     */
    val locked: Boolean get() = status == LicStatus.EXPIRED || status == LicStatus.REVOKED
}
