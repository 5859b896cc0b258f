package de.eldatro.ui.x01

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.eldatro.domain.x01.BullOutHit
import de.eldatro.domain.x01.BullOutReason
import de.eldatro.domain.x01.BullOutState
import de.eldatro.domain.x01.X01MatchState
import de.eldatro.ui.theme.DartsColors

/** Yellow marker color for Player 1. */
private val P1_MARKER_COLOR = Color(0xFFFFD300)
/** Bright cyan marker color for Player 2. */
private val P2_MARKER_COLOR = Color(0xFF00E5FF)

/**
 * Bull-Out arena.
 * Features two player result cards, a central vector dartboard and a strip of action buttons.
 *
 * @param state Current match state.
 * @param bullOut Current Bull-Out state.
 * @param isTablet Whether the device is a tablet/landscape.
 * @param isCompactLandscape Whether the device is a phone held in landscape.
 * @param onSelectWinner Callback to select a specific player (0 or 1) as the lineup winner.
 * @param onPlayerBullHit Callback to register a specific player's bull throw.
 * @param onTieReThrow Callback to restart the Bull-Out round on tie.
 * @param onSwapFirstThrower Callback to swap the first thrower.
 * @param onUndo Callback to undo the throw.
 */
@Composable
fun BullOutArena(
    state: X01MatchState,
    bullOut: BullOutState,
    isTablet: Boolean,
    isCompactLandscape: Boolean = false,
    onSelectWinner: (Int) -> Unit,
    onPlayerBullHit: (Int, BullOutHit) -> Unit,
    onTieReThrow: () -> Unit,
    onSwapFirstThrower: () -> Unit,
    onUndo: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Names come from the match config and are reused for both result cards, the board and the
    // winner buttons.
    val p1Name = state.config.player1Name
    val p2Name = state.config.player2Name

    // Indices are 0 for player 1 and 1 for player 2. Any value other than 0 maps to player 2's
    // name below.
    val firstThrowerIdx = bullOut.currentRoundFirstThrower
    val secondThrowerIdx = bullOut.currentRoundSecondThrower

    val firstName = if (firstThrowerIdx == 0) p1Name else p2Name
    val secondName = if (secondThrowerIdx == 0) p1Name else p2Name

    val activeThrowerIdx = bullOut.activeThrower
    val pendingWinner = bullOut.pendingWinner
    // Any pendingWinner other than 0 or 1 is treated as no winner, leaving the name null.
    val pendingWinnerName = when (pendingWinner) {
        0 -> p1Name
        1 -> p2Name
        else -> null
    }

    // Headline text depending on round type
    val headerTitle = when (bullOut.reason) {
        BullOutReason.MatchStart -> "BULL-OUT FOR FIRST THROW"
        BullOutReason.RoundLimitReached -> {
            // A null maxDartsPerLeg falls back to 51 here, so the title still reads "51-DART
            // TIEBREAK BULL-OUT". A limit of 60 reads "60-DART TIEBREAK BULL-OUT".
            val limit = state.config.maxDartsPerLeg ?: 51
            "$limit-DART TIEBREAK BULL-OUT"
        }
    }

    // Branch order matters. A pending winner hides the tie message, and a finished round hides the
    // per-player prompt, even if activeThrower still holds 0 or 1.
    val statusSubtitle = when {
        pendingWinnerName != null ->
            "$pendingWinnerName wins Bull-Out! Pull darts from board to start"
        // The next round is tieBreakRound + 1, and it names the current second thrower as the one
        // who opens it. With tieBreakRound = 1, the text reads "Round 2".
        bullOut.isRoundComplete() ->
            "Tied round — Pull darts from board to re-throw (Round ${bullOut.tieBreakRound + 1}: $secondName first)"
        // Any activeThrower value other than 0 or 1 falls through to the generic "each at Bull"
        // text.
        activeThrowerIdx == 0 ->
            "$p1Name: Throw 1 dart at Bull  •  Order: 1. $firstName → 2. $secondName"
        activeThrowerIdx == 1 ->
            "$p2Name: Throw 1 dart at Bull  •  Order: 1. $firstName → 2. $secondName"
        else -> "Throw 1 dart each at Bull"
    }

    // This `when` has no else, like the header title above, so adding a BullOutReason constant
    // stops compilation until both are extended.
    val winButtonLabel = when (bullOut.reason) {
        BullOutReason.MatchStart -> "Starts"
        BullOutReason.RoundLimitReached -> "Wins Leg"
    }

    // Undo availability
    val canUndo = bullOut.firstThrowerHit != null || bullOut.secondThrowerHit != null ||
            bullOut.tieBreakRound > 1 || bullOut.reason == BullOutReason.RoundLimitReached

    // Compact padding on compact-landscape to reclaim content area.
    val columnPadding = when {
        // Tablet is checked first, so a device flagged both tablet and compact-landscape gets the
        // tablet spacing. The same precedence holds for every size choice below.
        isTablet -> 10.dp
        isCompactLandscape -> 4.dp
        else -> 6.dp
    }
    val columnSpacing = when {
        isTablet -> 8.dp
        isCompactLandscape -> 4.dp
        else -> 6.dp
    }
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(DartsColors.background)
            .padding(columnPadding),
        verticalArrangement = Arrangement.spacedBy(columnSpacing),
        horizontalAlignment = Alignment.Start,
    ) {
        // --- 1. TOP BULL-OUT GUIDE CARD (SLIM) ---
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(10.dp),
            color = if (pendingWinner != null) DartsColors.checkoutContainer else DartsColors.surfaceElevated,
            border = BorderStroke(1.5.dp, if (pendingWinner != null) DartsColors.checkoutGreenBright else DartsColors.clubYellow),
        ) {
            // Shrink status-box paddings on compact-landscape.
            Row(
                modifier = Modifier.padding(
                    if (isTablet) 10.dp
                    else if (isCompactLandscape) 4.dp else 8.dp
                ),
                horizontalArrangement = Arrangement.spacedBy(if (isTablet) 10.dp else 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The target glyph marks a decided bull-out, and the scales glyph marks one still
                // open.
                Text(
                    text = if (pendingWinner != null) "🎯" else "⚖️",
                    fontSize = if (isTablet) 18.sp else 13.sp,
                )
                // Weight 1 lets the text column take the leftover width, which pushes the swap
                // button to the row's end.
                Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(1.dp)) {
                    Text(
                        text = headerTitle,
                        style = if (isTablet) {
                            MaterialTheme.typography.titleSmall.copy(fontWeight = FontWeight.ExtraBold)
                        } else {
                            MaterialTheme.typography.bodySmall.copy(
                                fontWeight = FontWeight.ExtraBold,
                                fontSize = if (isCompactLandscape) 10.sp else 12.sp,
                            )
                        },
                        color = DartsColors.clubYellow,
                    )
                    // Compact-landscape drops the subtitle to 9 sp, because these strings can run
                    // long with both names and the order.
                    Text(
                        text = statusSubtitle,
                        style = if (isTablet) {
                            MaterialTheme.typography.bodySmall.copy(fontWeight = FontWeight.Bold)
                        } else {
                            MaterialTheme.typography.labelSmall.copy(
                                fontWeight = FontWeight.Bold,
                                fontSize = if (isCompactLandscape) 9.sp else 10.sp,
                            )
                        },
                        color = DartsColors.textPrimary,
                    )
                }

                // Swap Starter appears only before either dart of the current round is recorded
                // and before a winner is pending. This keeps recorded hits tied to the thrower
                // order they were entered under.
                if (pendingWinner == null &&
                    bullOut.firstThrowerHit == null &&
                    bullOut.secondThrowerHit == null
                ) {
                    // Half-alpha yellow border keeps this secondary action visually below the
                    // title text.
                    TextButton(
                        onClick = onSwapFirstThrower,
                        shape = RoundedCornerShape(8.dp),
                        border = BorderStroke(1.dp, DartsColors.clubYellow.copy(alpha = 0.5f)),
                        contentPadding = PaddingValues(horizontal = 8.dp, vertical = 2.dp),
                    ) {
                        Text(
                            text = "Swap Starter",
                            style = MaterialTheme.typography.labelSmall.copy(
                                fontWeight = FontWeight.ExtraBold,
                                fontSize = 9.sp,
                            ),
                            color = DartsColors.clubYellow,
                        )
                    }
                }
            }
        }

        // --- 2. CORE LAYOUT: [ Player 1 Card ] <-> [ Board ] <-> [ Player 2 Card ] ---
        Row(
            modifier = Modifier.fillMaxWidth().weight(1f),
            horizontalArrangement = Arrangement.spacedBy(if (isTablet) 10.dp else 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Player 1 Hit Card (left side)
            BullOutPlayerResultCard(
                index = 0,
                name = p1Name,
                order = if (firstThrowerIdx == 0) 1 else 2,
                isActive = activeThrowerIdx == 0,
                isPending = pendingWinner == 0,
                hit = bullOut.hitForPlayer(0),
                distanceMm = bullOut.distanceMmForPlayer(0),
                segment = bullOut.segmentLabelForPlayer(0),
                color = P1_MARKER_COLOR, // Yellow marker
                isTablet = isTablet,
                isCompactLandscape = isCompactLandscape,
                onHit = { onPlayerBullHit(0, it) },
                modifier = Modifier.weight(1f).fillMaxHeight(),
            )

            // Central Vector Dartboard
            Surface(
                modifier = Modifier.weight(if (isTablet) 0.95f else 0.85f).fillMaxHeight(),
                shape = RoundedCornerShape(12.dp),
                color = DartsColors.surfaceDim,
                border = BorderStroke(1.dp, DartsColors.borderSubtle),
            ) {
                // The board receives the whole bull-out state plus both names, so it can mark each
                // player's dart independently of the side cards.
                BullOutVectorBoard(
                    bullOutState = bullOut,
                    player1Name = p1Name,
                    player2Name = p2Name,
                    modifier = Modifier.fillMaxSize(),
                    isTablet = isTablet,
                )
            }

            // Player 2 Hit Card (right side)
            BullOutPlayerResultCard(
                index = 1,
                name = p2Name,
                order = if (firstThrowerIdx == 1) 1 else 2,
                isActive = activeThrowerIdx == 1,
                isPending = pendingWinner == 1,
                hit = bullOut.hitForPlayer(1),
                distanceMm = bullOut.distanceMmForPlayer(1),
                segment = bullOut.segmentLabelForPlayer(1),
                color = P2_MARKER_COLOR, // Bright cyan marker
                isTablet = isTablet,
                isCompactLandscape = isCompactLandscape,
                onHit = { onPlayerBullHit(1, it) },
                modifier = Modifier.weight(1f).fillMaxHeight(),
            )
        }

        // --- 4. STATUS / DECISION STRIP ---
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(
                    if (isTablet) 46.dp
                    else if (isCompactLandscape) 32.dp
                    else 38.dp
                ),
            horizontalArrangement = Arrangement.spacedBy(if (isTablet) 8.dp else 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Player 1 Winner Selection (Left position)
            Button(
                onClick = { onSelectWinner(0) },
                modifier = Modifier.weight(1f).fillMaxHeight(),
                shape = RoundedCornerShape(10.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = if (pendingWinner == 0) DartsColors.checkoutContainer else DartsColors.clubBlue,
                    contentColor = DartsColors.textPrimary,
                ),
                border = BorderStroke(
                    if (pendingWinner == 0) 2.dp else 1.dp,
                    if (pendingWinner == 0) DartsColors.checkoutGreenBright else DartsColors.clubYellow,
                ),
                contentPadding = PaddingValues(horizontal = 8.dp, vertical = 2.dp),
            ) {
                // With a pending winner, the label joins the uppercased name and the reason label,
                // e.g. "🏆 PLAYER 1 Wins Leg!".
                if (pendingWinner == 0) {
                    Text(
                        "🏆 ${p1Name.uppercase(java.util.Locale.getDefault())} $winButtonLabel!",
                        style = if (isTablet) {
                            MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.ExtraBold)
                        } else {
                            MaterialTheme.typography.labelSmall.copy(
                                fontWeight = FontWeight.ExtraBold,
                                fontSize = 10.sp,
                            )
                        },
                        color = DartsColors.checkoutGreenBright,
                    )
                } else {
                    Text(
                        text = p1Name.uppercase(java.util.Locale.getDefault()),
                        style = if (isTablet) {
                            MaterialTheme.typography.bodySmall.copy(fontWeight = FontWeight.ExtraBold)
                        } else {
                            MaterialTheme.typography.labelSmall.copy(
                                fontWeight = FontWeight.ExtraBold,
                                fontSize = 10.sp,
                            )
                        },
                        color = DartsColors.clubYellow,
                        textAlign = TextAlign.Center,
                    )
                }
            }

            // Tie-Throw Button
            if (bullOut.isRoundComplete()) {
                // Tie-break re-throw is offered only once both darts of the round are in. On
                // phones it shrinks to a single glyph to fit the short strip.
                OutlinedButton(
                    onClick = onTieReThrow,
                    modifier = Modifier.fillMaxHeight(),
                    shape = RoundedCornerShape(10.dp),
                    border = BorderStroke(1.dp, DartsColors.clubYellow),
                    contentPadding = PaddingValues(horizontal = 8.dp, vertical = 2.dp),
                ) {
                    Text(
                        text = if (isTablet) "Play Tie-Break Round" else "↻",
                        style = if (isTablet) {
                            MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.ExtraBold)
                        } else {
                            MaterialTheme.typography.labelSmall.copy(
                                fontWeight = FontWeight.ExtraBold,
                                fontSize = 9.sp,
                            )
                        },
                        color = DartsColors.clubYellow,
                    )
                }
            }

            // Undo Button
            if (canUndo) {
                // Undo shows once either dart of the round is recorded, from tie-break round 2 on,
                // or at any time in a RoundLimitReached bull-out, even with no dart thrown yet.
                OutlinedButton(
                    onClick = onUndo,
                    modifier = Modifier.fillMaxHeight(),
                    shape = RoundedCornerShape(10.dp),
                    border = BorderStroke(1.dp, DartsColors.borderSubtle),
                    contentPadding = PaddingValues(horizontal = 8.dp, vertical = 2.dp),
                ) {
                    // The longer "Undo Dart" wording is reserved for tablets. Phones use the
                    // shorter label at a 9 sp size.
                    Text(
                        text = if (isTablet) "Undo Dart" else "Undo",
                        style = if (isTablet) {
                            MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.Bold)
                        } else {
                            MaterialTheme.typography.labelSmall.copy(
                                fontWeight = FontWeight.Bold,
                                fontSize = 9.sp,
                            )
                        },
                        color = DartsColors.textSecondary,
                    )
                }
            }

            // Player 2 Winner Selection (Right position)
            Button(
                onClick = { onSelectWinner(1) },
                modifier = Modifier.weight(1f).fillMaxHeight(),
                shape = RoundedCornerShape(10.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = if (pendingWinner == 1) DartsColors.checkoutContainer else DartsColors.clubBlue,
                    contentColor = DartsColors.textPrimary,
                ),
                border = BorderStroke(
                    if (pendingWinner == 1) 2.dp else 1.dp,
                    if (pendingWinner == 1) DartsColors.checkoutGreenBright else DartsColors.clubYellow,
                ),
                contentPadding = PaddingValues(horizontal = 8.dp, vertical = 2.dp),
            ) {
                // Mirrors the player 1 button. Only one of the two can show the trophy label,
                // since pendingWinner holds a single index.
                if (pendingWinner == 1) {
                    Text(
                        "🏆 ${p2Name.uppercase(java.util.Locale.getDefault())} $winButtonLabel!",
                        style = if (isTablet) {
                            MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.ExtraBold)
                        } else {
                            MaterialTheme.typography.labelSmall.copy(
                                fontWeight = FontWeight.ExtraBold,
                                fontSize = 10.sp,
                            )
                        },
                        color = DartsColors.checkoutGreenBright,
                    )
                } else {
                    // No enabled flag is set, so both winner buttons stay clickable whatever hits
                    // are recorded, and a winner can be picked without any darts entered.
                    Text(
                        text = p2Name.uppercase(java.util.Locale.getDefault()),
                        style = if (isTablet) {
                            MaterialTheme.typography.bodySmall.copy(fontWeight = FontWeight.ExtraBold)
                        } else {
                            MaterialTheme.typography.labelSmall.copy(
                                fontWeight = FontWeight.ExtraBold,
                                fontSize = 10.sp,
                            )
                        },
                        color = DartsColors.clubYellow,
                        textAlign = TextAlign.Center,
                    )
                }
            }
        }
    }
}
