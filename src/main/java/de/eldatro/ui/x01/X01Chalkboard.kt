/*
 * Lays out the X01 match's chalkboard area as a vertical stack: the throw table fills the spare
 * height, then an optional row of checkout suggestions for both players, then an optional button
 * to swap the starting player. The public section takes each player's checkout from the live score
 * display when one is given, and otherwise from the match state. It does this only when checkouts
 * are enabled. The private bar only shows a tappable surface that calls the caller's swap
 * callback. Heights, paddings and text sizes step between tablet, default and compact-landscape
 * values.
 */
package de.eldatro.ui.x01

import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SwapHoriz
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import de.eldatro.domain.x01.LiveScoreDisplay
import de.eldatro.domain.x01.TurnThrow
import de.eldatro.domain.x01.X01MatchState
import de.eldatro.ui.components.SharedChalkboardTable
import de.eldatro.ui.components.SharedCheckoutPill
import de.eldatro.ui.theme.DartsColors

@Composable
fun X01ChalkboardSection(
    state: X01MatchState,
    showCheckouts: Boolean,
    isTablet: Boolean,
    isCompactLandscape: Boolean = false,
    onThrowClick: (TurnThrow) -> Unit,
    liveScoreDisplay: LiveScoreDisplay? = null,
    onSwapStarter: () -> Unit = {},
    modifier: Modifier = Modifier
) {
    // The live display's checkout wins; if the display is null or its p1Checkout is null, the
    // suggestion is computed from the state for index 0, the same index compared against
    // activePlayer below.
    val p1Sug = if (showCheckouts) (liveScoreDisplay?.p1Checkout ?: state.checkoutSuggestion(0)) else null
    val p2Sug = if (showCheckouts) (liveScoreDisplay?.p2Checkout ?: state.checkoutSuggestion(1)) else null

    // A route is null whenever there is no suggestion, so a pill can receive null text while the
    // other player's pill still shows a route.
    val p1Route = if (showCheckouts) p1Sug?.formatted else null
    val p2Route = if (showCheckouts) p2Sug?.formatted else null

    Column(
        modifier = modifier.background(DartsColors.background),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Weight 1f gives the table all the column height left after the checkout row and swap bar
        // are measured, which keeps those two pinned below it.
        SharedChalkboardTable(
            rows = state.chalkboardRows,
            maxDartsLimit = state.config.maxDartsPerLeg,
            isTablet = isTablet,
            isCompactLandscape = isCompactLandscape,
            onThrowClick = onThrowClick,
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
        )

        // Checkout bar: P1 suggestion | P2 suggestion
        if (p1Route != null || p2Route != null) {
            // The row appears when at least one player has a route, and both pills always get
            // weight 1f. Each player keeps a fixed half of the width even when only one side has
            // text.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 8.dp, vertical = if (isCompactLandscape) 3.dp else 6.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // P1 checkout column
                SharedCheckoutPill(
                    suggestionText = p1Route,
                    isActivePlayer = state.activePlayer == 0,
                    isTablet = isTablet,
                    isCompactLandscape = isCompactLandscape,
                    modifier = Modifier.weight(1f)
                )
                // P2 checkout column
                SharedCheckoutPill(
                    suggestionText = p2Route,
                    isActivePlayer = state.activePlayer == 1,
                    isTablet = isTablet,
                    isCompactLandscape = isCompactLandscape,
                    modifier = Modifier.weight(1f)
                )
            }
        }

        // Swap-start-player button: only shown while the starter may be swapped and no dart of the current visit is thrown
        val firstDartOfMatch = state.canSwapStartingPlayer && (liveScoreDisplay?.activeVisitDartsCount ?: 0) == 0
        // With no live display the dart count counts as 0, so canSwapStartingPlayer alone decides.
        // For example, an activeVisitDartsCount of 1 hides the bar even when swapping is otherwise
        // allowed.
        if (firstDartOfMatch) {
            SwapStartPlayerBar(
                onSwapStarter = onSwapStarter,
                isTablet = isTablet,
                isCompactLandscape = isCompactLandscape
            )
        }
    }
}

/**
 * Draws a full-width clickable surface in the primary colour with a translucent yellow border. It
 * holds an icon and a label, and a tap only invokes onSwapStarter.
 */
@Composable
private fun SwapStartPlayerBar(
    onSwapStarter: () -> Unit,
    isTablet: Boolean,
    isCompactLandscape: Boolean = false,
    modifier: Modifier = Modifier
) {
    val shape = RoundedCornerShape(8.dp)
    val containerColor = DartsColors.primary
    val borderColor = DartsColors.clubYellow.copy(alpha = 0.6f)

    Surface(
        onClick = onSwapStarter,
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 8.dp, vertical = if (isCompactLandscape) 3.dp else 6.dp)
            .height(
                when {
                    // The branches are checked in order, so a device flagged both tablet and
                    // compact landscape gets the 46 dp tablet height.
                    isTablet -> 46.dp
                    isCompactLandscape -> 30.dp
                    else -> 38.dp
                }
            ),
        shape = shape,
        color = containerColor,
        border = BorderStroke(1.dp, borderColor)
    ) {
        Row(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 12.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The icon has no content description because the label beside it already names the
            // action. Its size uses the same precedence: 24 dp on tablet, 16 dp in compact
            // landscape, 20 dp otherwise.
            Icon(
                imageVector = Icons.Default.SwapHoriz,
                contentDescription = null,
                modifier = Modifier.size(if (isTablet) 24.dp else if (isCompactLandscape) 16.dp else 20.dp),
                tint = DartsColors.onPrimary
            )
            Spacer(modifier = Modifier.width(8.dp))
            Text(
                text = "Swap start player",
                color = DartsColors.onPrimary,
                fontSize = when {
                    // The explicit fontSize overrides the size from the titleMedium style. The
                    // tablet check again comes before compact landscape.
                    isTablet -> 18.sp
                    isCompactLandscape -> 12.sp
                    else -> 14.sp
                },
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleMedium
            )
        }
    }
}
