package de.eldatro.ui.x01

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Undo
import androidx.compose.material.icons.filled.EmojiEvents
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.eldatro.domain.x01.BullOutHit
import de.eldatro.ui.theme.DartsColors

/** Content of the undo button: icon, plus an "Undo" label on tablets. */
@Composable
private fun RowScope.UndoBullButtonContent(isTablet: Boolean) {
    Icon(
        Icons.AutoMirrored.Filled.Undo,
        contentDescription = "Undo Bull Dart",
        modifier = androidx.compose.ui.Modifier.size(if (isTablet) 16.dp else 13.dp),
        tint = DartsColors.textPrimary,
    )
    // Phones show only the icon; the content description still names the action for accessibility.
    if (isTablet) {
        Spacer(Modifier.width(4.dp))
        Text("Undo", fontSize = 13.sp, fontWeight = FontWeight.SemiBold, color = DartsColors.textPrimary)
    }
}

/** Awards the bull-out to the second player (index 1). */
private fun selectSecondPlayerWinner(onSelectWinner: (Int) -> Unit) { onSelectWinner(1) }

/** Content of the "<Name> wins" button for the second player. */
@Composable
private fun RowScope.SecondPlayerWinButtonContent(
    isP2Winner: Boolean,
    isTablet: Boolean,
    p2Name: String,
    winButtonLabel: String,
) {
    Icon(
        Icons.Default.EmojiEvents, contentDescription = null,
        modifier = androidx.compose.ui.Modifier.size(if (isTablet) 18.dp else 14.dp),
        tint = if (isP2Winner) DartsColors.checkoutGreenBright else DartsColors.clubYellow,
    )
    Spacer(Modifier.width(4.dp))
    // Name and label are joined by one space and kept to a single ellipsized line, so a long name
    // shortens rather than wrapping the button.
    Text(
        text = "$p2Name $winButtonLabel",
        fontSize = if (isTablet) 14.sp else 11.sp,
        fontWeight = FontWeight.Bold,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
}

// ─── Player result card ──────────────────────────────────────────────────────

/**
 * Card displaying one player's bull-out result. Always rendered, even when no
 * hit has been recorded yet. Highlight colour:
 *   - bright green   pending winner
 *   - clubYellow     active thrower
 *   - primary        already threw
 *   - borderSubtle   no hit yet AND not the active thrower
 */
@Composable
private fun BullOutPlayerResultCard(
    @Suppress("UNUSED_PARAMETER") playerIndex: Int,
    playerName: String,
    throwOrderNumber: Int,
    isActiveThrower: Boolean,
    isPendingWinner: Boolean,
    hit: BullOutHit?,
    distanceMm: Double?,
    segmentLabel: String,
    markerColor: Color,
    isTablet: Boolean,
    isCompactLandscape: Boolean,
    onOverrideHit: (BullOutHit) -> Unit,
    modifier: Modifier = Modifier,
) {
    val active = isActiveThrower
    // Branch order sets priority: a pending winner outranks the active thrower, who outranks a
    // recorded hit, so an active player who already has a hit still shows yellow.
    val borderColor = when {
        isPendingWinner -> DartsColors.checkoutGreenBright
        active -> DartsColors.clubYellow
        hit != null -> DartsColors.primary
        else -> DartsColors.borderSubtle
    }
    // Only the two highlighted states get a 2 dp border, which keeps them distinct from the plain
    // 1 dp cards.
    val borderWidth = if (isPendingWinner || active) 2.dp else 1.dp
    val containerColor = when {
        // The checkout container is drawn at 45% alpha.
        isPendingWinner -> DartsColors.checkoutContainer.copy(alpha = 0.45f)
        active -> DartsColors.surfaceElevated
        else -> DartsColors.surface
    }
    // Same priority as the border, so the badge and the border always describe the same state.
    val statusBadgeText = when {
        isPendingWinner -> "CLOSEST \u2022 WINNER"
        active -> "THROWING #$throwOrderNumber"
        hit != null -> "DONE (#$throwOrderNumber)"
        else -> "WAITING (#$throwOrderNumber)"
    }
    // A recorded hit gets no colour of its own here, so DONE and WAITING badges share
    // textSecondary and differ only in text.
    val statusBadgeColor = when {
        isPendingWinner -> DartsColors.checkoutGreenBright
        active -> DartsColors.clubYellow
        else -> DartsColors.textSecondary
    }
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(12.dp),
        color = containerColor,
        border = androidx.compose.foundation.BorderStroke(borderWidth, borderColor),
    ) {
        BullOutPlayerResultCardContent(isTablet = isTablet, isCompactLandscape = isCompactLandscape, statusBadgeText = statusBadgeText, statusBadgeColor = statusBadgeColor, markerColor = markerColor, playerName = playerName, hit = hit, distanceMm = distanceMm, segmentLabel = segmentLabel, isActiveThrower = active, onOverrideHit = onOverrideHit)
    }
}
