/*
 * Renders one player's panel for the TV scoreboard and, when asked, a three-dart row for the
 * current visit. TvPlayerCard reads a TvPlayerDisplayState for the header, score, checkout and
 * stats, and passes the optional TvVisitState both to the score box, for the bust flag, and to
 * TvVisitRow. TvVisitRow turns each visit marker into a DartSegment by recovering the multiplier
 * and the sector from the marker's flags, label and points. It then hands three slots to
 * SharedDartSlotsRow, and unfilled slots stay null.
 */
package de.eldatro.ui.tv

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import de.eldatro.domain.x01.DartSegment
import de.eldatro.domain.x01.TvPlayerDisplayState
import de.eldatro.domain.x01.TvVisitState
import de.eldatro.ui.components.SharedCheckoutPill
import de.eldatro.ui.components.SharedDartSlotsRow
import de.eldatro.ui.components.SharedPlayerStatsStrip
import de.eldatro.ui.components.SharedScoreBox
import de.eldatro.ui.theme.DartsColors

/**
 * A single player's panel in the TV view — vertical column that fills all available
 * space.
 *
 * Layout (top → bottom):
 *   [Name header]
 *   [Score center — SharedScoreBox with weight(1f) fills remaining space]
 *   [Checkout pill  — only when the player has a checkout path]
 *   [Stats strip]
 *   [Dart slots row]  — only when showVisitStrip is true
 */
@Composable
fun TvPlayerCard(
    player: TvPlayerDisplayState,
    activeVisit: TvVisitState?,
    showVisitStrip: Boolean,
    modifier: Modifier = Modifier,
) {
    // fillMaxSize together with the score box's weight(1f) makes the score absorb whatever height
    // the fixed-height header, pill, stats and the 64dp visit row leave. For the same reason, the
    // score font drops from 88sp to 72sp when the visit row is shown.
    Column(
        modifier = modifier.fillMaxSize(),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // ── Player name header (centered) ────────────────────────────────────
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(52.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(DartsColors.playerHeaderBg)
                .padding(horizontal = 12.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            // The leg-starter arrow is pinned to the left edge while the name is centred over the
            // full width, so adding or removing the icon never shifts the name.
            if (player.isLegStarter) {
                Icon(
                    imageVector = Icons.Default.PlayArrow,
                    contentDescription = "Started leg",
                    modifier = Modifier
                        .align(Alignment.CenterStart)
                        .size(24.dp),
                    tint = DartsColors.textPrimary,
                )
            }
            // The active player is marked three ways at once: primary colour, bold weight and
            // underline. Inactive players get secondary colour and medium weight, and long names
            // are cut to one ellipsised line.
            androidx.compose.material3.Text(
                text = player.name,
                modifier = Modifier.align(Alignment.Center),
                color = if (player.isActive) DartsColors.textPrimary else DartsColors.textSecondary,
                fontSize = 26.sp,
                fontWeight = if (player.isActive) FontWeight.Bold else FontWeight.Medium,
                textDecoration = if (player.isActive) TextDecoration.Underline else TextDecoration.None,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = MaterialTheme.typography.titleLarge,
            )
        }

        // ── Hero score — fills remaining vertical space ──
        SharedScoreBox(
            score = player.score,
            isActive = player.isActive,
            isFinishable = player.isFinishable,
            isBogey = player.isBogey,
            isLegStarter = player.isLegStarter,
            isBust = player.isActive && (activeVisit?.isBust == true),
            fontSize = if (showVisitStrip) 72.sp else 88.sp,
            isTablet = true,
            modifier = Modifier.fillMaxWidth().weight(1f),
        )

        // ── Checkout pill ─────────────────────────────────────────────────────
        if (player.checkoutPath != null) {
            // The pill is only added when a checkout path exists, so players without one get extra
            // score height instead of an empty pill.
            SharedCheckoutPill(
                suggestionText = player.checkoutPath,
                isActivePlayer = player.isActive,
                isTablet = true,
                modifier = Modifier.fillMaxWidth(),
            )
        }

        // ── Stats strip ───────────────────────────────────────────────────────
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(10.dp)),
            shape = RoundedCornerShape(10.dp),
            color = DartsColors.surface,
            border = BorderStroke(1.dp, DartsColors.borderSubtle),
        ) {
            // The stats strip sits inside a bordered Surface clipped to the same 10dp radius, so
            // its content follows the rounded border.
            SharedPlayerStatsStrip(
                stats = player.stats,
                isLegStarter = player.isLegStarter,
                isTablet = true,
            )
        }

        // ── Dart slots row (visit view only) ──────────────────────────────────
        if (showVisitStrip) {
            // activeVisit may be null here, and TvVisitRow then shows three empty slots with a
            // total of 0.
            TvVisitRow(
                visit = activeVisit,
                modifier = Modifier.fillMaxWidth().height(64.dp),
            )
        }
    }
}

/**
 * Builds exactly three slot entries for a visit and forwards them with the visit's total, bust,
 * checkout and callout state.
 */
@Composable
fun TvVisitRow(
    visit: TvVisitState?,
    modifier: Modifier = Modifier,
) {
    // Match each of the three slots by dartIndex, falling back to positional list order.
    val paddedDarts = (0..2).map { i ->
        val marker = visit?.darts?.firstOrNull { it.dartIndex == i } ?: visit?.darts?.getOrNull(i)
        // A slot with no matching marker stays null, which the slots row shows as an empty slot.
        marker?.let {
            // Triple is tested before double, so a marker with both flags set counts as a triple.
            val mult = when {
                it.isTriple -> 3
                it.isDouble -> 2
                else        -> 1
            }
            val sector = when {
                // Bull labels map to sector 25 whatever the points are, and the multiplier still
                // comes from the flags, so a double-flagged "D25" becomes sector 25 with
                // multiplier 2.
                it.label == "D25" || it.label == "25" || it.label == "Bull (50)" -> 25
                // Zero points becomes sector 0 (a miss) before any division.
                it.points == 0                   -> 0
                // Sector is the points divided by the multiplier using integer division, for
                // example a triple marker worth 60 gives 60 / 3 = 20.
                mult > 0                         -> it.points / mult
                else                             -> 0
            }
            DartSegment(sector = sector, multiplier = mult)
        }
    }
    // With a null visit, every flag passed here is false, the total is 0 and the callout is null.
    SharedDartSlotsRow(
        darts = paddedDarts,
        visitTotal = visit?.visitTotal ?: 0,
        isVisitBust = visit?.isBust == true,
        isVisitCheckout = visit?.isCheckout == true,
        activeCallout = visit?.callout,
        isTablet = true,
        modifier = modifier,
    )
}
