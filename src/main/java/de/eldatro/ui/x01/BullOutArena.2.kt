package de.eldatro.ui.x01

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.EmojiEvents
import androidx.compose.material.icons.filled.SwapHoriz
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.eldatro.domain.x01.BullOutState
import de.eldatro.ui.theme.DartsColors

@Composable
internal fun BullOutArena(
    bullOut: BullOutState,
    pendingWinnerIdx: Int?,
    pendingWinnerName: String?,
    isTablet: Boolean,
    isCompactLandscape: Boolean,
    onRemoteWinnerSelected: (Int) -> Unit,
    onSwapFirstThrower: () -> Unit,
    lifecycleOwner: BullOutLifecycleOwner,
) {
    // The title and its colour depend on pendingWinnerIdx, while the subtitle and trophy icon
    // depend on pendingWinnerName, so both should be set together for the two lines to agree.
    val headerTitle = if (pendingWinnerIdx != null) "Hat gewonnen :)" else "Ermittle Anwurf"
    // With no winner name, the subtitle falls back to the dart progress of the current bull-out
    // round.
    val statusSubtitle = pendingWinnerName?.let { if (it.length > 20) "Gewinner: $it"  else "Gewinner: $it" } ?: run {
        val n = 3 - bullOut.currentDartIndex
        if (n < 3) "Warte auf Wurf ${bullOut.currentDartIndex + 1}/3 – Treffe das Bullseye!"
        else "Treffer – zweiter Pfeil!"
    }

    // ── Header: title + "1. Anwurf" button ───────────────────────────────
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(
                horizontal = if (isTablet) 14.dp else 10.dp,
                vertical = if (isTablet) 8.dp else if (isCompactLandscape) 4.dp else 6.dp,
            ),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weight gives this column all width left over by the swap button, so long titles get
        // ellipsized instead of pushing the button out of the row.
        Column(modifier = Modifier.weight(1f)) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    headerTitle,
                    color      = if (pendingWinnerIdx != null) DartsColors.checkoutGreenBright else DartsColors.clubYellow,
                    fontSize   = if (isTablet) 18.sp else if (isCompactLandscape) 12.sp else 14.sp,
                    fontWeight = FontWeight.Black,
                    overflow   = TextOverflow.Ellipsis, maxLines = 1,
                    style      = MaterialTheme.typography.titleMedium,
                )
                // Tie-break badge
                if (bullOut.tieBreakRound > 1)
                    // The badge appears only from tie-break round 2 onwards, because round 1 is
                    // the regular bull-out.
                    Surface(
                        shape  = RoundedCornerShape(6.dp),
                        color  = DartsColors.primaryContainer,
                        border = BorderStroke(1.dp, DartsColors.clubYellow),
                    ) { tieBreakBadgeContent(bullOut, isTablet) }
            }
            Row(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                statusSubtitle.let {
                    if (pendingWinnerName != null)
                        // The icon has no content description because the text next to it already
                        // names the winner.
                        Icon(Icons.Default.EmojiEvents, contentDescription = null,
                            modifier = Modifier.size(if (isTablet) 16.dp else 13.dp),
                            tint = DartsColors.checkoutGreenBright)
                    Text(
                        it,
                        color = DartsColors.textPrimary,
                        fontSize = if(isTablet) 14.sp else if(isCompactLandscape) 11.sp else 12.sp,
                        fontWeight = FontWeight.SemiBold,
                        overflow = TextOverflow.Ellipsis, maxLines = 1,
                        style      = MaterialTheme.typography.bodyMedium,
                    )
                }
            }
        }

        // "1. Anwurf" swap – nur in Runde 1 ohne Wurf
        if (bullOut.tieBreakRound == 1 && bullOut.firstThrowerHit == null)
            // Swapping the first thrower is offered only in round 1 and only while firstThrowerHit
            // is still null, so the order cannot change once a dart is recorded or a tie-break has
            // started.
            OutlinedButton(
                onClick  = onSwapFirstThrower,
                modifier = Modifier.height(if (isTablet) 36.dp else 28.dp),
                shape    = RoundedCornerShape(8.dp),
                border   = BorderStroke(1.dp, DartsColors.clubYellow.copy(alpha = 0.7f)),
                contentPadding = PaddingValues(horizontal = if (isTablet) 10.dp else 8.dp, vertical = 4.dp),
            ) { swapButtonContent(isTablet, this) }
    }

}

// Content of the "1. Anwurf" swap button, laid out in the button's row scope.
@Composable
internal fun swapButtonContent(
    isTablet: Boolean,
    rs: RowScope,
) {
    // Running in the passed RowScope lets the icon, spacer and text lay out as the button's row
    // content.
    rs.run {
        Icon(
            Icons.Default.SwapHoriz, contentDescription = null,
            modifier = Modifier.size(if (isTablet) 14.dp else 11.dp),
            tint     = DartsColors.clubYellow,
        )
        Spacer(Modifier.width(3.dp))
        // A single line without soft wrapping keeps the label inside the 28 dp button height on
        // phones.
        Text(
            "1. Anwurf",
            fontSize   = if (isTablet) 10.sp else 8.sp,
            color      = DartsColors.clubYellow,
            fontWeight = FontWeight.SemiBold,
            maxLines   = 1,
            softWrap   = false,
            overflow   = TextOverflow.Ellipsis,
        )
    }
}
