/*
 * Renders the per-player scoring panels of an X01 darts screen in Jetpack Compose: a checkout
 * suggestion pill, a two-row statistics strip, and a row of three dart slots followed by a
 * visit-total badge. The public composables take plain values and layout flags and pass them down
 * to private cells, cards and the badge, which pick sizes, colours and labels from those flags. No
 * state lives here except the badge's pulse animation. The caller owns the darts list, the manual
 * overrides and the correcting slot, and slot interaction leaves only through callbacks that
 * receive the slot index. isTablet is checked before isCompactLandscape in the pill, so a tablet
 * with both flags gets tablet pill sizes, while the stats strip checks isCompactLandscape first
 * and goes compact.
 */
package de.eldatro.ui.components

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import de.eldatro.domain.x01.CalloutType
import de.eldatro.domain.x01.DartSegment
import de.eldatro.domain.x01.PlayerStats
import de.eldatro.domain.x01.VisitCallout
import de.eldatro.ui.theme.DartsColors

import java.util.Locale

/**
 * Shared game stats components: player stats strip, dart slots row and checkout pill.
 *
 * isCompactLandscape: dense layout with a 22dp stats strip and a 28dp checkout pill.
 */

@Composable
fun SharedCheckoutPill(
    suggestionText: String?,
    isActivePlayer: Boolean,
    isTablet: Boolean = true,
    isCompactLandscape: Boolean = false,
    modifier: Modifier = Modifier
) {
    // Pill height: tablet 44dp, compact landscape 28dp, otherwise 34dp.
    val pillHeight = when {
        // isTablet is checked first, so with isTablet and isCompactLandscape both true the pill is
        // 44dp and not 28dp.
        isTablet -> 44.dp
        isCompactLandscape -> 28.dp
        else -> 34.dp
    }
    // The null branch renders a Spacer of the same pillHeight, so surrounding content does not
    // shift when a suggestion appears or disappears.
    if (suggestionText != null) {
        val shape = RoundedCornerShape(8.dp)
        // The active player gets a translucent checkout container, a thicker 1.5dp green border
        // and a stronger highlight; everyone else gets the plain surface and a 60% primary border.
        Surface(
            modifier = modifier.height(pillHeight),
            shape = shape,
            color = if (isActivePlayer) DartsColors.checkoutContainer.copy(alpha = 0.75f) else DartsColors.surface,
            border = BorderStroke(
                width = if (isActivePlayer) 1.5.dp else 1.dp,
                color = if (isActivePlayer) DartsColors.checkoutGreen else DartsColors.primary.copy(alpha = 0.6f)
            )
        ) {
            Box(
                modifier = Modifier.padding(horizontal = 8.dp),
                contentAlignment = Alignment.Center
            ) {
                // The pill height is fixed, so a long suggestion is cut to one line with an
                // ellipsis instead of growing the pill.
                Text(
                    // Checkout text: tablet 21sp, compact landscape 13sp, otherwise 15sp.
                    fontSize = if (isTablet) 21.sp else if (isCompactLandscape) 13.sp else 15.sp,
                    fontWeight = FontWeight.SemiBold,
                    color = DartsColors.checkoutGreenBright,
                    text = suggestionText,
                    style = MaterialTheme.typography.titleMedium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }
    } else {
        // Invisible spacer keeps layout height stable.
        Spacer(modifier = modifier.height(pillHeight))
    }
}

/**
 * Builds a two-row grid of label/value cells: count thresholds on top and averages plus best leg
 * below. Every cell has weight 1f, so the cells in a row share its width equally.
 */
@Composable
fun SharedPlayerStatsStrip(
    stats: PlayerStats,
    isLegStarter: Boolean = false,
    show80Plus: Boolean = false,
    isTablet: Boolean = true,
    isCompactLandscape: Boolean = false,
    modifier: Modifier = Modifier
) {
    // The full-width surface background fills the gaps between cells and dividers, so the strip
    // reads as one block.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(DartsColors.surface),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Top row: 80+ (optional), 100+, 140+, 180 - scores
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .then(if (isCompactLandscape) Modifier.height(22.dp) else Modifier.height(IntrinsicSize.Min)),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // With show80Plus the top row has four cells, so each takes a quarter of the width
            // instead of a third. The bottom row always has three cells, so the columns of the two
            // rows line up only when show80Plus is false.
            if (show80Plus) {
                SharedStatCell("80+", stats.count80Plus.toString(), isTablet, isCompactLandscape, Modifier.weight(1f))
                // VerticalDivider fills the row height. The row caps that height at the tallest
                // cell through IntrinsicSize.Min, or fixes it at 22dp in compact landscape, so
                // dividers do not stretch beyond the cells.
                VerticalDivider(color = DartsColors.borderSubtle)
            }
            SharedStatCell("100+", stats.count100Plus.toString(), isTablet, isCompactLandscape, Modifier.weight(1f))
            VerticalDivider(color = DartsColors.borderSubtle)
            SharedStatCell("140+", stats.count140Plus.toString(), isTablet, isCompactLandscape, Modifier.weight(1f))
            VerticalDivider(color = DartsColors.borderSubtle)
            SharedStatCell("180", stats.count180.toString(), isTablet, isCompactLandscape, Modifier.weight(1f))
        }
        HorizontalDivider(color = DartsColors.borderSubtle)
        // Bottom row: Match, Leg, Best
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .then(if (isCompactLandscape) Modifier.height(22.dp) else Modifier.height(IntrinsicSize.Min)),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // Locale.US forces a dot as the decimal separator on every device locale. For example,
            // a matchAverage of 45.678 renders as "Ø 45.68".
            SharedStatCell("Match", "Ø ${String.format(Locale.US, "%.2f", stats.matchAverage)}", isTablet, isCompactLandscape, Modifier.weight(1f))
            VerticalDivider(color = DartsColors.borderSubtle)
            SharedStatCell("Leg", "Ø ${String.format(Locale.US, "%.2f", stats.legAverage)}", isTablet, isCompactLandscape, Modifier.weight(1f), valueColor = DartsColors.textPrimary)
            VerticalDivider(color = DartsColors.borderSubtle)
            // A null bestLegDarts renders as "-"; a value such as 15 renders as "15".
            SharedStatCell("Best", "${stats.bestLegDarts ?: "-"}", isTablet, isCompactLandscape, Modifier.weight(1f))
        }
    }
}

/**
 * Chooses between two layouts. Compact landscape puts the label and value side by side on one
 * line; otherwise the label is stacked above the value, with sizes depending on isTablet.
 */
@Composable
private fun SharedStatCell(
    label: String,
    value: String,
    isTablet: Boolean,
    isCompactLandscape: Boolean = false,
    modifier: Modifier = Modifier,
    valueColor: Color = DartsColors.textPrimary
) {
    // Compact landscape: inline label / value row for the 22dp strip, so two rows fit
    // and the numbers stay legible.
    if (isCompactLandscape) {
        // The fixed 22dp matches the strip row height set for compact landscape, and the Row
        // centres the label and value vertically inside it.
        Row(
            modifier = modifier.height(22.dp).padding(horizontal = 3.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The trailing space in the text separates the label from the value without a Spacer.
            // Clip rather than ellipsis means an overlong label is simply cut at the cell edge.
            Text(
                text = "$label ",
                color = DartsColors.textSecondary,
                style = MaterialTheme.typography.bodySmall,
                fontSize = 10.sp,
                maxLines = 1,
                overflow = TextOverflow.Clip
            )
            Text(
                text = value,
                color = valueColor,
                style = MaterialTheme.typography.titleSmall,
                fontSize = 11.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Clip
            )
        }
    } else {
        // Vertical padding is 6dp on tablets and 4dp otherwise. This padding, together with the
        // font sizes below, decides the intrinsic height that the row and its dividers take.
        Column(
            modifier = modifier.padding(horizontal = 2.dp, vertical = if (isTablet) 6.dp else 4.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center
        ) {
            Text(
                text = label,
                style = MaterialTheme.typography.bodyMedium,
                fontSize = if (isTablet) 16.sp else 12.sp,
                color = DartsColors.textSecondary,
                maxLines = 1
            )
            // The value is clipped on one line, so a wide number such as an average is cut rather
            // than wrapped into a second line.
            Text(
                text = value,
                style = MaterialTheme.typography.titleMedium,
                fontSize = if (isTablet) 20.sp else 14.sp,
                color = valueColor,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Clip
            )
        }
    }
}

/**
 * Lays out four equal-weight columns: three dart cards followed by the visit-total badge, each
 * filling the row's height. Slot callbacks receive the slot index, 0 to 2, and are passed through
 * only when isInteractive allows it in the card.
 */
@Composable
fun SharedDartSlotsRow(
    darts: List<DartSegment?>,
    visitTotal: Int,
    isVisitBust: Boolean = false,
    isVisitCheckout: Boolean = false,
    // Callout that selects the label of the total badge.
    activeCallout: VisitCallout? = null,
    manualOverrides: Map<Int, DartSegment> = emptyMap(),
    correctingSlot: Int? = null,
    isTablet: Boolean = true,
    isLandscape: Boolean = false,
    // When true, render compact cards (tighter padding, smaller text).
    compactCards: Boolean = false,
    // When false, cards are read-only (no click, no clear or enter icon).
    isInteractive: Boolean = false,
    onSelectSlot: ((Int) -> Unit)? = null,
    onClearSlot: ((Int) -> Unit)? = null,
    modifier: Modifier = Modifier
) {
    // Card spacing is 6dp when compactCards is set, whatever the device, and otherwise 10dp on
    // tablets and 6dp elsewhere.
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(if (compactCards) 6.dp else if (isTablet) 10.dp else 6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Exactly three slots are always drawn. getOrNull turns missing entries into empty slots,
        // so a one-element darts list leaves slots 1 and 2 empty, and entries past index 2 are
        // ignored. Each callback is wrapped in a lambda that captures its slotIndex; a null
        // callback stays null, so the card gets no click handler.
        repeat(3) { slotIndex ->
            SharedDartSlotCard(
                slotIndex = slotIndex,
                dart = darts.getOrNull(slotIndex),
                isCorrecting = correctingSlot == slotIndex,
                isEdited = manualOverrides.containsKey(slotIndex),
                isTablet = isTablet,
                isLandscape = isLandscape,
                compactCards = compactCards,
                isInteractive = isInteractive,
                onCardClick = onSelectSlot?.let { { it(slotIndex) } },
                onClearClick = onClearSlot?.let { { it(slotIndex) } },
                modifier = Modifier.weight(1f).fillMaxHeight()
            )
        }
        // The badge has the same weight as a card, so it is as wide as one dart slot.
        SharedVisitTotalBadge(
            visitTotal = visitTotal,
            isVisitBust = isVisitBust,
            isVisitCheckout = isVisitCheckout,
            activeCallout = activeCallout,
            isTablet = isTablet,
            isLandscape = isLandscape,
            compactCards = compactCards,
            modifier = Modifier.weight(1f).fillMaxHeight()
        )
    }
}

/**
 * Draws one dart slot. Its border and background reflect the correcting, edited, filled or empty
 * state, and its centre shows the dart label, an entry icon or a dash. isInteractive defaults to
 * true here, but the row always passes its own value, which defaults to false.
 */
@Composable
private fun SharedDartSlotCard(
    slotIndex: Int,
    dart: DartSegment?,
    isCorrecting: Boolean,
    isEdited: Boolean,
    isTablet: Boolean,
    isLandscape: Boolean = false,
    compactCards: Boolean = false,
    // When false, the card is read-only: no click, no clear or enter icon.
    isInteractive: Boolean = true,
    onCardClick: (() -> Unit)? = null,
    onClearClick: (() -> Unit)? = null,
    modifier: Modifier = Modifier
) {
    val shape = RoundedCornerShape(12.dp)
    // Precedence runs correcting, then edited, then filled, then empty. A slot that is both being
    // corrected and edited therefore gets the full yellow border at 2dp.
    val borderColor = when {
        isCorrecting -> DartsColors.clubYellow
        isEdited -> DartsColors.clubYellow.copy(alpha = 0.75f)
        dart != null -> DartsColors.primaryContainer
        else -> DartsColors.borderSubtle
    }
    val borderWidth = when {
        isCorrecting -> 2.dp
        isEdited -> 1.5.dp
        dart != null -> 1.5.dp
        else -> 1.dp
    }
    // The background ignores isEdited: an edited but filled slot keeps the normal surface colour,
    // and only the border and pencil icon mark the edit.
    val bgColor = when {
        isCorrecting -> DartsColors.surfaceElevated
        dart != null -> DartsColors.surface
        else -> DartsColors.background
    }
    // clip comes before background so the fill follows the rounded corners. clickable comes before
    // padding so the padding area also responds to taps. The card is clickable only when
    // isInteractive is true and a callback exists.
    Box(
        modifier = modifier
            .clip(shape)
            .background(bgColor)
            .border(BorderStroke(borderWidth, borderColor), shape)
            .then(if (isInteractive && onCardClick != null) Modifier.clickable(onClick = onCardClick) else Modifier)
            // Compact cards use tighter horizontal padding.
            .padding(
                horizontal = if (compactCards) 4.dp else 8.dp,
                vertical = if (isTablet) 6.dp else if (isLandscape) 4.dp else 6.dp
            ),
        contentAlignment = Alignment.TopStart
    ) {
        // This row sits in the top-end corner, above the centred content, and holds the edited
        // marker and the clear button side by side.
        Row(
            modifier = Modifier.align(Alignment.TopEnd),
            horizontalArrangement = Arrangement.spacedBy(2.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The edited marker does not depend on isInteractive, so read-only cards still show
            // that a slot was changed by hand.
            if (isEdited) {
                Icon(
                    imageVector = Icons.Default.Edit,
                    contentDescription = "Edited",
                    modifier = Modifier.size(12.dp),
                    tint = DartsColors.clubYellow
                )
            }
            // The clear button needs all three conditions: an interactive card, a dart to remove
            // and a callback. Empty or read-only slots never show it.
            if (isInteractive && dart != null && onClearClick != null) {
                IconButton(
                    onClick = onClearClick,
                    modifier = Modifier.size(if (isTablet) 20.dp else 16.dp)
                ) {
                    Icon(
                        imageVector = Icons.Default.Close,
                        contentDescription = "Clear dart",
                        modifier = Modifier.size(if (isTablet) 15.dp else 13.dp),
                        tint = DartsColors.textMuted
                    )
                }
            }
        }
        Box(modifier = Modifier.align(Alignment.Center), contentAlignment = Alignment.Center) {
            if (dart != null) {
                Text(
                    text = dart.label,
                    color = when {
                        // sector 0 is checked first, so such a segment is drawn red even if it
                        // were also flagged as double or triple. A double is checked before a
                        // triple.
                        dart.sector == 0 -> DartsColors.bustRed
                        dart.isDouble -> DartsColors.checkoutGreenBright
                        dart.isTriple -> DartsColors.clubYellow
                        else -> DartsColors.textPrimary
                    },
                    fontSize = if (compactCards) 22.sp else if (isTablet) 36.sp else if (isLandscape) 21.sp else 24.sp,
                    fontWeight = FontWeight.Black,
                    textAlign = TextAlign.Center,
                    softWrap = false,
                    maxLines = 1,
                    style = MaterialTheme.typography.headlineLarge
                )
            } else if (isInteractive) {
                // An empty interactive slot shows an entry icon instead of a dash. The icon is
                // tinted yellow when this slot is the one being corrected, matching the yellow
                // border.
                Icon(
                    imageVector = Icons.Default.Edit,
                    contentDescription = "Enter dart",
                    modifier = Modifier.size(if (isTablet) 22.dp else 18.dp),
                    tint = if (isCorrecting) DartsColors.clubYellow else DartsColors.textMuted.copy(alpha = 0.6f)
                )
            } else {
                // A read-only empty slot shows a muted dash, sized 20sp unless the card is on a
                // tablet without compactCards.
                Text(
                    text = "-",
                    color = DartsColors.textMuted,
                    fontSize = if (compactCards) 20.sp else if (isTablet) 28.sp else 20.sp,
                    fontWeight = FontWeight.Bold,
                    softWrap = false,
                    maxLines = 1,
                    style = MaterialTheme.typography.headlineLarge
                )
            }
        }
    }
}

/**
 * Summarises the visit in a card-sized badge with a small label and a large value. Bust, checkout
 * and a 180 make the badge pulse and colour it strongly; otherwise the active callout chooses the
 * label.
 */
@Composable
private fun SharedVisitTotalBadge(
    visitTotal: Int,
    isVisitBust: Boolean,
    isVisitCheckout: Boolean,
    activeCallout: VisitCallout?,
    isTablet: Boolean,
    isLandscape: Boolean = false,
    compactCards: Boolean = false,
    modifier: Modifier = Modifier
) {
    // A bust total of 180 does not count as a maximum, because is180 requires that the visit is
    // not a bust.
    val is180 = !isVisitBust && visitTotal == 180
    val shouldPulse = isVisitBust || isVisitCheckout || is180
    // The transition is created every time. When shouldPulse is false, its target equals the
    // initial 1f, so it animates nothing, and the scale modifier also falls back to 1f.
    val pulse = rememberInfiniteTransition(label = "VisitTotalPulse")
    // tween(520) with RepeatMode.Reverse grows from 1.0 to 1.04 over 520ms and shrinks back over
    // the next 520ms, a full cycle of 1040ms.
    val pulseScale by pulse.animateFloat(
        initialValue = 1f,
        targetValue = if (shouldPulse) 1.04f else 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 520),
            repeatMode = RepeatMode.Reverse
        ),
        label = "VisitTotalPulseScale"
    )
    // The first matching case wins: checkout, then bust, then 180, and only then the callout type
    // in the order HighTon, TonFortyPlus, TonPlus. A null callout or any other type falls through
    // to "TOTAL".
    val badgeLabel = when {
        isVisitCheckout -> "GAME SHOT"
        isVisitBust -> "NO SCORE"
        is180 -> "MAXIMUM"
        activeCallout?.type == CalloutType.HighTon -> "HIGH TON"
        activeCallout?.type == CalloutType.TonFortyPlus -> "TON 40+"
        activeCallout?.type == CalloutType.TonPlus -> "TON+"
        else -> "TOTAL"
    }
    // Bust is checked before checkout here. A total of 95 with no flags shows "95" in yellow,
    // while a total of 0 or less shows "0" in the secondary text colour.
    val (badgeText, valueColor) = when {
        isVisitBust -> Pair("BUST", DartsColors.bustRed)
        isVisitCheckout -> Pair("OUT!", DartsColors.checkoutGreenBright)
        is180 -> Pair("180!", DartsColors.clubYellow)
        visitTotal > 0 -> Pair("$visitTotal", DartsColors.clubYellow)
        else -> Pair("0", DartsColors.textSecondary)
    }
    val shape = RoundedCornerShape(12.dp)
    // The border follows the same state order as the value text, with a primary-coloured border
    // for any positive non-special total.
    val borderColor = when {
        isVisitBust -> DartsColors.bustRed
        isVisitCheckout -> DartsColors.checkoutGreenBright
        is180 -> DartsColors.clubYellow
        visitTotal > 0 -> DartsColors.primary
        else -> DartsColors.borderSubtle
    }
    val borderWidth = if (shouldPulse) 2.5.dp else 1.5.dp
    // A positive ordinary total keeps the plain surface background; only bust, checkout and 180
    // change it.
    val backgroundColor = when {
        isVisitBust -> DartsColors.bustRed.copy(alpha = 0.16f)
        isVisitCheckout -> DartsColors.checkoutContainer.copy(alpha = 0.7f)
        is180 -> DartsColors.primaryContainer
        else -> DartsColors.surface
    }
    // scale is applied before clip and border, so the whole badge, border included, grows with the
    // pulse.
    Box(
        modifier = modifier
            .scale(if (shouldPulse) pulseScale else 1f)
            .clip(shape)
            .background(backgroundColor)
            .border(BorderStroke(borderWidth, borderColor), shape)
            // Same padding as SharedDartSlotCard.
            .padding(
                horizontal = if (compactCards) 4.dp else 8.dp,
                vertical = if (isTablet) 6.dp else if (isLandscape) 4.dp else 6.dp
            ),
        contentAlignment = Alignment.TopStart
    ) {
        // The label takes the state colour only while the badge pulses. In every other case it
        // stays in the secondary text colour, even when a callout label such as "TON+" is shown.
        Text(
            text = badgeLabel,
            color = if (shouldPulse) valueColor else DartsColors.textSecondary,
            style = MaterialTheme.typography.labelSmall,
            fontSize = if (compactCards) 9.sp else if (isTablet) 11.sp else if (isLandscape) 8.sp else 9.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
            softWrap = false,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.align(Alignment.TopStart)
        )
        // The value is centred in the badge, while the label stays pinned top-start. On tablets
        // without compactCards the value uses 36sp, the same as a dart label in a slot card.
        Text(
            text = badgeText,
            color = valueColor,
            style = MaterialTheme.typography.headlineLarge,
            fontSize = if (compactCards) 22.sp else if (isTablet) 36.sp else if (isLandscape) 21.sp else 25.sp,
            fontWeight = FontWeight.Black,
            textAlign = TextAlign.Center,
            softWrap = false,
            maxLines = 1,
            // Compact cards shift the total down slightly, below the label.
            modifier = Modifier
                .align(Alignment.Center)
                .padding(top = if (compactCards) 6.dp else 0.dp)
        )
    }
}
