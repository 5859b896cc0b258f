/*
 * Builds the app's Material 3 theme from the DartsColors palette: a fixed dark color scheme and a
 * typography set, which EldaTroTheme passes together to MaterialTheme. Composables wrapped in
 * EldaTroTheme read both through MaterialTheme's colorScheme and typography. Every text style here
 * uses the sans-serif family with the tnum feature on, and they differ only in size and weight.
 */
package de.eldatro.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Maps palette entries to Material roles, and roles not named here keep darkColorScheme's own
 * defaults. Secondary and onSecondaryContainer both use clubYellow. Because primary is clubYellow
 * and onPrimary is background, components on the primary role show dark navy on yellow.
 */
private val DarkColorScheme = darkColorScheme(
    primary = DartsColors.primary,
    onPrimary = DartsColors.onPrimary,
    primaryContainer = DartsColors.primaryContainer,
    onPrimaryContainer = DartsColors.onPrimaryContainer,
    secondary = DartsColors.clubYellow,
    secondaryContainer = DartsColors.clubBlue,
    onSecondaryContainer = DartsColors.clubYellow,
    tertiary = DartsColors.checkoutGreenBright,
    background = DartsColors.background,
    onBackground = DartsColors.textPrimary,
    surface = DartsColors.surface,
    onSurface = DartsColors.textPrimary,
    surfaceVariant = DartsColors.surfaceElevated,
    onSurfaceVariant = DartsColors.textSecondary,
    outline = DartsColors.borderSubtle,
)

// Tabular figures so changing scores and averages don't jiggle horizontally.
val TabularTypography = Typography(
    displayLarge = TextStyle(
        fontSize = 64.sp,
        fontWeight = FontWeight.Bold,
        fontFamily = FontFamily.SansSerif,
        fontFeatureSettings = "tnum",
    ),
    headlineLarge = TextStyle(
        fontSize = 36.sp,
        fontWeight = FontWeight.Bold,
        fontFamily = FontFamily.SansSerif,
        fontFeatureSettings = "tnum",
    ),
    titleLarge = TextStyle(
        fontSize = 22.sp,
        fontWeight = FontWeight.SemiBold,
        fontFamily = FontFamily.SansSerif,
        fontFeatureSettings = "tnum",
    ),
    titleMedium = TextStyle(
        fontSize = 17.sp,
        fontWeight = FontWeight.SemiBold,
        fontFamily = FontFamily.SansSerif,
        fontFeatureSettings = "tnum",
    ),
    bodyLarge = TextStyle(
        fontSize = 16.sp,
        fontWeight = FontWeight.Normal,
        fontFamily = FontFamily.SansSerif,
        fontFeatureSettings = "tnum",
    ),
    bodyMedium = TextStyle(
        fontSize = 14.sp,
        fontWeight = FontWeight.Medium,
        fontFamily = FontFamily.SansSerif,
        fontFeatureSettings = "tnum",
    ),
    labelLarge = TextStyle(
        fontSize = 14.sp,
        fontWeight = FontWeight.SemiBold,
        fontFamily = FontFamily.SansSerif,
        fontFeatureSettings = "tnum",
    ),
)

/**
 * Wrap screen content in this so Material components pick up the palette and the tabular text
 * styles. Text styles not set in TabularTypography fall back to Typography's defaults, which do
 * not set tnum.
 */
@Composable
fun EldaTroTheme(content: @Composable () -> Unit) {
    // Dark-only theme, always rendered with the dark color scheme.
    MaterialTheme(
        colorScheme = DarkColorScheme,
        typography = TabularTypography,
        content = content,
    )
}
