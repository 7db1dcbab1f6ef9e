/*
 * Two display languages; I18n stores EN as en and ZH as zh.
 */
package com.galvalia.kaidan.util

enum class Lang { ZH, EN }
