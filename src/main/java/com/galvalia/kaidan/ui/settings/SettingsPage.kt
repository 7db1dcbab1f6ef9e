/*
 * Names the six settings pages, with ordinals in declaration order.
 */
package com.galvalia.kaidan.ui.settings

enum class SettingsPage { USERS, SERVER, BILLING, PRINT, LICENSE, UPDATE }
