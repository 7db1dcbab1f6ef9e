/*
 * Declares an enum with exactly two constants, SYSTEM and BLUETOOTH.
 */
package com.galvalia.kaidan.data.settings

enum class PrintMode { SYSTEM, BLUETOOTH }
