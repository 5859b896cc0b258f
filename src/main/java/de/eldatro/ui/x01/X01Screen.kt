/*
 * Renders the X01 darts match screen from an X01ViewModel. It draws a top bar, then a player
 * header, a two-player scoreboard, a statistics grid, the chalkboard or bull-out arena and an
 * input section, arranged for portrait or landscape and for phone or tablet sizes. Every value
 * comes from the view model's matchState and its other properties, and every user action goes back
 * as a view model call, so the screen keeps no remembered state of its own beyond layout
 * decisions. Two LaunchedEffects run side effects: switching to auto-scoring when vision is
 * active, and hiding a committed callout after a delay. Dialogs and bottom sheets are drawn after
 * the Scaffold, each shown while its view model flag or pending value is set.
 */
package de.eldatro.ui.x01

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.*
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Scaffold
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.eldatro.domain.x01.KeypadMode
import de.eldatro.domain.x01.LiveScoreDisplay
import de.eldatro.domain.x01.PlayerStats
import de.eldatro.domain.x01.X01Checkouts
import de.eldatro.domain.x01.X01Config
import de.eldatro.domain.x01.X01MatchState
import de.eldatro.ui.components.SharedMatchTopBar
import de.eldatro.ui.components.SharedPlayerHeaderStrip
import de.eldatro.ui.components.SharedScoreBox
import de.eldatro.ui.components.SharedSetsLegsBanner
import de.eldatro.ui.components.SharedPlayerStatsStrip
import de.eldatro.ui.theme.DartsColors
import de.eldatro.ui.tv.TvPresentationManager
import de.eldatro.ui.tv.TvPreviewDialog
import de.eldatro.ui.vision.VisionSetupBottomSheet
import de.eldatro.vision.VisionSession
import kotlinx.coroutines.delay

/**
 * The main match screen. visionSession and tvPresentationManager are optional, and every feature
 * that needs them falls back to a null or false value when they are absent. onNavigateHome is
 * called from the top bar back action and from the two actions that cancel the match.
 */
@Composable
fun X01Screen(
    viewModel: X01ViewModel,
    visionSession: VisionSession? = null,
    tvPresentationManager: TvPresentationManager? = null,
    onNavigateHome: () -> Unit
) {
    // Read once per recomposition, so every child below sees the same snapshot of the match state.
    val state = viewModel.matchState
    val configuration = LocalConfiguration.current
    // Based on the whole screen from the configuration, not on the space left after the Scaffold
    // padding. The body's layout rules further down use BoxWithConstraints instead, so the two can
    // disagree near the thresholds.
    val shortestDp = minOf(configuration.screenWidthDp, configuration.screenHeightDp)
    // The top bar is compact only in landscape with a short side under 600 dp. For example, 800 ×
    // 400 dp gives a compact bar, while 1280 × 800 dp and 400 × 800 dp do not.
    val isTopBarCompact =
        configuration.screenWidthDp > configuration.screenHeightDp && shortestDp < 600

    // Auto-aktiviere Vision-Scoring sobald eine Kamera erkannt wird.
    LaunchedEffect(visionSession?.isEnabled, visionSession?.numCameras) {
        // Vision counts as active if the session is enabled or reports at least one camera. With
        // no session, both checks fall back to false or 0, so nothing happens.
        val visionActive = visionSession?.isEnabled == true ||
                (visionSession?.numCameras ?: 0) > 0
        // The effect only ever switches to AutoScoring and never switches back. Selecting
        // AutoScoring is skipped when it is already active, to avoid a redundant call on every key
        // change.
        if (visionActive &&
            viewModel.keypadMode != KeypadMode.AutoScoring
        ) {
            viewModel.selectKeypadMode(KeypadMode.AutoScoring)
        }
    }

    // Callout nach kurzer Anzeigezeit automatisch ausblenden
    LaunchedEffect(viewModel.lastCommittedCallout) {
        // The effect restarts whenever the callout changes, which cancels a pending delay. So a
        // new callout arriving within the wait gets its own full display time.
        if (viewModel.lastCommittedCallout != null) {
            // Wait 2200 ms before dismissing. Dismissing goes through the same view model call as
            // tapping the strip.
            delay(2200)
            viewModel.dismissCommittedCallout()
        }
    }

    // onCastClick stays null when there is no TV manager, so the top bar gets no cast action in
    // that case.
    Scaffold(
        topBar = {
            X01TopBar(
                config = state.config,
                currentRoundNumber = state.currentRoundNumber,
                hasThrowsInLeg = state.currentLegThrows.isNotEmpty(),
                isCompactLandscape = isTopBarCompact,
                isTvConnected = tvPresentationManager?.isTvConnected ?: false,
                connectedDisplayName = tvPresentationManager?.connectedDisplayName,
                onCastClick = tvPresentationManager?.let { manager -> manager::openCastSettings },
                onBack = onNavigateHome,
                onOpenSettings = { viewModel.openSettingsSheet() }
            )
        },
        containerColor = DartsColors.background
    ) { innerPadding ->
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
        ) {
            // Measured from the box after the Scaffold padding, so the top bar's height is already
            // subtracted.
            val isLandscape = maxWidth > maxHeight

            // Tablet: kleinste Seite mindestens 600 dp, oder im Querformat
            // mindestens 960 × 540 dp.
            val isTablet = minOf(maxWidth, maxHeight) >= 600.dp ||
                    (isLandscape && maxWidth >= 960.dp && maxHeight >= 540.dp)

            // Any landscape box that is not a tablet counts as compact landscape. Example: 800 ×
            // 360 dp is landscape with a shortest side under 600 dp and is narrower than 960 dp,
            // so it is compact. A 1000 × 560 dp box is a tablet through the 960 × 540 rule, even
            // though its shortest side is under 600 dp.
            val isCompactLandscape = isLandscape && !isTablet

            // Portrait always stacks everything in one column. In this branch the
            // compact-landscape flag is forced to false for every child.
            if (!isLandscape) {
                // Portrait Layout
                Column(modifier = Modifier.fillMaxSize()) {
                    // Tapping the swap control only reaches the view model. Whether a swap is
                    // offered depends on canSwapStartingPlayer in the match state.
                    X01PlayerHeaderRow(
                        player1Name = state.config.player1Name,
                        player2Name = state.config.player2Name,
                        activePlayer = state.activePlayer,
                        legStartingPlayer = state.legStartingPlayer,
                        canSwapStarter = state.canSwapStartingPlayer,
                        isTablet = isTablet,
                        isCompactLandscape = false,
                        onSwapStarter = { viewModel.onSwapStartingPlayer() }
                    )

                    // Big Scoreboard Row (FAT Score Left, Narrow Sets/Legs in Middle, FAT Score Right)
                    X01BigScoreboardRow(
                        state = state,
                        liveScoreDisplay = viewModel.liveScoreDisplay,
                        isTablet = isTablet,
                        isCompactLandscape = false,
                        onSetsLegsClick = { viewModel.onOpenSetsLegsDialog() }
                    )

                    // Compact Statistics Grid (Mirror layout side-by-side)
                    X01StatisticsGrid(
                        p1Stats = state.playerStats(0),
                        p2Stats = state.playerStats(1),
                        legStartingPlayer = state.legStartingPlayer,
                        show80Plus = viewModel.show80PlusStat,
                        isTablet = isTablet,
                        isCompactLandscape = false
                    )

                    // Chalkboard / Arena
                    // Wenn Eingabe aktiv: Board nimmt nur 44%, Tastatur füllt den Rest.
                    val inputActive =
                        if (viewModel.keypadMode == KeypadMode.AutoScoring) viewModel.correctingDartSlot != null
                        else viewModel.keyboardVisible

                    // In a Column, children without weight are measured first and weighted
                    // children share what is left. With input active, the weights 0.44 and 0.56
                    // split the remaining height 44 % to 56 %. Without input, only this board has
                    // a weight, so it takes all the height the input section does not need.
                    // inputActive depends on a dart slot being corrected in auto-scoring mode, and
                    // on keyboardVisible in the other modes.
                    X01CenterArenaOrChalkboard(
                        viewModel = viewModel,
                        state = state,
                        isTablet = isTablet,
                        isCompactLandscape = false,
                        modifier = Modifier
                            .fillMaxWidth()
                            .weight(if (inputActive) 0.44f else 1f)
                    )

                    // Fixed 1.5 dp line between the board and the input area, drawn whether or not
                    // input is active.
                    HorizontalDivider(
                        thickness = 1.5.dp,
                        color = DartsColors.borderSubtle
                    )

                    // Eingabebereich, bei aktiver Eingabe mit 56% Anteil.
                    X01BottomInputSection(
                        viewModel = viewModel,
                        visionSession = visionSession,
                        isTablet = isTablet,
                        isLandscape = false,
                        modifier = if (inputActive) {
                            // This weight pairs with the board's 0.44 so that both add up to 1.0
                            // of the leftover height.
                            Modifier
                                .fillMaxWidth()
                                .weight(0.56f)
                        } else {
                            // No weight here, so the input section takes only its own measured
                            // height.
                            Modifier.fillMaxWidth()
                        }
                    )
                }
            } else {
                // Landscape Layout: links Eingabe, rechts Scoreboard.
                // Ohne Auto-Scoring und ohne sichtbare Tastatur nutzt das
                // Scoreboard die volle Breite und die Eingabe liegt darunter.
                Row(modifier = Modifier.fillMaxSize()) {
                    // In auto-scoring mode the side pane is always shown, even when no dart is
                    // being corrected. Portrait instead checks correctingDartSlot, so the two
                    // orientations use different conditions.
                    val showLeftInputPane =
                        viewModel.keypadMode == KeypadMode.AutoScoring ||
                                viewModel.keyboardVisible

                    // When the pane is shown, the row is input pane, divider, then the scoreboard
                    // column. Otherwise the column alone fills the width.
                    if (showLeftInputPane) {
                        // Here the input section gets isLandscape = true together with the compact
                        // flag, which portrait does not pass.
                        X01BottomInputSection(
                            viewModel = viewModel,
                            visionSession = visionSession,
                            isTablet = isTablet,
                            isLandscape = true,
                            isCompactLandscape = isCompactLandscape,
                            modifier = if (isTablet) {
                                // On tablets the input pane gets 0.48 of the row width and the
                                // scoreboard column 0.52, giving the scoreboard slightly more
                                // room.
                                Modifier
                                    .weight(0.48f)
                                    .fillMaxHeight()
                            } else {
                                // On phones the split is even, 0.5 to 0.5. The divider's fixed
                                // width is taken before the weights are shared out.
                                Modifier
                                    .weight(0.5f)
                                    .fillMaxHeight()
                            }
                        )
                        // Drawn only together with the side pane, so the full-width scoreboard has
                        // no stray edge line.
                        VerticalDivider(
                            thickness = 1.5.dp,
                            color = DartsColors.borderSubtle
                        )
                    }

                    // The weight here must match the pane weight chosen above, so that both add up
                    // to 1. Without the pane, the weight is 1 and the column spans the whole row.
                    Column(
                        modifier = Modifier
                            .weight(
                                if (showLeftInputPane) (if (isTablet) 0.52f else 0.5f) else 1f
                            )
                            .fillMaxHeight()
                    ) {
                        // Header
                        X01PlayerHeaderRow(
                            player1Name = state.config.player1Name,
                            player2Name = state.config.player2Name,
                            activePlayer = state.activePlayer,
                            legStartingPlayer = state.legStartingPlayer,
                            canSwapStarter = state.canSwapStartingPlayer,
                            isTablet = isTablet,
                            isCompactLandscape = isCompactLandscape,
                            onSwapStarter = { viewModel.onSwapStartingPlayer() }
                        )

                        // Scoreboard
                        X01BigScoreboardRow(
                            state = state,
                            liveScoreDisplay = viewModel.liveScoreDisplay,
                            isTablet = isTablet,
                            isCompactLandscape = isCompactLandscape,
                            onSetsLegsClick = { viewModel.onOpenSetsLegsDialog() }
                        )

                        // Both players' stats are read from the same state snapshot by index, 0
                        // for the left side and 1 for the right.
                        X01StatisticsGrid(
                            p1Stats = state.playerStats(0),
                            p2Stats = state.playerStats(1),
                            legStartingPlayer = state.legStartingPlayer,
                            show80Plus = viewModel.show80PlusStat,
                            isTablet = isTablet,
                            isCompactLandscape = isCompactLandscape
                        )

                        // Board füllt den verfügbaren Platz.
                        X01CenterArenaOrChalkboard(
                            viewModel = viewModel,
                            state = state,
                            isTablet = isTablet,
                            isCompactLandscape = isCompactLandscape,
                            modifier = Modifier
                                .fillMaxWidth()
                                .weight(1f)
                        )

                        // Fallback placement: with no side pane, the input sits below the board
                        // across the column width. It therefore receives isLandscape = false.
                        if (!showLeftInputPane) {
                            // Separates the board from the input area below it, matching the
                            // divider used in portrait.
                            HorizontalDivider(
                                thickness = 1.5.dp,
                                color = DartsColors.borderSubtle
                            )
                            // No weight, so it takes its measured height and the board above, with
                            // weight 1, fills the rest.
                            X01BottomInputSection(
                                viewModel = viewModel,
                                visionSession = visionSession,
                                isTablet = isTablet,
                                isLandscape = false,
                                isCompactLandscape = isCompactLandscape,
                                modifier = Modifier.fillMaxWidth()
                            )
                        }
                    }
                }
            }

            // Visit-Strip als schwebendes Overlay: im Querformat rechts oben,
            // im Hochformat mittig oben.
            val activeCallout = viewModel.activeCallout
            // The strip is shown only while a callout exists, no dart correction is in progress
            // and the match has no winner. It fades in over 220 ms while scaling up from 88 %, and
            // fades out over 260 ms while shrinking to 94 %. It is aligned inside the whole
            // BoxWithConstraints, so it floats above the layout rather than taking space from it.
            AnimatedVisibility(
                visible = activeCallout != null &&
                        viewModel.correctingDartSlot == null &&
                        state.matchWinner == null,
                enter = fadeIn(animationSpec = tween(220)) +
                        scaleIn(
                            animationSpec = tween(260),
                            initialScale = 0.88f
                        ),
                exit = fadeOut(animationSpec = tween(260)) +
                        scaleOut(animationSpec = tween(260), targetScale = 0.94f),
                modifier = Modifier
                    .align(
                        if (isLandscape) Alignment.TopEnd else Alignment.TopCenter
                    )
                    .padding(
                        start = 20.dp,
                        top = when {
                            // The top offsets push the strip below the header and scoreboard rows.
                            // The tablet portrait offset is the largest, at 236 dp, matching its
                            // 128 dp score row.
                            isTablet && !isLandscape -> 236.dp
                            // Tablet landscape case, at 212 dp.
                            isTablet && isLandscape -> 212.dp
                            // Compact landscape has the smallest offset, 112 dp, matching its 62
                            // dp score row. The remaining case, a phone in portrait, uses 168 dp.
                            isCompactLandscape -> 112.dp
                            else -> 168.dp
                        },
                        end = 20.dp
                    )
            ) {
                // AnimatedVisibility keeps running this content during the exit animation. By then
                // activeCallout may already be null, so the let guards against that. The strip
                // width is 46 % of the width in landscape, 72 % on a tablet in portrait and 92 %
                // on a phone in portrait.
                activeCallout?.let { callout ->
                    VisitCalloutStrip(
                        callout = callout,
                        isTablet = isTablet,
                        isLandscape = isLandscape,
                        onClick = { viewModel.dismissCommittedCallout() },
                        modifier = Modifier.fillMaxWidth(
                            if (isLandscape) 0.46f else if (isTablet) 0.72f else 0.92f
                        )
                    )
                }
            }
        }
    }

    // Bull-Out Dialog
    if (state.activeBullOut != null && viewModel.keypadMode != KeypadMode.AutoScoring) {
        // The dialog appears only outside auto-scoring. In AutoScoring the same bull-out is shown
        // inline as BullOutArena by X01CenterArenaOrChalkboard, so one of the two bull-out views
        // appears at a time. Hits here are reported without a player index, unlike in the arena.
        BullOutDialog(
            state = state,
            bullOutState = state.activeBullOut,
            onSelectWinner = { winner -> viewModel.onResolveBullOut(winner) },
            onBullHit = { hit -> viewModel.onBullOutHit(hit) },
            onTieReThrow = { viewModel.onBullOutTieBreak() },
            onSwapFirstThrower = { viewModel.onSwapBullOutFirstThrower() },
            onUndo = { viewModel.onUndo() },
            onNavigateHome = onNavigateHome,
            visionSession = visionSession,
            onOpenVisionSettings = { viewModel.openVisionSetupSheet() }
        )
    }

    // Checkout Darts Prompt
    if (viewModel.pendingCheckout != null) {
        // Shown while a checkout is pending. onConfirmDarts hands back the number of darts chosen
        // in the dialog.
        CheckoutDartsDialog(
            pendingCheckout = viewModel.pendingCheckout!!,
            onConfirmDarts = { darts -> viewModel.onConfirmCheckoutDarts(darts) },
            onDismiss = { viewModel.onDismissCheckoutPrompt() }
        )
    }

    // Leg Won / Match Won Ending Dialog
    if (state.matchWinner != null) {
        // Shown for as long as the state has a match winner. The close action cancels the match
        // before navigating home, so the match is ended even though the screen is left.
        LegOrMatchCompletedDialog(
            state = state,
            onUndoLast = { viewModel.onUndo() },
            onPlayNewLeg = { viewModel.onAdvanceNextLeg() },
            onCloseReturnHome = { 
                viewModel.cancelMatch()
                onNavigateHome()
            },
            onRestartMatchOnly = { viewModel.restartMatch() }
        )
    }

    // Correction Double-Tap Edit Dialog
    viewModel.editingThrow?.let { pending ->
        val playerName = if (pending.playerIndex == 0) state.config.player1Name else state.config.player2Name
        // A playerIndex of 0 selects player 1's name, and any other index selects player 2's name.
        EditThrowDialog(
            pendingEdit = pending,
            playerName = playerName,
            onConfirm = { throwId, newScore -> viewModel.onConfirmEditThrow(throwId, newScore) },
            onDismiss = { viewModel.onDismissEditThrow() }
        )
    }

    // Shortcut Button Editor Dialog
    viewModel.editingShortcutIndex?.let { slot ->
        val currentScore = viewModel.shortcutValues.getOrElse(slot) { 60 }
        // If the slot index is outside shortcutValues, the editor starts at 60 instead of failing.
        EditShortcutDialog(
            currentScore = currentScore,
            onConfirm = { newScore -> viewModel.onConfirmShortcutValue(slot, newScore) },
            onDismiss = { viewModel.onDismissShortcutEditor() }
        )
    }

    // Manual Correction Sets/Legs Dialog
    if (viewModel.showSetsLegsDialog) {
        // The callback passes sets for player 1 and player 2 first, then legs for player 1 and
        // player 2, in that order.
        AdjustSetsLegsDialog(
            state = state,
            onConfirm = { s1, s2, l1, l2 ->
                viewModel.onConfirmSetsLegs(s1, s2, l1, l2)
            },
            onDismiss = { viewModel.onDismissSetsLegsDialog() }
        )
    }

    // Settings Bottom Sheet
    if (viewModel.showSettingsSheet) {
        // Uses the screen configuration rather than the box constraints, and applies the 960 × 540
        // rule without a landscape check. A portrait screen that meets that rule already has a
        // short side of at least 960 dp, so the result matches the shortest-side rule. Example:
        // 1000 × 560 dp counts as a tablet sheet.
        val isTabletSheet = shortestDp >= 600 ||
                (configuration.screenWidthDp >= 960 && configuration.screenHeightDp >= 540)

        // Clearing the match first cancels it in the view model, then navigates home, the same
        // order as the close action in the match-ended dialog.
        X01SettingsBottomSheet(
            viewModel = viewModel,
            isTablet = isTabletSheet,
            onRestartMatch = { viewModel.restartMatch() },
            onClearMatch = { viewModel.cancelMatch(); onNavigateHome() },
            onDismiss = { viewModel.dismissSettingsSheet() },
            visionSession = visionSession,
            tvPresentationManager = tvPresentationManager,
            onOpenVisionSetupSheet = { viewModel.openVisionSetupSheet() }
        )
    }

    // Vision Setup Bottom Sheet
    if (viewModel.showVisionSetupSheet && visionSession != null) {
        // The flag alone is not enough. Without a vision session this sheet is never shown.
        VisionSetupBottomSheet(
            visionSession = visionSession,
            onDismiss = { viewModel.dismissVisionSetupSheet() }
        )
    }

    // TV-Vorschau-Dialog
    if (viewModel.showTvPreviewDialog) {
        // The preview renders the view model's tvDisplayState and does not depend on a TV manager
        // being present.
        TvPreviewDialog(
            state = viewModel.tvDisplayState,
            visionSession = visionSession,
            onDismiss = { viewModel.dismissTvPreviewDialog() },
        )
    }
}

// ====================================================================================
// TOP BAR
// ====================================================================================
@Composable
private fun X01TopBar(
    config: X01Config,
    currentRoundNumber: Int,
    hasThrowsInLeg: Boolean,
    isCompactLandscape: Boolean = false,
    isTvConnected: Boolean = false,
    connectedDisplayName: String? = null,
    onCastClick: (() -> Unit)? = null,
    onBack: () -> Unit,
    onOpenSettings: () -> Unit,
) {
    // Only the compact landscape flag varies the top bar's layout.
    SharedMatchTopBar(
        config = config,
        currentRoundNumber = currentRoundNumber,
        hasThrowsInLeg = hasThrowsInLeg,
        isCompactLandscape = isCompactLandscape,
        isTvConnected = isTvConnected,
        connectedDisplayName = connectedDisplayName,
        onCastClick = onCastClick,
        onBack = onBack,
        onOpenSettings = onOpenSettings
    )
}

// ====================================================================================
// PLAYER HEADERS ROW
// ====================================================================================
@Composable
private fun X01PlayerHeaderRow(
    player1Name: String,
    player2Name: String,
    activePlayer: Int,
    legStartingPlayer: Int,
    canSwapStarter: Boolean,
    isTablet: Boolean,
    isCompactLandscape: Boolean = false,
    onSwapStarter: () -> Unit
) {
    // Compact Player Name headers Row
    SharedPlayerHeaderStrip(
        player1Name = player1Name,
        player2Name = player2Name,
        activePlayer = activePlayer,
        legStartingPlayer = legStartingPlayer,
        canSwapStarter = canSwapStarter,
        isTablet = isTablet,
        isCompactLandscape = isCompactLandscape,
        onSwapStarter = onSwapStarter
    )
}

// ====================================================================================
// BIG SCOREBOARD ROW (FAT BOXES LEFT/RIGHT, THINNER SETS-LEGS COUNT MIDDLE)
// ====================================================================================
@Composable
private fun X01BigScoreboardRow(
    state: X01MatchState,
    liveScoreDisplay: LiveScoreDisplay,
    isTablet: Boolean,
    isCompactLandscape: Boolean = false,
    onSetsLegsClick: () -> Unit
) {
    // Both boxes and the finish and bogey checks for the active player use these values from
    // liveScoreDisplay, not the remaining scores in the match state.
    val p1Remaining = liveScoreDisplay.p1Remaining
    // Same source for player 2, so both boxes read from one display object.
    val p2Remaining = liveScoreDisplay.p2Remaining

    // Row height by layout: 128 dp on tablets, 62 dp in compact landscape and 92 dp otherwise. The
    // padding shrinks to 2 dp vertically in compact landscape.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(if (isTablet) 128.dp else if (isCompactLandscape) 62.dp else 92.dp)
            .background(DartsColors.surfaceDim)
            .padding(horizontal = 6.dp, vertical = if (isCompactLandscape) 2.dp else 4.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // LEFT PLAYER SCORE BOX
        val p1FinishPossible = if (state.activePlayer == 0) {
            // For the active player, a finish counts as possible if the live display offers a
            // checkout, or if the remaining score is between 2 and 170 and X01Checkouts accepts it
            // for the configured out mode. A remaining score of 171 or 1 can only pass through the
            // first condition.
            liveScoreDisplay.p1Checkout != null || (p1Remaining in 2..170 && X01Checkouts.isFinishPossible(p1Remaining, state.config.outMode))
        } else {
            // The waiting player's flag comes from the match state rather than the live display.
            state.isFinishable(0)
        }
        // Bogey status follows the same split: a live check for the active player, and the match
        // state for the waiting player.
        val p1IsBogey = if (state.activePlayer == 0) {
            // Scores above 170 are never treated as bogey numbers here, whatever X01Checkouts
            // would return.
            p1Remaining <= 170 && X01Checkouts.isBogeyNumber(p1Remaining, state.config.outMode)
        } else {
            // Player 1 is waiting here, so the match state decides.
            state.isBogey(0)
        }
        // A bust is shown only on the active player's box, since isVisitBust describes the visit
        // in progress. The font is 82 sp on tablets, 36 sp in compact landscape and 54 sp
        // otherwise.
        SharedScoreBox(
            score = p1Remaining,
            isActive = state.activePlayer == 0,
            isFinishable = p1FinishPossible,
            isBogey = p1IsBogey,
            isLegStarter = state.legStartingPlayer == 0,
            isBust = state.activePlayer == 0 && liveScoreDisplay.isVisitBust,
            fontSize = if (isTablet) 82.sp else if (isCompactLandscape) 36.sp else 54.sp,
            isTablet = isTablet,
            isCompactLandscape = isCompactLandscape,
            modifier = Modifier
                .weight(1f)
                .fillMaxHeight()
        )

        // CENTER SETS/LEGS BANNER (Narrow Vertical Content)
        SharedSetsLegsBanner(
            isSetsMode = state.config.isSetsMode,
            p1Sets = state.setsWon[0],
            p2Sets = state.setsWon[1],
            p1Legs = state.legsWonInCurrentSet[0],
            p2Legs = state.legsWonInCurrentSet[1],
            isTablet = isTablet,
            isCompactLandscape = isCompactLandscape,
            onClick = onSetsLegsClick,
            modifier = Modifier
                .width(if (isTablet) 156.dp else if (isCompactLandscape) 94.dp else 108.dp)
                .fillMaxHeight()
        )

        // RIGHT PLAYER SCORE BOX
        val p2FinishPossible = if (state.activePlayer == 1) {
            // Same rule as for player 1: a live checkout, or a remaining score of 2 to 170 that
            // X01Checkouts finds finishable.
            liveScoreDisplay.p2Checkout != null || (p2Remaining in 2..170 && X01Checkouts.isFinishPossible(p2Remaining, state.config.outMode))
        } else {
            // Player 2 is waiting here, so the match state decides.
            state.isFinishable(1)
        }
        // Mirrors player 1's bogey logic for index 1.
        val p2IsBogey = if (state.activePlayer == 1) {
            // Again only scores of 170 or less are checked for bogey numbers.
            p2Remaining <= 170 && X01Checkouts.isBogeyNumber(p2Remaining, state.config.outMode)
        } else {
            // The match state decides for the waiting player 2.
            state.isBogey(1)
        }
        // The two boxes share weight 1 each around the fixed-width center banner, so the scores
        // always get equal widths.
        SharedScoreBox(
            score = p2Remaining,
            isActive = state.activePlayer == 1,
            isFinishable = p2FinishPossible,
            isBogey = p2IsBogey,
            isLegStarter = state.legStartingPlayer == 1,
            isBust = state.activePlayer == 1 && liveScoreDisplay.isVisitBust,
            fontSize = if (isTablet) 82.sp else if (isCompactLandscape) 36.sp else 54.sp,
            isTablet = isTablet,
            isCompactLandscape = isCompactLandscape,
            modifier = Modifier
                .weight(1f)
                .fillMaxHeight()
        )
    }
}

// ====================================================================================
// COMPACT STATISTICS GRID (MIRROR LAYOUT SIDE-BY-SIDE)
// ====================================================================================
@Composable
private fun X01StatisticsGrid(
    p1Stats: PlayerStats,
    p2Stats: PlayerStats,
    legStartingPlayer: Int,
    show80Plus: Boolean,
    isTablet: Boolean,
    isCompactLandscape: Boolean = false
) {
    // The grid spans the full width with the surface color, framed by a thin line above and below.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(DartsColors.surface)
    ) {
        // Top border separating the stats from the scoreboard row.
        HorizontalDivider(color = DartsColors.borderSubtle)
        // IntrinsicSize.Min makes the row as tall as its tallest strip, so the vertical divider
        // spans that full height instead of sizing itself freely.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(IntrinsicSize.Min)
        ) {
            // Player 1's strip on the left. The leg-starter mark follows legStartingPlayer == 0.
            SharedPlayerStatsStrip(
                stats = p1Stats,
                isLegStarter = legStartingPlayer == 0,
                show80Plus = show80Plus,
                isTablet = isTablet,
                isCompactLandscape = isCompactLandscape,
                modifier = Modifier.weight(1f)
            )

            // The center line between the two mirrored strips.
            VerticalDivider(
                thickness = 1.5.dp,
                color = DartsColors.borderSubtle
            )

            // Player 2's strip on the right, with the same weight as player 1's so the two halves
            // stay equal.
            SharedPlayerStatsStrip(
                stats = p2Stats,
                isLegStarter = legStartingPlayer == 1,
                show80Plus = show80Plus,
                isTablet = isTablet,
                isCompactLandscape = isCompactLandscape,
                modifier = Modifier.weight(1f)
            )
        }
        // Bottom border separating the stats from the board area.
        HorizontalDivider(color = DartsColors.borderSubtle)
    }
}

// ====================================================================================
// CHALKBOARD / ARENA
// ====================================================================================
@Composable
private fun X01CenterArenaOrChalkboard(
    viewModel: X01ViewModel,
    state: X01MatchState,
    isTablet: Boolean,
    isCompactLandscape: Boolean,
    modifier: Modifier = Modifier
) {
    // The arena appears only during a bull-out in auto-scoring mode. This is the exact opposite
    // condition of the bull-out dialog in X01Screen. Hits here carry the player index, so each
    // player's bull can be recorded separately.
    if (state.activeBullOut != null && viewModel.keypadMode == KeypadMode.AutoScoring) {
        // The caller's modifier, which carries the weight, is passed straight through, so the
        // arena takes the same space the chalkboard would.
        BullOutArena(
            state = state,
            bullOut = state.activeBullOut,
            isTablet = isTablet,
            isCompactLandscape = isCompactLandscape,
            onSelectWinner = { winner -> viewModel.onResolveBullOut(winner) },
            onPlayerBullHit = { playerIdx, hit -> viewModel.onPlayerBullOutHit(playerIdx, hit) },
            onTieReThrow = { viewModel.onBullOutTieBreak() },
            onSwapFirstThrower = { viewModel.onSwapBullOutFirstThrower() },
            onUndo = { viewModel.onUndo() },
            modifier = modifier
        )
    } else {
        // Tapping a throw passes its value to onOpenEditThrow. The starter swap uses the same view
        // model call as the header row.
        X01ChalkboardSection(
            state = state,
            showCheckouts = viewModel.showCheckouts,
            isTablet = isTablet,
            isCompactLandscape = isCompactLandscape,
            onThrowClick = { viewModel.onOpenEditThrow(it) },
            liveScoreDisplay = viewModel.liveScoreDisplay,
            onSwapStarter = { viewModel.onSwapStartingPlayer() },
            modifier = modifier
        )
    }
}
