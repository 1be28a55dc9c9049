/*
 * Builds the app's Material 3 theme from brand colors, a light and a dark color scheme, and one
 * shared shape scale. FennotroTheme wraps composable content in MaterialTheme with those values.
 * It picks the scheme from an explicit flag or, when the flag is null, from the system dark-mode
 * setting. The shapes are identical in both modes, so only colors change when the mode switches.
 */
package com.fennotro.app.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Reused as primary in both color schemes below.
 */
val FennotroBlue = Color(0xFF0284C7)
val FennotroDark = Color(0xFF080C18)
val FennotroSky = Color(0xFF38BDF8)
// Lowercase spellings that other parts import.
@get:JvmName("fennotroBlueAlias") val fennotroBlue = FennotroBlue
/**
 * Like the alias above, these need explicit JvmName getters. A lowercase and a capitalized
 * property with the same letters would both compile to a getter such as getFennotroSky, and those
 * getters would clash on the JVM.
 */
@get:JvmName("fennotroSkyAlias") val fennotroSky = FennotroSky
@get:JvmName("fennotroDarkAlias") val fennotroDark = FennotroDark

/**
 * Roles not listed keep lightColorScheme defaults, such as onError and inverseSurface, which only
 * the dark scheme below overrides.
 */
private val LightColors = lightColorScheme(
    primary = FennotroBlue,
    onPrimary = Color.White,
    primaryContainer = Color(0xFFDDF1FC),
    onPrimaryContainer = Color(0xFF07344F),
    secondary = Color(0xFF0D74CC),
    onSecondary = Color.White,
    secondaryContainer = Color(0xFFD7ECFB),
    onSecondaryContainer = Color(0xFF062F4D),
    tertiary = Color(0xFF00B4D8),
    background = Color(0xFFF6F8FB),
    onBackground = Color(0xFF14202E),
    surface = Color.White,
    onSurface = Color(0xFF14202E),
    surfaceVariant = Color(0xFFEEF2F7),
    onSurfaceVariant = Color(0xFF5B6B80),
    surfaceContainerLowest = Color.White,
    surfaceContainerLow = Color(0xFFF8FAFD),
    surfaceContainer = Color(0xFFF2F5F9),
    surfaceContainerHigh = Color(0xFFECF0F5),
    surfaceContainerHighest = Color(0xFFE6EBF1),
    outline = Color(0xFFD5DEE8),
    outlineVariant = Color(0xFFE6ECF2),
    error = Color(0xFFDC2626),
)

/**
 * Primary stays the same blue in both schemes; the dark background equals FennotroDark.
 */
private val DarkColors = darkColorScheme(
    primary = FennotroBlue,
    onPrimary = Color.White,
    primaryContainer = Color(0xFF0B3A5B),
    onPrimaryContainer = Color(0xFFD6EEFC),
    secondary = Color(0xFF7DD3FC),
    onSecondary = Color(0xFF002A40),
    secondaryContainer = Color(0xFF123552),
    onSecondaryContainer = Color(0xFFD6EEFC),
    tertiary = Color(0xFF48CAE4),
    background = FennotroDark,
    onBackground = Color(0xFFEFF3F9),
    surface = Color(0xFF0D1322),
    onSurface = Color(0xFFEFF3F9),
    surfaceVariant = Color(0xFF172133),
    onSurfaceVariant = Color(0xFF9AA8BD),
    surfaceContainerLowest = Color(0xFF060A14),
    surfaceContainerLow = Color(0xFF0B111F),
    surfaceContainer = Color(0xFF0F1626),
    surfaceContainerHigh = Color(0xFF141C2E),
    surfaceContainerHighest = Color(0xFF1A2337),
    outline = Color(0xFF2A3A52),
    outlineVariant = Color(0xFF1C2840),
    inverseSurface = Color(0xFFE6ECF4),
    inverseOnSurface = Color(0xFF0D1322),
    error = Color(0xFFF87171),
    onError = Color(0xFF3B0A0A),
)

/**
 * A single corner-radius scale from 8dp for extraSmall up to 28dp for extraLarge, applied
 * whichever color scheme is active.
 */
private val FennotroShapes = Shapes(
    extraSmall = RoundedCornerShape(8.dp),
    small = RoundedCornerShape(12.dp),
    medium = RoundedCornerShape(16.dp),
    large = RoundedCornerShape(22.dp),
    extraLarge = RoundedCornerShape(28.dp),
)

// darkTheme == null : suit le réglage système
@Composable
fun FennotroTheme(
    darkTheme: Boolean? = null,
    content: @Composable () -> Unit,
) {
    // An explicit true or false overrides the system setting; for example, false forces
    // LightColors even on a device in dark mode.
    MaterialTheme(
        colorScheme = if (darkTheme ?: isSystemInDarkTheme()) DarkColors else LightColors,
        shapes = FennotroShapes,
        content = content,
    )
}
