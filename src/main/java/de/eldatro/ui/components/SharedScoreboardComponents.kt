/*
 * Stateless Compose building blocks for a two-player X01 darts scoreboard: a match top bar, a
 * player name strip, a single score tile and a sets/legs banner. Each function takes plain values
 * and optional callbacks from its caller and keeps no remembered state, so every change on screen
 * comes from the caller passing new arguments. The layout flags isTablet, isCompactLandscape and
 * isTvBroadcast choose heights, paddings and font sizes through when-chains in which the first
 * true flag wins. Player-indexed arguments use 0 for the first player and 1 for the second, and
 * every color comes from DartsColors.
 */
package de.eldatro.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Cast
import androidx.compose.material.icons.filled.CastConnected
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import de.eldatro.R
import de.eldatro.domain.x01.X01Config
import de.eldatro.ui.theme.DartsColors

/**
 * Top bar for X01 match: back button, variant + score, round indicator, rules/format, cast, settings.
 */
@Composable
fun SharedMatchTopBar(
    config: X01Config,
    currentRoundNumber: Int = 1,
    hasThrowsInLeg: Boolean = false,
    roundText: String? = null,
    showRoundWarningOverride: Boolean? = null,
    isCompactLandscape: Boolean = false,
    isTvBroadcast: Boolean = false,
    isTvConnected: Boolean = false,
    connectedDisplayName: String? = null,
    onCastClick: (() -> Unit)? = null,
    onBack: (() -> Unit)? = null,
    onOpenSettings: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    // A null maxRounds means the match has no round limit, so the computed warning stays false.
    // Example: maxRounds 10 gives a threshold of 8, so rounds 8 to 10 warn once the leg has
    // throws. maxRounds 2 gives 0, which is raised to 1, so the warning shows from round 1. A
    // non-null showRoundWarningOverride replaces this calculation entirely, even when maxR is
    // null.
    val maxR = config.maxRounds
    // Warn from two rounds before the round limit (at least round 1) once the leg has throws.
    val showRoundWarning = showRoundWarningOverride
        ?: (maxR != null && hasThrowsInLeg && currentRoundNumber >= (maxR - 2).coerceAtLeast(1))
    // In broadcast mode the bar becomes a rounded, bordered card on the elevated surface and gets
    // no status bar padding. The phone and tablet layouts instead get a flat, square bar on the
    // background color that is inset below the status bar.
    Surface(
        modifier = modifier
            .fillMaxWidth()
            .then(if (!isTvBroadcast) Modifier.statusBarsPadding() else Modifier),
        shape = if (isTvBroadcast) RoundedCornerShape(10.dp) else RoundedCornerShape(0.dp),
        color = if (isTvBroadcast) DartsColors.surfaceElevated else DartsColors.background,
        border = if (isTvBroadcast) BorderStroke(1.dp, DartsColors.borderSubtle) else null,
    ) {
        // The bar height follows the first matching flag: 48dp for TV broadcast, 42dp for compact
        // landscape and 52dp otherwise, so TV wins when both flags are set.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(
                    when {
                        isTvBroadcast -> 48.dp
                        isCompactLandscape -> 42.dp
                        else -> 52.dp
                    },
                )
                .padding(horizontal = if (isTvBroadcast) 16.dp else 8.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The back button appears only when the caller passes onBack, so a null handler
            // removes the control instead of leaving a button that does nothing.
            if (onBack != null) {
                IconButton(onClick = onBack) {
                    Icon(
                        Icons.AutoMirrored.Filled.ArrowBack,
                        contentDescription = "Back",
                        tint = DartsColors.textPrimary,
                    )
                }
            }
            // The logo and its 10dp gap appear only in TV broadcast mode, ahead of the title.
            if (isTvBroadcast) {
                Image(
                    painter = painterResource(id = R.drawable.svs_logo),
                    contentDescription = "SVS Darts",
                    modifier = Modifier
                        .size(34.dp)
                        .clip(RoundedCornerShape(8.dp)),
                )
                Spacer(Modifier.width(10.dp))
            }
            // The title shows the configured base score, for example "X01 (501)". It uses 18sp in
            // both TV and compact landscape and 22sp otherwise.
            Text(
                text = "X01 (${config.baseScore})",
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.Bold,
                fontSize = when {
                    isTvBroadcast -> 18.sp
                    isCompactLandscape -> 18.sp
                    else -> 22.sp
                },
                color = DartsColors.textPrimary,
            )
            // The badge needs both the warning and a non-null maxR, so an override of true on a
            // match without a round limit shows nothing. roundText replaces the default label,
            // which otherwise reads for example "Round 8/10".
            if (showRoundWarning && maxR != null) {
                Spacer(Modifier.width(10.dp))
                Surface(
                    shape = RoundedCornerShape(8.dp),
                    color = DartsColors.primaryContainer,
                    border = BorderStroke(1.dp, DartsColors.clubYellow),
                ) {
                    Text(
                        text = roundText ?: "Round $currentRoundNumber/$maxR",
                        modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp),
                        color = DartsColors.clubYellow,
                        style = MaterialTheme.typography.labelLarge,
                        fontSize = 12.sp,
                    )
                }
            }
            // This weighted spacer takes all leftover width, pushing the rules text and the action
            // icons to the right edge.
            Spacer(Modifier.weight(1f))
            // Compact and TV layouts put rules and format on one line joined by a bullet and
            // ellipsize them when space runs out. The regular layout stacks them as two
            // right-aligned lines instead.
            if (isCompactLandscape || isTvBroadcast) {
                Text(
                    text = "${config.rulesSummary} • ${config.formatSummary}",
                    color = DartsColors.textSecondary,
                    style = MaterialTheme.typography.bodyMedium,
                    fontSize = if (isTvBroadcast) 14.sp else 12.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.padding(end = 8.dp),
                )
            } else {
                Column(
                    modifier = Modifier.padding(end = 8.dp),
                    horizontalAlignment = Alignment.End,
                    verticalArrangement = Arrangement.Top,
                ) {
                    Text(
                        text = config.rulesSummary,
                        color = DartsColors.textSecondary,
                        style = MaterialTheme.typography.bodyMedium,
                        fontSize = 13.sp,
                    )
                    Text(
                        text = config.formatSummary,
                        color = DartsColors.textSecondary,
                        style = MaterialTheme.typography.bodyMedium,
                        fontSize = 13.sp,
                    )
                }
            }
            // On TV a plain bold round label is shown only when the warning is off and roundText
            // has visible characters, so it never appears beside the badge. If showRoundWarning is
            // true but maxR is null, neither the badge nor this label is drawn.
            if (isTvBroadcast && !showRoundWarning && !roundText.isNullOrBlank()) {
                Spacer(Modifier.width(8.dp))
                Text(
                    text = roundText,
                    color = DartsColors.textPrimary,
                    fontWeight = FontWeight.Bold,
                    fontSize = 15.sp,
                )
            }
            // The cast button exists only when onCastClick is given. isTvConnected switches
            // together the icon, the yellow tint and the accessibility text, which names the
            // connected display or falls back to "TV" when connectedDisplayName is null.
            if (onCastClick != null) {
                IconButton(onClick = onCastClick) {
                    Icon(
                        imageVector = if (isTvConnected) {
                            Icons.Filled.CastConnected
                        } else {
                            Icons.Filled.Cast
                        },
                        contentDescription = if (isTvConnected) {
                            "Cast connected (${connectedDisplayName ?: "TV"})"
                        } else {
                            "Cast to TV"
                        },
                        tint = if (isTvConnected) DartsColors.clubYellow else DartsColors.textPrimary,
                    )
                }
            }
            // The settings button is likewise present only when a handler is supplied.
            if (onOpenSettings != null) {
                IconButton(onClick = onOpenSettings) {
                    Icon(
                        Icons.Filled.Settings,
                        contentDescription = "Match Settings",
                        tint = DartsColors.textPrimary,
                    )
                }
            }
        }
    }
}

/**
 * Player name header strip. [legStartingPlayer] gets a play marker; tapping swaps the starter
 * when [canSwapStarter] is set.
 */
@Composable
fun SharedPlayerHeaderStrip(
    player1Name: String,
    player2Name: String,
    activePlayer: Int,
    legStartingPlayer: Int = 0,
    canSwapStarter: Boolean,
    isTablet: Boolean,
    isCompactLandscape: Boolean = false,
    onSwapStarter: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The whole strip becomes one tap target only while canSwapStarter is true. Otherwise taps are
    // ignored, and onSwapStarter is still required but never invoked.
    Surface(
        modifier = modifier
            .fillMaxWidth()
            .then(if (canSwapStarter) Modifier.clickable(onClick = onSwapStarter) else Modifier),
        color = DartsColors.playerHeaderBg,
    ) {
        // The strip is 52dp on tablets, 32dp in compact landscape and 42dp otherwise. The tablet
        // check comes first, so a tablet in compact landscape still gets 52dp.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(
                    if (isTablet) 52.dp else if (isCompactLandscape) 32.dp else 42.dp,
                )
                .padding(horizontal = 12.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // One name size is shared by both halves so the two names always match. The order is
            // the same as for the height: tablet, then compact landscape, then default.
            val nameStyleSize = when {
                isTablet -> 26.sp
                isCompactLandscape -> 16.sp
                else -> 20.sp
            }
            // Each player gets an equal half through weight(1f). The start marker is pinned to the
            // left edge of the half, and the name is centered over the whole half, so a long name
            // can run under the marker before it is ellipsized.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight(),
                contentAlignment = Alignment.TopStart,
            ) {
                // The play marker is drawn only for the index that started the leg. A
                // legStartingPlayer other than 0 or 1 shows no marker on either side.
                if (legStartingPlayer == 0) {
                    Icon(
                        imageVector = Icons.Filled.PlayArrow,
                        contentDescription = "Started leg",
                        modifier = Modifier
                            .align(Alignment.CenterStart)
                            .size(if (isTablet) 24.dp else if (isCompactLandscape) 16.dp else 20.dp),
                        tint = DartsColors.textPrimary,
                    )
                }
                // The active player's name is primary-colored, bold and underlined, and the other
                // is secondary and medium weight. An activePlayer outside 0 and 1 leaves both
                // names dimmed.
                Text(
                    text = player1Name,
                    modifier = Modifier.align(Alignment.Center),
                    color = if (activePlayer == 0) {
                        DartsColors.textPrimary
                    } else {
                        DartsColors.textSecondary
                    },
                    fontWeight = if (activePlayer == 0) FontWeight.Bold else FontWeight.Medium,
                    fontSize = nameStyleSize,
                    textDecoration = if (activePlayer == 0) {
                        TextDecoration.Underline
                    } else {
                        TextDecoration.None
                    },
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.titleLarge,
                )
            }
            // The second half mirrors the first, using index 1 for both the starter marker and the
            // active styling.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight(),
                contentAlignment = Alignment.TopStart,
            ) {
                if (legStartingPlayer == 1) {
                    Icon(
                        imageVector = Icons.Filled.PlayArrow,
                        contentDescription = "Started leg",
                        modifier = Modifier
                            .align(Alignment.CenterStart)
                            .size(if (isTablet) 24.dp else if (isCompactLandscape) 16.dp else 20.dp),
                        tint = DartsColors.textPrimary,
                    )
                }
                Text(
                    text = player2Name,
                    modifier = Modifier.align(Alignment.Center),
                    color = if (activePlayer == 1) {
                        DartsColors.textPrimary
                    } else {
                        DartsColors.textSecondary
                    },
                    fontWeight = if (activePlayer == 1) FontWeight.Bold else FontWeight.Medium,
                    fontSize = nameStyleSize,
                    textDecoration = if (activePlayer == 1) {
                        TextDecoration.Underline
                    } else {
                        TextDecoration.None
                    },
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.titleLarge,
                )
            }
        }
    }
}

/**
 * Score display box.
 */
@Composable
fun SharedScoreBox(
    score: Int,
    isActive: Boolean,
    isFinishable: Boolean,
    isBogey: Boolean,
    isLegStarter: Boolean = false,
    isBust: Boolean = false,
    fontSize: TextUnit,
    isTablet: Boolean = true,
    isCompactLandscape: Boolean = false,
    checkoutPath: String? = null,
    modifier: Modifier = Modifier,
) {
    // The color priority is bust, then finishable, then bogey. For example, with isBust and
    // isFinishable both true the score is red, and only when none of the three is set does it use
    // the primary text color.
    val textColor = when {
        isBust -> DartsColors.bustRed
        isFinishable -> DartsColors.checkoutGreenBright
        isBogey -> DartsColors.bogeyOrange
        else -> DartsColors.textPrimary
    }

    // clip comes before background so the fill follows the 10dp rounded corners. The active tile
    // gets a 2.5dp border in the primary color, while an inactive tile gets a 1dp subtle border
    // and the plain background.
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(10.dp))
            .background(if (isActive) DartsColors.surface else DartsColors.background)
            .then(
                if (isActive) {
                    Modifier.border(
                        BorderStroke(2.5.dp, DartsColors.primary),
                        RoundedCornerShape(10.dp),
                    )
                } else {
                    Modifier.border(
                        BorderStroke(1.dp, DartsColors.borderSubtle),
                        RoundedCornerShape(10.dp),
                    )
                },
            ),
        contentAlignment = Alignment.Center,
    ) {
        // The number is drawn at the caller-supplied fontSize on a single line, so the caller must
        // choose a size that fits the tile width.
        Text(
            text = "$score",
            style = MaterialTheme.typography.displayLarge,
            fontSize = fontSize,
            color = textColor,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
        )
    }
}

/**
 * Shared sets and legs banner.
 */
@Composable
fun SharedSetsLegsBanner(
    isSetsMode: Boolean,
    p1Sets: Int,
    p2Sets: Int,
    p1Legs: Int,
    p2Legs: Int,
    isTablet: Boolean = true,
    isCompactLandscape: Boolean = false,
    isTvBroadcast: Boolean = false,
    onClick: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    // The banner is clickable only when onClick is non-null. TV broadcast removes the corner
    // rounding so the banner sits square.
    Surface(
        modifier = modifier
            .then(
                if (onClick != null) {
                    Modifier.clickable(
                        onClick = onClick,
                    )
                } else {
                    Modifier
                },
            ),
        shape = RoundedCornerShape(if (isTvBroadcast) 0.dp else 10.dp),
        color = DartsColors.background,
    ) {
        // On TV the column only fills the width and its height wraps the text. The other layouts
        // fill all the space they are given and center the text vertically in it.
        Column(
            modifier = if (isTvBroadcast) {
                Modifier
                    .fillMaxWidth()
                    .padding(vertical = 4.dp)
            } else {
                Modifier
                    .fillMaxSize()
                    .padding(vertical = 4.dp)
            },
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Sets mode shows two label and score pairs, sets above legs, in smaller type than the
            // legs-only layout.
            if (isSetsMode) {
                // In every size chain here the checks run TV, then tablet, then compact landscape.
                // A tablet flagged as compact landscape therefore gets the tablet sizes, for
                // example 15sp here rather than 10sp.
                val setNumFontSize = when {
                    isTvBroadcast -> 14.sp
                    isTablet -> 15.sp
                    isCompactLandscape -> 10.sp
                    else -> 12.sp
                }
                val setScoreFontSize = when {
                    isTvBroadcast -> 26.sp
                    isTablet -> 28.sp
                    isCompactLandscape -> 15.sp
                    else -> 20.sp
                }
                val legNumFontSize = when {
                    isTvBroadcast -> 14.sp
                    isTablet -> 14.sp
                    isCompactLandscape -> 10.sp
                    else -> 11.sp
                }
                val legScoreFontSize = when {
                    isTvBroadcast -> 26.sp
                    isTablet -> 26.sp
                    isCompactLandscape -> 14.sp
                    else -> 18.sp
                }
                Text(
                    text = "Sets",
                    color = DartsColors.textSecondary,
                    style = MaterialTheme.typography.labelLarge,
                    fontSize = setNumFontSize,
                )
                // The line height is the font size plus 4sp, for example 28sp text gets a 32sp
                // line, which keeps the tall digits from clipping.
                Text(
                    text = "$p1Sets - $p2Sets",
                    color = DartsColors.textPrimary,
                    style = MaterialTheme.typography.headlineLarge,
                    fontSize = setScoreFontSize,
                    lineHeight = (setScoreFontSize.value + 4f).sp,
                )
                // The 2dp gap between the sets and legs blocks is dropped in compact landscape to
                // save height.
                if (!isCompactLandscape) {
                    Spacer(Modifier.height(2.dp))
                }
                Text(
                    text = "Legs",
                    color = DartsColors.textSecondary,
                    style = MaterialTheme.typography.labelLarge,
                    fontSize = legNumFontSize,
                )
                Text(
                    text = "$p1Legs - $p2Legs",
                    color = DartsColors.textPrimary,
                    style = MaterialTheme.typography.headlineLarge,
                    fontSize = legScoreFontSize,
                    lineHeight = (legScoreFontSize.value + 4f).sp,
                )
            } else {
                // Legs-only mode shows one larger label and score pair.
                val labelFontSize = when {
                    isTvBroadcast -> 18.sp
                    isTablet -> 22.sp
                    isCompactLandscape -> 12.sp
                    else -> 16.sp
                }
                val scoreFontSize = when {
                    isTvBroadcast -> 42.sp
                    isTablet -> 52.sp
                    isCompactLandscape -> 24.sp
                    else -> 36.sp
                }
                Text(
                    text = "Legs",
                    color = DartsColors.textSecondary,
                    style = MaterialTheme.typography.titleMedium,
                    fontSize = labelFontSize,
                )
                // TV uses a fixed 44sp line height for its 42sp digits, which is tighter than the
                // 46sp the plus-4 rule would give. The other layouts keep the plus-4 rule, for
                // example 52sp text on a 56sp line.
                Text(
                    text = "$p1Legs - $p2Legs",
                    color = DartsColors.textPrimary,
                    style = MaterialTheme.typography.displayLarge,
                    fontWeight = FontWeight.Bold,
                    fontSize = scoreFontSize,
                    lineHeight = if (isTvBroadcast) {
                        44.sp
                    } else {
                        (scoreFontSize.value + 4f).sp
                    },
                )
            }
        }
    }
}
