/*
 * Defines a fixed blue-and-orange palette and wraps content in a MaterialTheme that always uses
 * the light colour scheme and default typography. The top-level colours are public so screens can
 * use them directly, and BluePrimary is just another name for BrandBlue.
 */
package com.galvalia.kaidan.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// Blue + Orange
val BrandBlue = Color(0xFF1F4E9C)
val BrandBlueDark = Color(0xFF123372)
val BrandBlueLight = Color(0xFF3A73D1)
val BrandOrange = Color(0xFFF28C28)
val PageGrey = Color(0xFFF3F5F9)
// Colours the receipt (OR) screen names.
val BluePrimary = BrandBlue
/**
 * Same value as primaryContainer in LightColors, but written as a separate literal, so changing
 * one does not change the other.
 */
val BlueTint = Color(0xFFD9E4F8)
/**
 * Matches the scheme's error colour only by repeating the same literal.
 */
val Danger = Color(0xFFC62828)
val Muted = Color(0xFF5B6270)
val Success = Color(0xFF2E7D32)
val SuccessTint = Color(0xFFE8F5E9)

/**
 * Colour roles not set here keep the defaults of lightColorScheme.
 */
private val LightColors = lightColorScheme(
    primary = BrandBlue,
    onPrimary = Color.White,
    primaryContainer = Color(0xFFD9E4F8),
    onPrimaryContainer = BrandBlueDark,
    secondary = BrandOrange,
    onSecondary = Color.White,
    secondaryContainer = Color(0xFFFFE6CC),
    onSecondaryContainer = Color(0xFF5A2E00),
    error = Color(0xFFC62828),
    background = PageGrey,
    onBackground = Color(0xFF1A1C20),
    surface = Color.White,
    onSurface = Color(0xFF1A1C20),
    surfaceVariant = Color(0xFFE7EBF2),
    onSurfaceVariant = Color(0xFF5B6270),
    outline = Color(0xFFB4BCCB),
)

@Composable
fun KaidanTheme(content: @Composable () -> Unit) {
    // Typography() supplies the stock Material 3 text styles.
    MaterialTheme(
        colorScheme = LightColors,
        typography = Typography(),
        content = content,
    )
}
