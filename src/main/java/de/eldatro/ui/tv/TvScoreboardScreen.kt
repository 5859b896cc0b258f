/*
 * Renders the TV-facing darts scoreboard from a TvDisplayState. When no match is active it shows a
 * static standby screen. Otherwise it shows a three-column layout with two player cards around a
 * center column. The center column holds the sets/legs banner and either a chalkboard table with
 * an optional dartboard of the current visit, or, while a bull-out runs, a large target canvas
 * above a two-player result footer. A match winner overlay and an animated callout banner are
 * stacked over whichever layout is showing. All data flows one way from tvState down the
 * composables, and the per-dart flag is computed once at the top and passed to both player cards
 * and the center column.
 */
package de.eldatro.ui.tv

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.EmojiEvents
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.eldatro.R
import de.eldatro.domain.x01.TvDisplayState
import de.eldatro.ui.components.SharedCalloutBanner
import de.eldatro.ui.components.SharedChalkboardTable
import de.eldatro.ui.components.SharedMatchTopBar
import de.eldatro.ui.components.SharedSetsLegsBanner
import de.eldatro.ui.theme.DartsColors
import de.eldatro.ui.x01.BullOutTargetCanvas
import de.eldatro.vision.VisionSession
import java.util.Locale

// Bull-out marker colours for player 1 and player 2.
private val TV_P1_MARKER_COLOR = Color(0xFFFFD300)
private val TV_P2_MARKER_COLOR = Color(0xFF00E5FF)

/**
 * Entry composable for the TV screen. visionSession is only read for isEnabled, so passing null
 * counts the same as a disabled session. Children of the outer Box are drawn in declaration order,
 * so the winner overlay and the callout banner declared after the main content render on top of
 * it.
 */
@Composable
fun TvScoreboardScreen(
    tvState: TvDisplayState,
    visionSession: VisionSession? = null,
    modifier: Modifier = Modifier,
) {
    // Per-dart UI is shown if any one of three conditions holds, so a dart already in the visit
    // keeps the strip and dartboard visible even with auto-scoring and vision off. Example:
    // isAutoScoring false, visionSession null, one dart in the active visit gives true. The `==
    // true` comparison makes a null session count as false rather than failing.
    val showPerDartUi = tvState.isAutoScoring ||
        (visionSession?.isEnabled == true) ||
        tvState.activeVisit.darts.isNotEmpty()

    Box(
        modifier = modifier
            .fillMaxSize()
            .background(DartsColors.background),
    ) {
        // Only this branch depends on hasActiveMatch. The two overlays below are evaluated either
        // way, so a non-null matchWinnerName shows the winner card even over the standby screen.
        if (!tvState.hasActiveMatch) {
            TvStandbyScreen()
        } else {
            TvActiveBroadcastLayout(
                tvState = tvState,
                showPerDartUi = showPerDartUi,
            )
        }

        // ── Match winner overlay ──────────────────────────────────────────────
        AnimatedVisibility(
            visible = tvState.matchWinnerName != null,
            modifier = Modifier.align(Alignment.Center),
            enter = fadeIn(),
            exit = fadeOut(),
        ) {
            // The card takes 75% of the screen width, and the 24dp padding is applied after that
            // fraction is measured. It is centered by the align modifier on the surrounding
            // AnimatedVisibility.
            Surface(
                modifier = Modifier
                    .fillMaxWidth(0.75f)
                    .padding(24.dp),
                shape = RoundedCornerShape(20.dp),
                color = DartsColors.clubBlue,
                shadowElevation = 24.dp,
                border = BorderStroke(4.dp, DartsColors.clubYellow),
            ) {
                Column(
                    modifier = Modifier.padding(horizontal = 32.dp, vertical = 28.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    Icon(
                        imageVector = Icons.Default.EmojiEvents,
                        contentDescription = null,
                        modifier = Modifier.size(64.dp),
                        tint = DartsColors.clubYellow,
                    )
                    Text(
                        text = "GAME SHOT & THE MATCH!",
                        color = DartsColors.clubYellow,
                        fontSize = 36.sp,
                        fontWeight = FontWeight.Black,
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.headlineLarge,
                    )
                    // AnimatedVisibility keeps this content composed while it fades out. By then
                    // matchWinnerName is already null, so the empty-string fallback keeps the text
                    // valid during the exit animation.
                    Text(
                        text = (tvState.matchWinnerName ?: "").uppercase(),
                        color = DartsColors.textPrimary,
                        fontSize = 52.sp,
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.displayLarge,
                    )
                }
            }
        }

        // ── Callout overlay — animated banner bottom-center ──────────────────
        // Hidden while a match winner is shown or a bull-out is running.
        val activeCallout = tvState.activeCallout
        // The banner is visible only with a callout present, no winner set and no bull-out
        // running. If any of these changes, the banner starts to leave. On enter it fades in over
        // 220ms while scaling up from 88% over 260ms. On exit it fades and shrinks to 94% over
        // 260ms.
        AnimatedVisibility(
            visible = activeCallout != null &&
                tvState.matchWinnerName == null &&
                !tvState.isBullOut,
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(bottom = 18.dp),
            enter = fadeIn(animationSpec = tween(220)) +
                scaleIn(
                    animationSpec = tween(260),
                    initialScale = 0.88f,
                ),
            exit = fadeOut(animationSpec = tween(260)) +
                scaleOut(
                    animationSpec = tween(260),
                    targetScale = 0.94f,
                ),
        ) {
            // This reads the callout captured before the AnimatedVisibility. If the banner is
            // leaving because the callout became null, nothing is drawn during the fade. If it is
            // leaving because a winner or a bull-out appeared, the old banner keeps rendering
            // until the fade ends.
            val callout = activeCallout
            if (callout != null) {
                SharedCalloutBanner(
                    callout = callout,
                    modifier = Modifier.fillMaxWidth(0.56f),
                )
            }
        }
    }
}

/**
 * Static standby layout with no state inputs. SpaceBetween pushes the small header row to the top,
 * the large logo and title block to the middle, and the footer label to the bottom of the padded
 * screen.
 */
@Composable
private fun TvStandbyScreen() {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.SpaceBetween,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Image(
                painter = painterResource(R.drawable.svs_logo),
                contentDescription = "Northside Club",
                modifier = Modifier
                    .size(34.dp)
                    .clip(RoundedCornerShape(8.dp)),
            )
            Text(
                text = "NORTHSIDE CLUB",
                color = DartsColors.textSecondary,
                letterSpacing = 2.sp,
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.SemiBold,
            )
        }
        Column(
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The same drawable as the header logo, drawn at 136dp with a proportionally larger
            // corner radius for the central block.
            Image(
                painter = painterResource(R.drawable.svs_logo),
                contentDescription = "Northside Club",
                modifier = Modifier
                    .size(136.dp)
                    .clip(RoundedCornerShape(24.dp)),
            )
            Text(
                text = "NORTHSIDE CLUB SCOREBOARD",
                color = DartsColors.textPrimary,
                fontSize = 48.sp,
                fontWeight = FontWeight.Black,
                letterSpacing = 2.sp,
                style = MaterialTheme.typography.displayLarge,
            )
            Text(
                text = "READY FOR NEXT MATCH",
                color = DartsColors.clubYellow,
                fontSize = 24.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 3.sp,
                style = MaterialTheme.typography.headlineLarge,
            )
        }
        Text(
            text = "NORTHSIDE CLUB",
            color = DartsColors.textMuted,
            letterSpacing = 2.sp,
            style = MaterialTheme.typography.labelLarge,
        )
    }
}

/**
 * Active-match layout: the top bar takes its natural height, and the player row below it takes all
 * remaining height through weight(1f).
 */
@Composable
private fun TvActiveBroadcastLayout(
    tvState: TvDisplayState,
    showPerDartUi: Boolean,
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(DartsColors.background),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        SharedMatchTopBar(
            config = tvState.config,
            roundText = tvState.roundText,
            showRoundWarningOverride = tvState.showRoundWarning,
            isTvBroadcast = true,
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 6.dp),
        )

        // Width is split by weights 1.15 : 0.82 : 1.15 after the two 12dp gaps. The weights sum to
        // 3.12, so each player card gets about 37% of the remaining width and the center column
        // about 26%.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .padding(horizontal = 12.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Only the card whose player has isActive set receives the active visit; the other
            // card gets null. showVisitStrip passes the shared per-dart flag to both cards
            // unchanged.
            TvPlayerCard(
                player = tvState.player1,
                activeVisit = if (tvState.player1.isActive) tvState.activeVisit else null,
                showVisitStrip = showPerDartUi,
                modifier = Modifier
                    .weight(1.15f)
                    .fillMaxHeight(),
            )
            TvCenterColumn(
                tvState = tvState,
                showDartboard = showPerDartUi,
                modifier = Modifier
                    .weight(0.82f)
                    .fillMaxHeight(),
            )
            TvPlayerCard(
                player = tvState.player2,
                activeVisit = if (tvState.player2.isActive) tvState.activeVisit else null,
                showVisitStrip = showPerDartUi,
                modifier = Modifier
                    .weight(1.15f)
                    .fillMaxHeight(),
            )
        }
    }
}

/**
 * Center column: the sets/legs banner sits on top, and below it a bordered surface fills the rest
 * of the height with either the bull-out arena or the chalkboard view.
 */
@Composable
private fun TvCenterColumn(
    tvState: TvDisplayState,
    showDartboard: Boolean,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier.fillMaxSize(),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Sets and legs are read from both player states, and isSetsMode comes from the match
        // config, so the banner always reflects the current score.
        SharedSetsLegsBanner(
            isSetsMode = tvState.config.isSetsMode,
            p1Sets = tvState.player1.setsWon,
            p2Sets = tvState.player2.setsWon,
            p1Legs = tvState.player1.legsWon,
            p2Legs = tvState.player2.legsWon,
            isTvBroadcast = true,
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 2.dp),
        )

        // weight(1f) gives this surface all height left after the banner and the 6dp spacing.
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f),
            shape = RoundedCornerShape(10.dp),
            color = DartsColors.surfaceDim,
            border = BorderStroke(1.dp, DartsColors.borderSubtle),
        ) {
            // Bull-Out hat Vorrang vor Chalkboard + Dartboard — der TV
            // wechselt komplett in den Arena-Modus, das periphere
            // Spielfeld wird ausgeblendet.
            val bullOut = tvState.activeBullOut
            // Both conditions are required. If isBullOut is true but activeBullOut is null, the
            // chalkboard view is shown instead of the arena.
            if (tvState.isBullOut && bullOut != null) {
                TvBullOutArenaCenter(
                    tvState = tvState,
                    bullOut = bullOut,
                    modifier = Modifier.fillMaxSize(),
                )
            } else {
                Column(
                    modifier = Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    // With the dartboard shown, the chalkboard and the dartboard box split the
                    // height 1.35 : 0.85, so the chalkboard gets about 61% and the board about
                    // 39%, minus the divider. Without the dartboard, the chalkboard is the only
                    // weighted child and fills the whole surface.
                    SharedChalkboardTable(
                        rows = tvState.chalkboardRows,
                        maxDartsLimit = tvState.config.maxDartsPerLeg,
                        isTvCompactCenter = true,
                        modifier = Modifier
                            .fillMaxWidth()
                            .weight(if (showDartboard) 1.35f else 1f),
                    )
                    if (showDartboard) {
                        HorizontalDivider(color = DartsColors.borderSubtle)
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .weight(0.85f)
                                .padding(6.dp),
                            contentAlignment = Alignment.Center,
                        ) {
                            // fillMaxHeight plus aspectRatio(1f) makes the board a square whose
                            // side equals the box height. The box then centers that square
                            // horizontally within the column width.
                            TvDartboardView(
                                darts = tvState.activeVisit.darts,
                                modifier = Modifier
                                    .fillMaxHeight()
                                    .aspectRatio(1f),
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * TV-Arena-Center — große Scheibe + Zwei-Spieler-Footer, auf TV-Maßstab
 * skaliert (kein Eingabepad).
 */
@Composable
private fun TvBullOutArenaCenter(
    tvState: TvDisplayState,
    bullOut: de.eldatro.domain.x01.BullOutState,
    modifier: Modifier = Modifier,
) {
    // Player names are taken from the display state, not the bull-out state. Index 0 pairs with
    // player1 and index 1 with player2 throughout this function.
    val p1Name = tvState.player1.name
    val p2Name = tvState.player2.name
    val activeThrower = bullOut.activeThrower
    val pendingWinner = bullOut.pendingWinner
    // Header priority: a pending tie-break wins over the reason, so a tied re-throw always shows
    // its round number, for example tieBreakRound 2 gives "BULL-OUT TIED • RE-THROW ROUND #2".
    // Otherwise RoundLimitReached embeds the configured limit, so maxDartsPerLeg 60 gives "60
    // DARTS LIMIT • BULL-OUT". Every other reason falls back to the match-start header.
    val headerText = when {
        bullOut.isTieBreakPending -> "BULL-OUT TIED • RE-THROW ROUND #${bullOut.tieBreakRound}"
        bullOut.reason ==
            de.eldatro.domain.x01.BullOutReason.RoundLimitReached ->
            "${tvState.config.maxDartsPerLeg} DARTS LIMIT • BULL-OUT"
        else -> "MATCH START • BULL-OUT"
    }

    Column(
        modifier = modifier.fillMaxSize().padding(10.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The header is held to one line and ellipsized, so long tie-break texts cannot push the
        // canvas down.
        Text(
            text = headerText,
            color = DartsColors.clubYellow,
            fontSize = 15.sp,
            fontWeight = FontWeight.ExtraBold,
            letterSpacing = 1.sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            style = MaterialTheme.typography.titleMedium,
        )

        Box(
            modifier = Modifier.fillMaxWidth().weight(1f),
            contentAlignment = Alignment.Center,
        ) {
            // The target is squared from the available height, in the same way as the dartboard in
            // the chalkboard view. It receives both names, so the canvas can label players with
            // the same index mapping used by the footer.
            BullOutTargetCanvas(
                bullOut = bullOut,
                p1Name = p1Name,
                p2Name = p2Name,
                modifier = Modifier.fillMaxHeight().aspectRatio(1f),
            )
        }

        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(8.dp),
            color = DartsColors.surface,
            border = BorderStroke(1.dp, DartsColors.borderSubtle),
        ) {
            // IntrinsicSize.Min makes the row exactly as tall as its taller summary. Without it,
            // the VerticalDivider could not size itself to the row's height.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(IntrinsicSize.Min)
                    .padding(vertical = 8.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The same index is used for the hit, segment and distance lookups and for the
                // comparisons with activeThrower and pendingWinner. If activeThrower matches
                // neither 0 nor 1, neither summary is marked as up now.
                TvBullPlayerResultSummary(
                    playerName = p1Name,
                    hit = bullOut.hitForPlayer(0),
                    segmentLabel = bullOut.segmentLabelForPlayer(0),
                    distanceMm = bullOut.distanceMmForPlayer(0),
                    markerColor = TV_P1_MARKER_COLOR,
                    isUpNow = activeThrower == 0,
                    isWinner = pendingWinner == 0,
                    modifier = Modifier.weight(1f),
                )
                VerticalDivider(
                    thickness = 1.dp,
                    color = DartsColors.borderSubtle,
                )
                TvBullPlayerResultSummary(
                    playerName = p2Name,
                    hit = bullOut.hitForPlayer(1),
                    segmentLabel = bullOut.segmentLabelForPlayer(1),
                    distanceMm = bullOut.distanceMmForPlayer(1),
                    markerColor = TV_P2_MARKER_COLOR,
                    isUpNow = activeThrower == 1,
                    isWinner = pendingWinner == 1,
                    modifier = Modifier.weight(1f),
                )
            }
        }
    }
}

/**
 * Builds one player's bull-out result line. The text is chosen from the hit kind, and the colour
 * is chosen with winner status taking precedence over the hit kind.
 */
@Composable
private fun TvBullPlayerResultSummary(
    playerName: String,
    hit: de.eldatro.domain.x01.BullOutHit?,
    segmentLabel: String?,
    distanceMm: Double?,
    markerColor: Color,
    isUpNow: Boolean,
    isWinner: Boolean,
    modifier: Modifier = Modifier,
) {
    // Before a throw (null hit), the text depends only on whose turn it is. Both bull hits append
    // the distance with one decimal in Locale.US, so the separator is always a point whatever the
    // device locale. For example, Bull50 at 3.26 mm gives "BULL 50 (3.3 mm)" and SingleBull25
    // without a distance gives "25".
    val resultText = when (hit) {
        null -> if (isUpNow) "THROWING…" else "WAITING"
        de.eldatro.domain.x01.BullOutHit.Bull50 ->
            "BULL 50" + (distanceMm?.let { " (%.1f mm)".format(Locale.US, it) } ?: "")
        de.eldatro.domain.x01.BullOutHit.SingleBull25 ->
            "25" + (distanceMm?.let { " (%.1f mm)".format(Locale.US, it) } ?: "")
        // For a miss, the segment label is used only if it is non-blank and not the literal
        // "Outside". A label "20" at 41.04 mm gives "20 (41.0 mm)". A blank label at 41.04 mm
        // gives "OUT (41.0 mm)". With no distance the result is "OUTSIDE", even when a segment
        // label exists.
        de.eldatro.domain.x01.BullOutHit.Outside -> {
            val dist = distanceMm?.let { "%.1f mm".format(Locale.US, it) }
            val seg = segmentLabel?.takeIf { it.isNotBlank() && it != "Outside" }
            when {
                seg != null && dist != null -> "$seg ($dist)"
                dist != null -> "OUT ($dist)"
                else -> "OUTSIDE"
            }
        }
    }
    // Checks run top to bottom, so a winning Bull50 turns green instead of yellow. A player who
    // has not thrown yet is yellow while up now and secondary grey while waiting.
    val resultColor = when {
        isWinner -> DartsColors.checkoutGreenBright
        hit == de.eldatro.domain.x01.BullOutHit.Bull50 -> DartsColors.clubYellow
        hit == de.eldatro.domain.x01.BullOutHit.SingleBull25 -> DartsColors.checkoutGreenBright
        hit == de.eldatro.domain.x01.BullOutHit.Outside -> DartsColors.bogeyOrange
        isUpNow -> DartsColors.clubYellow
        else -> DartsColors.textSecondary
    }

    Column(
        modifier = modifier.padding(horizontal = 8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // A 10dp filled dot in the colour passed by the caller, which is TV_P1_MARKER_COLOR or
            // TV_P2_MARKER_COLOR for the two footers.
            Box(
                modifier = Modifier
                    .size(10.dp)
                    .background(markerColor, CircleShape),
            )
            Text(
                text = playerName,
                color = DartsColors.textPrimary,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = MaterialTheme.typography.labelLarge,
            )
        }
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(5.dp),
        ) {
            // The trophy appears only for the pending winner. It is tinted with resultColor, which
            // is always checkoutGreenBright when isWinner is true.
            if (isWinner) {
                Icon(
                    imageVector = Icons.Default.EmojiEvents,
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                    tint = resultColor,
                )
            }
            // The result line is also held to one line with an ellipsis, which keeps both footer
            // halves the same height for the intrinsic-height row.
            Text(
                text = resultText,
                color = resultColor,
                fontSize = 16.sp,
                fontWeight = FontWeight.ExtraBold,
                textAlign = TextAlign.Center,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = MaterialTheme.typography.titleMedium,
            )
        }
    }
}
