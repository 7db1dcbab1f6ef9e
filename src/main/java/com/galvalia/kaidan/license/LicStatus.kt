/*
 * Lists the four license states: trial, expired, full and revoked.
 */
package com.galvalia.kaidan.license

enum class LicStatus { TRIAL, EXPIRED, FULL, REVOKED }
