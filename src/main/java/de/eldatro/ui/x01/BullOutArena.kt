/*
 * Renders the bull-out screen of an X01 match, where each player throws one dart at the bull to
 * decide who starts or who takes a leg after a dart limit. BullOutArena reads X01MatchState and
 * BullOutState, works out header texts and whether undo and swap are offered, and lays out two
 * BullOutPlayerResultCard panels around BullOutVectorBoard above a strip of winner, tie-break and
 * undo buttons. Every user action goes out through callbacks, and nothing here writes to the
 * state, so the screen changes only when the caller passes a new BullOutState. The canvas code
 * turns each player's normalized hit coordinates, or a fixed fallback per hit kind, into zoomed
 * pixel positions. It then draws rings, segment lines, the bull and one marker per recorded hit. A
 * header-only BullOutArena overload and a set of small button, pill and log helpers build on the
 * same state.
 */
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
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.EmojiEvents
import androidx.compose.material.icons.filled.SwapHoriz
import androidx.compose.material3.Icon
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.automirrored.filled.Undo
import androidx.compose.foundation.border
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.ui.unit.Dp
import java.util.Locale
import androidx.compose.foundation.Canvas
import android.graphics.Paint
import android.graphics.Typeface
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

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
    // Player names come straight from the match config. Every label below uses them as given,
    // except the winner buttons, which uppercase them.
    val p1Name = state.config.player1Name
    val p2Name = state.config.player2Name

    // Throw order for the current round. Each index is only compared with 0, so any value other
    // than 0 is shown as player 2 in the names below.
    val firstThrowerIdx = bullOut.currentRoundFirstThrower
    val secondThrowerIdx = bullOut.currentRoundSecondThrower

    val firstName = if (firstThrowerIdx == 0) p1Name else p2Name
    val secondName = if (secondThrowerIdx == 0) p1Name else p2Name

    // activeThrower drives the card highlight and the subtitle. pendingWinner is compared with 0
    // and 1 only, so null or any other value means no winner is chosen yet.
    val activeThrowerIdx = bullOut.activeThrower
    val pendingWinner = bullOut.pendingWinner
    // Null unless pendingWinner is exactly 0 or 1. The subtitle uses this null check to let the
    // winner line take precedence over every other status.
    val pendingWinnerName = when (pendingWinner) {
        0 -> p1Name
        1 -> p2Name
        else -> null
    }

    // Headline text depending on round type
    val headerTitle = when (bullOut.reason) {
        // The when has no else branch, so it must list every BullOutReason value. A new reason
        // needs a branch here and in winButtonLabel.
        BullOutReason.MatchStart -> "BULL-OUT FOR FIRST THROW"
        BullOutReason.RoundLimitReached -> {
            // Without a configured dart limit the title falls back to 51. For example, a null
            // maxDartsPerLeg yields "51-DART TIEBREAK BULL-OUT", while a limit of 60 yields
            // "60-DART TIEBREAK BULL-OUT".
            val limit = state.config.maxDartsPerLeg ?: 51
            "$limit-DART TIEBREAK BULL-OUT"
        }
    }

    // Branches are checked top to bottom, so a chosen winner outranks a completed round, which
    // outranks the thrower prompts. Example: with both hits recorded and pendingWinner 1, player
    // 2's win text shows even if isRoundComplete is also true. The completed-round text names the
    // next round as tieBreakRound + 1, with this round's second thrower listed first.
    val statusSubtitle = when {
        pendingWinnerName != null ->
            "$pendingWinnerName wins Bull-Out! Pull darts from board to start"
        bullOut.isRoundComplete ->
            "Tied round — Pull darts from board to re-throw (Round ${bullOut.tieBreakRound + 1}: $secondName first)"
        activeThrowerIdx == 0 ->
            "$p1Name: Throw 1 dart at Bull  •  Order: 1. $firstName → 2. $secondName"
        // Any activeThrower other than 0 or 1, with no winner and no completed round, falls
        // through to the generic prompt.
        activeThrowerIdx == 1 ->
            "$p2Name: Throw 1 dart at Bull  •  Order: 1. $firstName → 2. $secondName"
        else -> "Throw 1 dart each at Bull"
    }

    // Suffix for the pending winner's button: "Starts" when the bull-out decides the opening
    // throw, "Wins Leg" when it settles a leg after the dart limit.
    val winButtonLabel = when (bullOut.reason) {
        BullOutReason.MatchStart -> "Starts"
        BullOutReason.RoundLimitReached -> "Wins Leg"
    }

    // Undo availability
    val canUndo = bullOut.firstThrowerHit != null || bullOut.secondThrowerHit != null ||
            bullOut.tieBreakRound > 1 || bullOut.reason == BullOutReason.RoundLimitReached

    // Compact padding on compact-landscape to reclaim content area.
    val columnPadding = when {
        // The tablet check runs first, so a tablet also flagged as compact landscape still gets
        // the 10dp values. The same order applies to the spacing below.
        isTablet -> 10.dp
        isCompactLandscape -> 4.dp
        else -> 6.dp
    }
    val columnSpacing = when {
        isTablet -> 8.dp
        isCompactLandscape -> 4.dp
        else -> 6.dp
    }
    // Three stacked parts: a slim status card, the card–board–card row, and a fixed-height button
    // strip. The middle row takes all remaining height through weight(1f).
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(DartsColors.background)
            .padding(columnPadding),
        verticalArrangement = Arrangement.spacedBy(columnSpacing),
        horizontalAlignment = Alignment.Start,
    ) {
        // --- TOP BULL-OUT GUIDE CARD (SLIM) ---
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
                // The glyph switches from scales to target once a winner is pending, together with
                // the green container and border of the surrounding Surface.
                Text(
                    text = if (pendingWinner != null) "🎯" else "⚖️",
                    fontSize = if (isTablet) 18.sp else 13.sp,
                )
                // weight(1f) gives the title and subtitle the row width left over after the glyph
                // and the optional swap button.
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

                // The starter can be swapped only before either player has a recorded hit in this
                // round and while no winner is pending. After the first recorded dart the order
                // can no longer be swapped from this card.
                if (pendingWinner == null &&
                    bullOut.firstThrowerHit == null &&
                    bullOut.secondThrowerHit == null
                ) {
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

        // --- CORE LAYOUT: [ Player 1 Card ] <-> [ Board ] <-> [ Player 2 Card ] ---
        Row(
            modifier = Modifier.fillMaxWidth().weight(1f),
            horizontalArrangement = Arrangement.spacedBy(if (isTablet) 10.dp else 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Player 1 Hit Card (left side)
            BullOutPlayerResultCard(
                playerIndex = 0,
                playerName = p1Name,
                throwOrderNumber = if (firstThrowerIdx == 0) 1 else 2,
                isActiveThrower = activeThrowerIdx == 0,
                isPendingWinner = pendingWinner == 0,
                hit = bullOut.hitForPlayer(0),
                distanceMm = bullOut.distanceMmForPlayer(0),
                segmentLabel = bullOut.segmentLabelForPlayer(0),
                markerColor = P1_MARKER_COLOR, // Yellow marker
                isTablet = isTablet,
                isCompactLandscape = isCompactLandscape,
                onOverrideHit = { onPlayerBullHit(0, it) },
                modifier = Modifier.weight(1f).fillMaxHeight(),
            )

            // Central Vector Dartboard
            Surface(
                modifier = Modifier.weight(if (isTablet) 0.95f else 0.85f).fillMaxHeight(),
                shape = RoundedCornerShape(12.dp),
                color = DartsColors.surfaceDim,
                border = BorderStroke(1.dp, DartsColors.borderSubtle),
            ) {
                // The board weighs 0.95 on tablets and 0.85 otherwise, against 1 for each card. On
                // a tablet that is 0.95 / 2.95, about 32% of the row width before spacing;
                // elsewhere it is about 30%. Each card wraps onPlayerBullHit with its fixed index
                // 0 or 1, so a pill tap on the left card always records for player 1.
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
                playerIndex = 1,
                playerName = p2Name,
                throwOrderNumber = if (firstThrowerIdx == 1) 1 else 2,
                isActiveThrower = activeThrowerIdx == 1,
                isPendingWinner = pendingWinner == 1,
                hit = bullOut.hitForPlayer(1),
                distanceMm = bullOut.distanceMmForPlayer(1),
                segmentLabel = bullOut.segmentLabelForPlayer(1),
                markerColor = P2_MARKER_COLOR, // Bright cyan marker
                isTablet = isTablet,
                isCompactLandscape = isCompactLandscape,
                onOverrideHit = { onPlayerBullHit(1, it) },
                modifier = Modifier.weight(1f).fillMaxHeight(),
            )
        }

        // --- STATUS / DECISION STRIP ---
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
                // The pending winner's button shows a trophy line with the reason label. For
                // example, a player named "p1" at match start reads "🏆 P1 Starts!". A tap calls
                // onSelectWinner(0) whether or not this player is already pending.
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
            if (bullOut.isRoundComplete) {
                // Appears whenever isRoundComplete is true; phones show only the ↻ glyph. With no
                // weight it takes its natural width, and the two weighted winner buttons share the
                // rest of the strip.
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
                // Shown only when canUndo holds: a recorded hit, a tie-break round above 1, or any
                // RoundLimitReached bull-out. A fresh MatchStart bull-out in round 1 with no darts
                // thrown therefore has no undo button.
                OutlinedButton(
                    onClick = onUndo,
                    modifier = Modifier.fillMaxHeight(),
                    shape = RoundedCornerShape(10.dp),
                    border = BorderStroke(1.dp, DartsColors.borderSubtle),
                    contentPadding = PaddingValues(horizontal = 8.dp, vertical = 2.dp),
                ) {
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
                // Same labelling as the first button, keyed on pendingWinner == 1. Uppercasing
                // uses the device's default locale, so letter mapping follows that locale's rules
                // (for example Turkish dotted i).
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

/** Lifecycle owner handed to the header variant of the arena. */
internal typealias BullOutLifecycleOwner = androidx.lifecycle.LifecycleOwner

/** Darts recorded so far in the current bull-out round (0, 1 or 2). */
internal val BullOutState.currentDartIndex: Int
    get() = listOfNotNull(firstThrowerHit, secondThrowerHit).size

/**
 * Header-only variant of the arena. It shows a title row with a status subtitle, an optional
 * tie-break round badge and a starter-swap button, with no cards, board or button strip. Instead
 * of reading X01MatchState, it takes the winner index and name already worked out by the caller.
 */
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
    // The title depends only on whether a winner index is given, not on the name. A non-null index
    // with a null name therefore shows the winner title above the dart prompt.
    val headerTitle = if (pendingWinnerIdx != null) "Hat gewonnen :)" else "Ermittle Anwurf"
    // A winner name, when present, replaces the dart prompt entirely. Otherwise the text is chosen
    // from dartsLeft, which is 3 minus currentDartIndex. Below 3, it names the next throw as
    // currentDartIndex + 1 out of 3.
    val statusSubtitle = pendingWinnerName?.let { "Gewinner: $it" } ?: run {
        val dartsLeft = 3 - bullOut.currentDartIndex
        if (dartsLeft < 3) "Warte auf Wurf ${bullOut.currentDartIndex + 1}/3 – Treffe das Bullseye!"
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
        // weight(1f) keeps the text column from pushing the swap button off the row. Long titles
        // and subtitles are cut to one ellipsized line instead.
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
                    // The badge appears from round 2 on and shows the round number through
                    // tieBreakBadgeContent.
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
                // The trophy icon comes before the subtitle only when a winner name exists, which
                // is the same case in which the subtitle is the winner text.
                statusSubtitle.let {
                    if (pendingWinnerName != null)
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
            // Unlike the full arena, this checks only the round number and the first thrower's
            // hit. It does not check the second hit or a pending winner.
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
    rowScope: RowScope,
) {
    // Runs the body with rowScope as receiver, so the icon and label are placed as row children of
    // the button. The caller passes the button content's own scope as this.
    rowScope.run {
        Icon(
            Icons.Default.SwapHoriz, contentDescription = null,
            modifier = Modifier.size(if (isTablet) 14.dp else 11.dp),
            tint     = DartsColors.clubYellow,
        )
        Spacer(Modifier.width(3.dp))
        // softWrap false together with maxLines 1 keeps the label on one line and ellipsizes it
        // when the header is narrow.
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

/**
 * The badge text is "Round #" followed by the raw tieBreakRound; for example, tieBreakRound 3
 * gives "Round #3".
 */
@Composable
private fun tieBreakBadgeContent(bullOut: BullOutState, isTablet: Boolean) {
    Text(
        text = "Round #" + bullOut.tieBreakRound,
        style = MaterialTheme.typography.labelSmall,
        fontSize = if (isTablet) 12.sp else 10.sp,
        fontWeight = FontWeight.Bold,
        color = DartsColors.clubYellow,
        modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp)
    )
}

/** Content for the Swap Order outlined button. */
@Composable
private fun RowScope.SwapOrderButtonContent(isTablet: Boolean) {
    // The icon has its own content description, so accessibility services read "Swap throw order"
    // in addition to the visible label.
    Icon(
        imageVector = Icons.Default.SwapHoriz,
        contentDescription = "Swap throw order",
        modifier = Modifier.size(if (isTablet) 18.dp else 14.dp),
        tint = DartsColors.clubYellow
    )
    Spacer(modifier = Modifier.width(4.dp))
    Text(
        "Swap Order",
        fontSize = if (isTablet) 12.sp else 10.sp,
        fontWeight = FontWeight.Bold,
        color = DartsColors.clubYellow
    )
}

/** Centered square target canvas filling the available height. */
@Composable
private fun BullOutVectorBoard(
    bullOutState: BullOutState,
    player1Name: String,
    player2Name: String,
    modifier: Modifier = Modifier,
    isTablet: Boolean
) {
    // The Box centres the canvas. The canvas takes the full height with a 1:1 aspect ratio, so on
    // a wide board panel it becomes a centred square whose width follows the height.
    Box(
        modifier = modifier
            .fillMaxSize()
            .padding(if (isTablet) 6.dp else 4.dp),
        contentAlignment = Alignment.Center
    ) {
        BullOutTargetCanvas(
            bullOut = bullOutState,
            p1Name = player1Name,
            p2Name = player2Name,
            modifier = Modifier
                .fillMaxHeight()
                .aspectRatio(1f)
        )
    }
}

/** Content for a winner selection button: trophy icon and "<name> <label>". */
@Composable
private fun RowScope.WinButtonContent(
    isP1Winner: Boolean,
    isTablet: Boolean,
    p1Name: String,
    winButtonLabel: String
) {
    // Only the icon tint changes with isP1Winner. The label has no colour of its own and uses the
    // surrounding content colour.
    Icon(
        imageVector = Icons.Default.EmojiEvents,
        contentDescription = null,
        modifier = Modifier.size(if (isTablet) 18.dp else 14.dp),
        tint = if (isP1Winner) DartsColors.checkoutGreenBright else DartsColors.clubYellow
    )
    Spacer(modifier = Modifier.width(4.dp))
    Text(
        "$p1Name $winButtonLabel",
        fontSize = if (isTablet) 14.sp else 11.sp,
        fontWeight = FontWeight.Bold,
        overflow = TextOverflow.Ellipsis,
        maxLines = 1
    )
}

/** Content for the Re-throw outlined button. */
@Composable
private fun RowScope.RethrowButtonContent(isTablet: Boolean) {
    // Icon and label both use club yellow. The icon's content description is read by accessibility
    // services alongside the visible "Re-throw" text.
    Icon(
        imageVector = Icons.Default.Refresh,
        contentDescription = "Re-throw Round",
        modifier = Modifier.size(if (isTablet) 16.dp else 13.dp),
        tint = DartsColors.clubYellow
    )
    Spacer(modifier = Modifier.width(4.dp))
    Text(
        "Re-throw",
        fontSize = if (isTablet) 13.sp else 11.sp,
        fontWeight = FontWeight.Bold,
        color = DartsColors.clubYellow
    )
}

/** Content of the undo button: icon, plus an "Undo" label on tablets. */
@Composable
private fun RowScope.UndoBullButtonContent(isTablet: Boolean) {
    // Phones get the icon alone; tablets add a spacer and an "Undo" label, so the button content
    // is wider on tablets.
    Icon(
        Icons.AutoMirrored.Filled.Undo,
        contentDescription = "Undo Bull Dart",
        modifier = androidx.compose.ui.Modifier.size(if (isTablet) 16.dp else 13.dp),
        tint = DartsColors.textPrimary,
    )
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
    // Counterpart of WinButtonContent for the second player, with the same sizes and tint rule.
    // The label reads "<name> <label>", for example "P2 Wins Leg".
    Icon(
        Icons.Default.EmojiEvents, contentDescription = null,
        modifier = androidx.compose.ui.Modifier.size(if (isTablet) 18.dp else 14.dp),
        tint = if (isP2Winner) DartsColors.checkoutGreenBright else DartsColors.clubYellow,
    )
    Spacer(Modifier.width(4.dp))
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
    segmentLabel: String?,
    markerColor: Color,
    isTablet: Boolean,
    isCompactLandscape: Boolean,
    onOverrideHit: (BullOutHit) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Branch order sets priority. A pending winner stays green even while marked active, and the
    // active thrower stays yellow even after a hit is recorded.
    val borderColor = when {
        isPendingWinner -> DartsColors.checkoutGreenBright
        isActiveThrower -> DartsColors.clubYellow
        hit != null -> DartsColors.primary
        else -> DartsColors.borderSubtle
    }
    // Only the pending-winner and active-thrower states get the thicker 2dp stroke.
    val borderWidth = if (isPendingWinner || isActiveThrower) 2.dp else 1.dp
    val containerColor = when {
        isPendingWinner -> DartsColors.checkoutContainer.copy(alpha = 0.45f)
        isActiveThrower -> DartsColors.surfaceElevated
        else -> DartsColors.surface
    }
    // Example: the first thrower, with a hit recorded and no longer active, shows "DONE (#1)". The
    // second thrower, not yet active and without a hit, shows "WAITING (#2)". A pending winner's
    // text carries no order number.
    val statusBadgeText = when {
        isPendingWinner -> "CLOSEST \u2022 WINNER"
        isActiveThrower -> "THROWING #$throwOrderNumber"
        hit != null -> "DONE (#$throwOrderNumber)"
        else -> "WAITING (#$throwOrderNumber)"
    }
    val statusBadgeColor = when {
        isPendingWinner -> DartsColors.checkoutGreenBright
        isActiveThrower -> DartsColors.clubYellow
        else -> DartsColors.textSecondary
    }
    // This outer Surface carries the state border. The content card draws a second, inner border
    // on top, but only for the active thrower or a player with no hit yet.
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(12.dp),
        color = containerColor,
        border = androidx.compose.foundation.BorderStroke(borderWidth, borderColor),
    ) {
        BullOutPlayerResultCardContent(isTablet = isTablet, isCompactLandscape = isCompactLandscape, statusBadgeText = statusBadgeText, statusBadgeColor = statusBadgeColor, markerColor = markerColor, playerName = playerName, hit = hit, distanceMm = distanceMm, segmentLabel = segmentLabel, isActiveThrower = isActiveThrower, onOverrideHit = onOverrideHit)
    }
}

/** One finished bull-out round for the result log; outcome is the winner's index, null for a tie. */
private data class BullOutRound(
    val roundNumber: Int,
    val firstPlayerHit: BullOutHit?,
    val secondPlayerHit: BullOutHit?,
    val outcome: Int?,
)

/** Short cell label of a hit, as on the override pills: "50", "25", "Miss"; "–" before the throw. */
private fun shortHitLabel(hit: BullOutHit?): String = when (hit) {
    /**
     * The when covers null and all three BullOutHit values with no else, so a new hit kind needs a
     * case here. The labels match the override pills on the player cards.
     */
    null -> "–"
    BullOutHit.Bull50 -> "50"
    BullOutHit.SingleBull25 -> "25"
    BullOutHit.Outside -> "Miss"
}

/**
 * Maps a round outcome to text. null is a tie, 0 is player 1, and every other value, not just 1,
 * reads as player 2.
 */
private fun Int?.toResultLabel(): String = when (this) {
    null -> "Tie"
    0 -> "Player 1 wins"
    else -> "Player 2 wins"
}

/**
 * Log of finished rounds, newest on top. Row height and cell padding grow on tablets; compact
 * landscape only shrinks fonts and vertical padding through ResultLogRow.
 */
@Composable
private fun BullOutArenaResultLog(
    rounds: List<BullOutRound>,
    isTablet: Boolean,
    isCompactLandscape: Boolean,
    modifier: Modifier = Modifier,
) {
    val rowHeight = if (isTablet) 32.dp else 22.dp
    val cellPad = if (isTablet) 10.dp else 4.dp
    // alpha 0.78 lets whatever lies behind the log show through faintly.
    Surface(
        color = DartsColors.background.copy(alpha = 0.78f),
        contentColor = DartsColors.textPrimary,
        border = BorderStroke(1.dp, Color.White.copy(alpha = 0.10f)),
        shape = RoundedCornerShape(if (isTablet) 22.dp else 16.dp),
        modifier = modifier,
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(if (isTablet) 10.dp else 6.dp),
        ) {
            Text(
                text = "RESULT LOG",
                color = DartsColors.clubYellow,
                style = MaterialTheme.typography.labelSmall,
                fontWeight = FontWeight.ExtraBold,
            )
            Spacer(Modifier.height(if (isTablet) 4.dp else 2.dp))
            // fillMaxSize gives the list the space under the title, and the list scrolls once the
            // rounds need more room than that.
            LazyColumn(modifier = Modifier.fillMaxSize()) {
                // asReversed shows the last round first through a reversed view of the list,
                // without copying it. roundNumber is the item key, and LazyColumn requires unique
                // keys, so two rounds with the same number fail at runtime.
                items(items = rounds.asReversed(), key = { it.roundNumber }) { round ->
                    ResultLogRow(
                        title = "Round ${round.roundNumber}",
                        left = shortHitLabel(round.firstPlayerHit),
                        right = shortHitLabel(round.secondPlayerHit),
                        result = round.outcome.toResultLabel(),
                        rowHeight = rowHeight,
                        cellPad = cellPad,
                        compact = isCompactLandscape,
                    )
                }
            }
        }
    }
}

/**
 * One log entry: a muted round title above three fixed-width cells for the first hit, the second
 * hit and the outcome. The cells total 74 + 74 + 104 = 252dp whatever the screen width.
 */
@Composable
private fun ResultLogRow(
    title: String,
    left: String,
    right: String,
    result: String,
    rowHeight: Dp,
    cellPad: Dp,
    compact: Boolean,
) {
    val titleFontSize = if (compact) 8.sp else 9.sp
    Column(modifier = Modifier.fillMaxWidth()) {
        Text(
            text = title,
            color = DartsColors.textMuted,
            fontSize = titleFontSize,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.labelSmall,
            modifier = Modifier.padding(vertical = 4.dp),
        )
        Row(modifier = Modifier.fillMaxWidth()) {
            ResultCell(text = left, width = 74.dp, height = rowHeight, pad = cellPad, compact = compact)
            ResultCell(text = right, width = 74.dp, height = rowHeight, pad = cellPad, compact = compact)
            ResultCell(text = result, width = 104.dp, height = rowHeight, pad = cellPad, compact = compact)
        }
    }
}

/**
 * Fixed-size cell. Long text is cut to one ellipsized line rather than enlarging the cell.
 */
@Composable
private fun ResultCell(text: String, width: Dp, height: Dp, pad: Dp, compact: Boolean) {
    Surface(
        color = DartsColors.surfaceElevated.copy(alpha = 0.72f),
        contentColor = DartsColors.textPrimary,
        border = BorderStroke(0.5.dp, Color.White.copy(alpha = 0.12f)),
        shape = RoundedCornerShape(4.dp),
        modifier = Modifier
            .width(width)
            .height(height),
    ) {
        Box(
            contentAlignment = Alignment.Center,
            modifier = Modifier.padding(horizontal = pad, vertical = if (compact) 2.dp else 4.dp),
        ) {
            Text(
                text = text,
                color = DartsColors.textPrimary,
                fontSize = if (compact) 9.sp else 11.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/**
 * Inner body of a player card: a name row with a marker dot and status badge, the recorded result
 * in the middle, and three override pills at the bottom. SpaceBetween pins the name row to the top
 * and the pills to the bottom, with the result between them.
 */
@Composable
private fun BullOutPlayerResultCardContent(
    isTablet: Boolean,
    isCompactLandscape: Boolean,
    statusBadgeText: String,
    statusBadgeColor: Color,
    markerColor: Color,
    playerName: String,
    hit: BullOutHit?,
    distanceMm: Double?,
    segmentLabel: String?,
    isActiveThrower: Boolean,
    onOverrideHit: (BullOutHit) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The active thrower gets solid yellow. Every other state reuses the badge colour at 65%
    // alpha, so an inactive pending winner gets a faded green.
    val borderColor = if (isActiveThrower) {
        DartsColors.clubYellow
    } else {
        statusBadgeColor.copy(alpha = 0.65f)
    }
    // Background stays neutral — no extra active-state tint.
    val cardBg = DartsColors.surface
    // The extra border and 1dp padding apply only to the active thrower or when no hit is
    // recorded, so a finished, inactive card has no inner stroke. Because the padding comes after
    // the border in the chain, the card content is inset and does not paint over the 1.5dp line.
    Card(
        modifier = modifier
            .fillMaxSize()
            .then(
                if (isActiveThrower) {
                    Modifier
                        .border(1.5.dp, DartsColors.clubYellow, CardDefaults.shape)
                        .padding(1.dp)
                } else if (hit == null) {
                    Modifier
                        .border(1.5.dp, borderColor.copy(alpha = 0.85f), CardDefaults.shape)
                        .padding(1.dp)
                } else {
                    Modifier
                },
            ),
        colors = CardDefaults.cardColors(containerColor = cardBg),
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(
                    horizontal = if (isTablet) 10.dp else 6.dp,
                    vertical = if (isTablet) 8.dp else if (isCompactLandscape) 4.dp else 6.dp,
                ),
            verticalArrangement = Arrangement.SpaceBetween,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Top row: player name and status pill.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    modifier = Modifier.weight(1f),
                ) {
                    // A small filled dot in this player's marker colour, the same colour used for
                    // the player's pin and distance label on the board.
                    Box(
                        modifier = Modifier
                            .size(if (isTablet) 12.dp else 9.dp)
                            .background(markerColor, CircleShape),
                    )
                    Text(
                        text = playerName,
                        color = DartsColors.textPrimary,
                        style = MaterialTheme.typography.titleMedium,
                        fontSize = if (isTablet) 18.sp else if (isCompactLandscape) 13.sp else 15.sp,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                Text(
                    text = statusBadgeText,
                    color = statusBadgeColor,
                    style = MaterialTheme.typography.labelSmall,
                    fontSize = if (isTablet) 11.sp else 9.sp,
                    fontWeight = FontWeight.ExtraBold,
                    maxLines = 1,
                )
            }

            // Center: the recorded outcome for this player (Bull50 / Single / Outside).
            Column(
                modifier = Modifier,
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The when has no else branch, so null and each BullOutHit value each need their
                // own branch.
                when (hit) {
                    // Before the throw, both the prompt text and its colour depend only on
                    // isActiveThrower.
                    null -> Text(
                        text = if (isActiveThrower) "Throw 1 dart at Bull…" else "Waiting for throw…",
                        color = if (isActiveThrower) {
                            DartsColors.clubYellow
                        } else {
                            DartsColors.textMuted
                        },
                        style = MaterialTheme.typography.titleMedium,
                        fontSize = if (isTablet) 17.sp else 13.sp,
                        fontWeight = FontWeight.Medium,
                        textAlign = TextAlign.Center,
                    )
                    BullOutHit.Bull50 -> {
                        Text(
                            text = "DOUBLE BULL (50)",
                            color = DartsColors.clubYellow,
                            style = MaterialTheme.typography.headlineMedium,
                            fontSize = if (isTablet) 24.sp else if (isCompactLandscape) 15.sp else 17.sp,
                            fontWeight = FontWeight.Black,
                            textAlign = TextAlign.Center,
                        )
                        // The distance line appears only when a measured distance exists.
                        // Locale.US keeps a decimal point on any device, so 12.34 becomes "12.3 mm
                        // from center".
                        distanceMm?.let {
                            Text(
                                text = String.format(Locale.US, "%.1f mm from center", it),
                                color = DartsColors.textSecondary,
                                style = MaterialTheme.typography.bodyMedium,
                                fontSize = if (isTablet) 14.sp else 11.sp,
                                fontWeight = FontWeight.SemiBold,
                            )
                        }
                    }
                    // Same layout as the 50 branch, in green, with the same optional distance
                    // line.
                    BullOutHit.SingleBull25 -> {
                        Text(
                            text = "SINGLE BULL (25)",
                            color = DartsColors.checkoutGreenBright,
                            style = MaterialTheme.typography.headlineMedium,
                            fontSize = if (isTablet) 24.sp else if (isCompactLandscape) 15.sp else 17.sp,
                            fontWeight = FontWeight.Black,
                            textAlign = TextAlign.Center,
                        )
                        distanceMm?.let {
                            Text(
                                text = String.format(Locale.US, "%.1f mm from center", it),
                                color = DartsColors.textSecondary,
                                style = MaterialTheme.typography.bodyMedium,
                                fontSize = if (isTablet) 14.sp else 11.sp,
                                fontWeight = FontWeight.SemiBold,
                            )
                        }
                    }
                    // A miss shows a headline and a detail line built from the optional distance
                    // and the optional board segment label.
                    BullOutHit.Outside -> {
                        // dist is read only in branches where distanceMm is non-null; for example,
                        // 12.34 gives "12.3 mm".
                        val dist = distanceMm?.let {
                            String.format(Locale.US, "%.1f mm", it)
                        } ?: "OUTSIDE"
                        // A segment label counts only when it is non-blank and not the literal
                        // "Outside"; otherwise it is treated as absent.
                        val board = segmentLabel
                            ?.takeIf { it.isNotBlank() && it != "Outside" }
                        val mainLine = if (distanceMm != null) {
                            "OUTSIDE — $dist"
                        } else {
                            "OUTSIDE BULL"
                        }
                        // Four cases. Label and distance give "<label> (<dist> from bull)". A
                        // label alone gives "Hit <label>". A distance alone gives "<dist> from
                        // bull center". With neither, a fixed text is shown.
                        val subLine = when {
                            board != null && distanceMm != null ->
                                "$board ($dist from bull)"
                            board != null -> "Hit $board"
                            distanceMm != null -> "$dist from bull center"
                            else -> "Outside bull ring"
                        }
                        // maxLines 1 clips rather than wraps, so a long distance text does not
                        // change the card's height.
                        Text(
                            text = mainLine,
                            color = DartsColors.bogeyOrange,
                            style = MaterialTheme.typography.headlineMedium,
                            fontSize = if (isTablet) 22.sp else if (isCompactLandscape) 14.sp else 16.sp,
                            fontWeight = FontWeight.Black,
                            textAlign = TextAlign.Center,
                            maxLines = 1,
                        )
                        Text(
                            text = subLine,
                            color = DartsColors.textSecondary,
                            style = MaterialTheme.typography.bodyMedium,
                            fontSize = if (isTablet) 13.sp else 10.sp,
                            fontWeight = FontWeight.SemiBold,
                            maxLines = 1,
                        )
                    }
                }
            }

            // Override buttons: single tap, no long press.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Fixed pill order is 50, 25, Miss. A pill is selected when its option equals the
                // recorded hit, so at most one pill is highlighted, and none before the throw.
                val hitOptions = listOf(
                    BullOutHit.Bull50 to "50",
                    BullOutHit.SingleBull25 to "25",
                    BullOutHit.Outside to "Miss",
                )
                hitOptions.forEach { (optionHit, pillLabel) ->
                    val isSelected = hit == optionHit
                    // Each option's selected accent matches the result colours above: yellow for
                    // 50, green for 25, orange for a miss.
                    val selectedColor = when (optionHit) {
                        BullOutHit.Bull50 -> DartsColors.clubYellow
                        BullOutHit.SingleBull25 -> DartsColors.checkoutGreenBright
                        BullOutHit.Outside -> DartsColors.bogeyOrange
                    }
                    val selectedContainer = when (optionHit) {
                        BullOutHit.Bull50 -> DartsColors.primaryContainer
                        BullOutHit.SingleBull25 -> DartsColors.checkoutContainer
                        BullOutHit.Outside -> DartsColors.surfaceElevated
                    }
                    // A tap calls onOverrideHit with this option even if it is already selected,
                    // so tapping the selected pill again sends the same hit again.
                    Surface(
                        modifier = Modifier
                            .weight(1f)
                            .height(
                                if (isTablet) {
                                    28.dp
                                } else if (isCompactLandscape) {
                                    22.dp
                                } else {
                                    24.dp
                                },
                            ),
                        shape = RoundedCornerShape(6.dp),
                        color = if (isSelected) selectedContainer else DartsColors.background,
                        border = androidx.compose.foundation.BorderStroke(
                            1.dp,
                            if (isSelected) selectedColor else DartsColors.borderSubtle,
                        ),
                        onClick = { onOverrideHit(optionHit) },
                    ) {
                        Box(contentAlignment = Alignment.Center) {
                            Text(
                                text = pillLabel,
                                color = if (isSelected) {
                                    selectedColor
                                } else {
                                    DartsColors.textPrimary
                                },
                                style = MaterialTheme.typography.labelSmall,
                                fontSize = if (isTablet) 11.sp else 9.sp,
                                fontWeight = if (isSelected) {
                                    FontWeight.Bold
                                } else {
                                    FontWeight.SemiBold
                                },
                                textAlign = TextAlign.Center,
                            )
                        }
                    }
                }
            }

        }
    }
}

// Click handler of a hit option pill in the player result card: replaces the recorded hit.
private fun onHitOptionClick(onOverrideHit: (BullOutHit) -> Unit, optionHit: BullOutHit) {
    // Passes optionHit straight through; this function holds no state of its own.
    onOverrideHit(optionHit)
}

// Content of a hit option pill in the player result card.
@Composable
private fun BullOutHitPillContent(isTablet: Boolean, isSelected: Boolean, pillLabel: String) {
    // Unlike the inline pills in the result card, selection here changes only the text colour,
    // primary versus secondary, with no border or container.
    Box(contentAlignment = Alignment.Center) {
        Text(
            text = pillLabel,
            color = if (isSelected) DartsColors.textPrimary else DartsColors.textSecondary,
            fontSize = if (isTablet) 12.sp else 10.sp,
            fontWeight = FontWeight.Bold
        )
    }
}

/**
 * Public entry point for the bull-out drawing. It fills whatever size the modifier allows and
 * draws from bullOut and the two names on each draw pass. A non-square size still draws round,
 * because every radius is based on the shorter side.
 */
@Composable
fun BullOutTargetCanvas(
    bullOut: BullOutState,
    p1Name: String,
    p2Name: String,
    modifier: Modifier = Modifier
) {
    Canvas(modifier = modifier.fillMaxSize()) {
        drawBullOutTarget(bullOut, p1Name, p2Name)
    }
}

/** Draws the zoomed bull-out target with both players' markers into this draw scope. */
private fun DrawScope.drawBullOutTarget(
    bullOut: BullOutState,
    p1Name: String,
    p2Name: String
) {
    // run is inline, so the return below leaves drawBullOutTarget itself and skips all drawing
    // when the canvas has no area.
    run {
        val w = size.width
        val h = size.height
        val center = Offset(w / 2f, h / 2f)
        // 0.45 of the shorter side; for example, a 400 × 300 px canvas gives 135 px. Every radius
        // below scales from this value.
        val maxCanvasRadius = min(w, h) * 0.45f
        if (maxCanvasRadius <= 0f) return

        // Each pair is a normalized position, first as x and second as y (the marker code reads it
        // that way), or null when no position is known.
        val p1Coords = bullOut.coordsForPlayer(0)
        val p2Coords = bullOut.coordsForPlayer(1)
        val p1Hit = bullOut.hitForPlayer(0)
        val p2Hit = bullOut.hitForPlayer(1)

        // Normierter Abstand zur Mitte; ohne Koordinaten ein Naeherungswert je Treffer
        val p1NormR = if (p1Coords != null) {
            hypot(p1Coords.first, p1Coords.second)
        } else {
            when (p1Hit) {
                null -> 0f
                BullOutHit.Bull50 -> 0f
                BullOutHit.SingleBull25 -> 0.065f
                BullOutHit.Outside -> 0.45f
            }
        }
        val p2NormR = if (p2Coords != null) {
            hypot(p2Coords.first, p2Coords.second)
        } else {
            when (p2Hit) {
                null -> 0f
                BullOutHit.Bull50 -> 0f
                BullOutHit.SingleBull25 -> 0.065f
                BullOutHit.Outside -> 0.45f
            }
        }

        // Zoom: sichtbarer Bereich richtet sich nach dem weitesten Wurf
        val furthestThrowR = max(p1NormR, p2NormR)
        // The visible radius is 1.25 times the furthest throw, capped at 1.12 and never below
        // 0.32. Examples: a 25 fallback at 0.065 gives 0.081, raised to 0.32; a miss fallback at
        // 0.45 gives 0.5625; a throw at 1.0 gives 1.25, capped to 1.12.
        val visibleMaxNorm = max(0.32f, (1.25f * furthestThrowR).coerceAtMost(1.12f))

        // Maps a normalized radius to pixels so that visibleMaxNorm lands exactly on
        // maxCanvasRadius. With visibleMaxNorm 0.32 and maxCanvasRadius 135 px, the outer bull at
        // 0.0935 maps to about 39.5 px.
        fun normToPx(normRadius: Float): Float = normRadius / visibleMaxNorm * maxCanvasRadius

        // A backdrop disc slightly larger than the zoomed area. At 1.05 × 0.45, about 0.47 of the
        // shorter side, it still fits inside the canvas.
        drawCircle(color = Color(0xFF041428), radius = 1.05f * maxCanvasRadius, center = center)

        val wireColor = Color(0x44FFFFFF)
        // A reference ring is drawn only if it lies at most 2% beyond the visible radius. At
        // visibleMaxNorm 0.32 the cutoff is 0.3264, so only the 0.25 ring appears.
        for (ringNorm in listOf(0.25f, 0.5f, 0.63f, 1.0f)) {
            if (ringNorm <= 1.02f * visibleMaxNorm) {
                drawCircle(
                    color = wireColor,
                    radius = normToPx(ringNorm),
                    center = center,
                    style = Stroke(width = 1.dp.toPx())
                )
            }
        }

        // Segmentgrenzen der 20 Felder, um ein halbes Feld gegen 12 Uhr versetzt
        for (i in 0 until 20) {
            // 18° per step covers 360° in 20 steps. In screen coordinates, where y grows downward,
            // −90° points straight up, so i = 0 sits at −99°.
            val angleRad = Math.toRadians(i * 18.0 - 99.0)
            // Lines start at normalized 0.094, just past the outer bull radius drawn below, and
            // always run to the full maxCanvasRadius whatever the zoom.
            val innerR = normToPx(0.094f)
            val outerR = maxCanvasRadius
            drawLine(
                color = Color(0x22FFFFFF),
                start = Offset(
                    center.x + (innerR * cos(angleRad)).toFloat(),
                    center.y + (innerR * sin(angleRad)).toFloat()
                ),
                end = Offset(
                    center.x + (outerR * cos(angleRad)).toFloat(),
                    center.y + (outerR * sin(angleRad)).toFloat()
                ),
                strokeWidth = 1.dp.toPx()
            )
        }

        // Bull-Radien (15,9 mm / 6,35 mm) relativ zum Doppelring (170 mm)
        val rOuterBullPx = normToPx(0.09352941f).coerceAtLeast(10.dp.toPx())
        // 15.9 / 170 ≈ 0.0935 and 6.35 / 170 ≈ 0.0374 are the normalized radii. The 10dp and 4.5dp
        // floors keep both bull discs visible when the zoom is wide and the canvas small.
        val rInnerBullPx = normToPx(0.037352942f).coerceAtLeast(4.5.dp.toPx())
        // The outer bull is painted first and the inner bull on top of it, so the inner disc
        // covers the outer one's center. Each disc gets a light outline stroke.
        drawCircle(color = Color(0xFF16A34A), radius = rOuterBullPx, center = center)
        drawCircle(
            color = Color(0xBBFFFFFF),
            radius = rOuterBullPx,
            center = center,
            style = Stroke(width = 1.5.dp.toPx())
        )
        drawCircle(color = Color(0xFFDC2626), radius = rInnerBullPx, center = center)
        drawCircle(
            color = Color(0xDDFFFFFF),
            radius = rInnerBullPx,
            center = center,
            style = Stroke(width = 1.5.dp.toPx())
        )

        // Shared by every marker's guide circle and guide line: 8 px dashes with 6 px gaps.
        val dashEffect = PathEffect.dashPathEffect(floatArrayOf(8f, 6f), 0f)
        // Android Paint for native text drawing. The text size is 13% of maxCanvasRadius, clamped
        // to 18–26 px; for example, 135 px gives 17.55, raised to 18.
        val labelPaint = Paint().apply {
            textSize = (maxCanvasRadius * 0.13f).coerceIn(18f, 26f)
            typeface = Typeface.DEFAULT_BOLD
            isAntiAlias = true
        }

        // One marker per player with a recorded hit. A player without a hit gets no pin, guide or
        // label, even if coordinates exist.
        val markers = buildList {
            if (p1Hit != null) {
                add(MarkerSpec(0, p1Name, p1Hit, p1Coords, bullOut.distanceMmForPlayer(0), P1_MARKER_COLOR))
            }
            if (p2Hit != null) {
                add(MarkerSpec(1, p2Name, p2Hit, p2Coords, bullOut.distanceMmForPlayer(1), P2_MARKER_COLOR))
            }
        }

        for (spec in markers) {
            // Ohne Koordinaten: feste Ersatzposition je Treffer, Spieler seitlich versetzt
            val coords = spec.coords ?: when (spec.hit) {
                // Without coordinates, a 50 sits at the center, a 25 sits 0.06 to the side, and a
                // miss sits 0.28 to the side and 0.18 up. Player 1 always goes left and player 2
                // right, so two fallback markers of the same kind do not overlap, except two 50s,
                // which both sit at the center.
                BullOutHit.Bull50 -> 0f to 0f
                BullOutHit.SingleBull25 -> (if (spec.playerIdx == 0) -0.06f else 0.06f) to 0f
                BullOutHit.Outside -> (if (spec.playerIdx == 0) -0.28f else 0.28f) to 0.18f
            }
            val (nx, ny) = coords
            // x grows to the right, but y is subtracted because normalized y points up while
            // screen y points down. For example, ny 0.18 places the marker above the center.
            val hitOffset = Offset(center.x + normToPx(nx), center.y - normToPx(ny))

            val normDist = hypot(nx, ny)
            // The guide circle and the dashed line from the center are skipped within 0.01 of the
            // center, so a 50 at the origin gets only its pin.
            if (normDist > 0.01f) {
                drawCircle(
                    color = spec.color.copy(alpha = 0.28f),
                    radius = normToPx(normDist),
                    center = center,
                    style = Stroke(width = 1.dp.toPx(), pathEffect = dashEffect)
                )
                drawLine(
                    color = spec.color.copy(alpha = 0.85f),
                    start = center,
                    end = hitOffset,
                    strokeWidth = 2.dp.toPx(),
                    pathEffect = dashEffect
                )
            }

            // The pin is drawn in layers: a translucent dark halo at 1.45 × the pin radius, the
            // player-coloured disc, a dark outline, then a dark center dot.
            val pinRadius = 6.dp.toPx()
            drawCircle(color = Color(0x99000000), radius = 1.45f * pinRadius, center = hitOffset)
            drawCircle(color = spec.color, radius = pinRadius, center = hitOffset)
            drawCircle(
                color = Color(0xFF041428),
                radius = pinRadius,
                center = hitOffset,
                style = Stroke(width = 1.5.dp.toPx())
            )
            drawCircle(color = Color(0xFF041428), radius = 2.dp.toPx(), center = hitOffset)

            // The distance label is drawn only when a measured distance exists, and in that
            // player's marker colour.
            if (spec.distMm != null) {
                labelPaint.color = if (spec.playerIdx == 0) {
                    P1_MARKER_COLOR.toArgb()
                } else {
                    P2_MARKER_COLOR.toArgb()
                }
                // For example, distMm 12.34 draws "12.3mm", without the space used on the cards.
                val text = String.format(Locale.US, "%.1fmm", spec.distMm)
                // The baseline sits above the pin and is clamped between the text size and 6 px
                // above the bottom edge, so the label stays inside the canvas vertically. A pin
                // near the top edge pushes the baseline down to textSize.
                val labelY = (hitOffset.y - pinRadius - 6.dp.toPx()).coerceIn(labelPaint.textSize, h - 6f)
                // x is kept 28 px in from each side, and Paint draws text left-aligned starting at
                // this x by default.
                val labelX = hitOffset.x.coerceIn(28f, w - 28f)
                // The label text is drawn through the native Android canvas using labelPaint.
                drawContext.canvas.nativeCanvas.drawText(text, labelX, labelY, labelPaint)
            }
        }
    }
}
