/*
 * Shows a filled close icon tinted with the theme's primary text colour, labelled "Close Preview"
 * for accessibility services.
 */
package de.eldatro.ui.tv

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

import de.eldatro.ui.theme.DartsColors

@Composable
internal fun TvPreviewCloseIcon() {
    Icon(
        Icons.Default.Close,
        contentDescription = "Close Preview",
        tint = DartsColors.textPrimary
    )
}
