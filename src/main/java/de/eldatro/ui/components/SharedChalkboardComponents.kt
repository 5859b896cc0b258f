/*
 * Draws a two-player darts scoreboard as a scrolling list of rows, plus a pulsing banner for a
 * visit callout. SharedChalkboardTable picks the row height, font size and centre width from the
 * device flags and the available height. It then hands these, with each ChalkboardRow, to
 * SharedChalkboardRowItem, which splits the row into a left player half, a fixed darts-count
 * column and a right player half. Each half places two SharedDiagonalStrikeCell cells, which draw
 * a diagonal chalk line over their text on request. SharedCalloutBanner stands apart from the
 * table: it maps the callout type to colours and an icon and animates only the border alpha.
 */
package de.eldatro.ui.components

import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bolt
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.EmojiEvents
import androidx.compose.material.icons.filled.GpsFixed
import androidx.compose.material.icons.filled.Whatshot
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import de.eldatro.domain.x01.CalloutType
import de.eldatro.domain.x01.ChalkboardRow
import de.eldatro.domain.x01.TurnThrow
import de.eldatro.domain.x01.VisitCallout
import de.eldatro.ui.theme.DartsColors

/**
 * Renders every row in order and keeps the newest row in view. The flags are checked in a fixed
 * order: isTablet wins over isCompactLandscape, and isTvCompactCenter wins over isTablet, but for
 * the centre column only. A null onThrowClick leaves every cell unclickable, and maxDartsLimit
 * only affects the highlight of the darts column.
 */
@Composable
fun SharedChalkboardTable(
    rows: List<ChalkboardRow>,
    maxDartsLimit: Int?,
    isTablet: Boolean = true,
    isCompactLandscape: Boolean = false,
    isTvCompactCenter: Boolean = false,
    minVisibleRows: Int? = null,
    onThrowClick: ((TurnThrow) -> Unit)? = null,
    modifier: Modifier = Modifier
) {
    // Remembered across recompositions, so the scroll position survives when the rows change.
    val listState = rememberLazyListState()

    // Scroll to the last row whenever the row count or the latest throws change
    val lastP1Throw = rows.lastOrNull()?.p1Throw
    val lastP2Throw = rows.lastOrNull()?.p2Throw
    // The keys include the last row's throws as well as the size, so filling in the second
    // player's throw on the existing last row also scrolls. Edits to earlier rows do not restart
    // the effect. Changing any key cancels a running scroll and starts a new one.
    LaunchedEffect(rows.size, lastP1Throw, lastP2Throw) {
        if (rows.isNotEmpty()) {
            // The index rows.size - 1 is valid only because the empty case is excluded just above.
            listState.animateScrollToItem(rows.size - 1)
        }
    }

    // BoxWithConstraints exposes maxHeight, which the adaptive row height below divides among the
    // requested rows.
    BoxWithConstraints(
        modifier = modifier
            .fillMaxWidth()
            .background(DartsColors.background)
    ) {
        // Row height adapts to the available height when minVisibleRows is given
        val baseRowHeight = when {
            isTablet -> 46.dp
            isCompactLandscape -> 28.dp
            else -> 34.dp
        }
        val baseFontSize = when {
            isTablet -> 30.sp
            isCompactLandscape -> 17.sp
            else -> 20.sp
        }

        // The adaptive branch needs a positive row count and a positive maxHeight under 4000.dp.
        // That bound also rejects the unbounded height given inside a vertically scrolling parent,
        // where the fixed base height is used instead. Example: maxHeight 400.dp with
        // minVisibleRows 10 gives 40.dp. With 20 rows it gives 20.dp, which is lifted to the 24.dp
        // floor, so only about 16 rows fit.
        val rowHeight = if (minVisibleRows != null && minVisibleRows > 0 && maxHeight > 0.dp && maxHeight < 4000.dp) {
            (maxHeight / minVisibleRows).coerceIn(24.dp, 44.dp)
        } else {
            baseRowHeight
        }
        // Repeats the same condition so that font and height always switch together. The font is
        // 64% of the row height in sp, clamped to 15–28. Example: 40.dp rows give 25.6.sp, and the
        // 24.dp floor gives 15.36.sp.
        val fontSize = if (minVisibleRows != null && minVisibleRows > 0 && maxHeight > 0.dp && maxHeight < 4000.dp) {
            (rowHeight.value * 0.64f).coerceIn(15f, 28f).sp
        } else {
            baseFontSize
        }

        // The centre width is fixed per device class and does not follow the adaptive row height.
        val centerColumnWidth = when {
            isTvCompactCenter -> 56.dp
            isTablet -> 78.dp
            else -> 54.dp
        }

        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            state = listState
        ) {
            // Rows are keyed by roundIndex, so each row's roundIndex must be unique, because
            // Compose throws on duplicate keys in a lazy list. Stable keys also let item state
            // follow its round when rows shift.
            items(
                count = rows.size,
                key = { index -> rows[index].roundIndex }
            ) { index ->
                SharedChalkboardRowItem(
                    row = rows[index],
                    maxDartsLimit = maxDartsLimit,
                    rowHeight = rowHeight,
                    fontSize = fontSize,
                    centerColumnWidth = centerColumnWidth,
                    onThrowClick = onThrowClick
                )
            }
        }
    }
}

/**
 * Lays out one round as two equally weighted player halves around a fixed-width centre column, so
 * both halves always get the same width whatever their text lengths.
 */
@Composable
private fun SharedChalkboardRowItem(
    row: ChalkboardRow,
    maxDartsLimit: Int?,
    rowHeight: androidx.compose.ui.unit.Dp,
    fontSize: androidx.compose.ui.unit.TextUnit,
    centerColumnWidth: androidx.compose.ui.unit.Dp,
    onThrowClick: ((TurnThrow) -> Unit)? = null
) {
    // Either throw may be null, for a round the player has not thrown yet. Every use below then
    // falls back to an empty string, the primary colour or no click handler.
    val p1Throw = row.p1Throw
    val p2Throw = row.p2Throw

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(rowHeight),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // ==============================================================================
        // LEFT PLAYER: Scored P1 | Remaining P1
        // ==============================================================================
        Row(
            modifier = Modifier
                .weight(1f)
                .fillMaxHeight()
                .then(
                    if (onThrowClick != null && p1Throw != null) {
                        // A handler is attached only when both the callback and this player's
                        // throw exist, so taps on empty halves do nothing.
                        Modifier.clickable { onThrowClick(p1Throw) }
                    } else Modifier
                ),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // ==============================================================================
            // CELL 1: Scored value, struck through once the remaining score is 180 or less
            // ==============================================================================
            val scoredText = if (row.isInitialRow) "" else (p1Throw?.scored?.toString() ?: "")
            // An initial row shows the starting score in the remaining cell and leaves the scored
            // cell blank. Its scored cell therefore never gets a strike line, even if a throw is
            // present.
            val remainingText = if (row.isInitialRow) row.initialScoreP1.toString() else (p1Throw?.remainingAfter?.toString() ?: "")
            // The test uses the remaining score after the throw, but the line is drawn on the
            // scored cell. For example, remainingAfter 170 strikes the scored value, while 181
            // does not.
            val showP1Checkout = p1Throw != null && p1Throw.remainingAfter <= 180
            // A bust changes only the scored cell's colour; the remaining cell stays in the
            // primary text colour.
            val p1Color = if (p1Throw?.isBust == true) DartsColors.bustRed else DartsColors.textPrimary

            SharedDiagonalStrikeCell(
                text = scoredText,
                strikeThrough = showP1Checkout,
                textColor = p1Color,
                fontSize = fontSize,
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight()
            )

            // ==============================================================================
            // CELL 2: Remaining value
            // ==============================================================================
            SharedDiagonalStrikeCell(
                text = remainingText,
                strikeThrough = row.p1StrikeThrough,
                textColor = DartsColors.textPrimary,
                fontSize = fontSize,
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight()
            )
        }

        // ==============================================================================
        // CENTER: darts count
        // ==============================================================================
        val isMaxDarts = maxDartsLimit != null && row.dartCount == maxDartsLimit
        // The count is highlighted only when it equals maxDartsLimit exactly. A null limit never
        // highlights, and counts above the limit show in the normal colours.
        Box(
            modifier = Modifier
                .width(centerColumnWidth)
                .fillMaxHeight()
                .background(if (isMaxDarts) DartsColors.primaryContainer else DartsColors.surfaceElevated),
            contentAlignment = Alignment.Center
        ) {
            // Background, text colour and weight all switch on the same flag, so the highlight
            // reads as one state.
            Text(
                text = row.dartCount.toString(),
                color = if (isMaxDarts) DartsColors.clubYellow else DartsColors.textSecondary,
                fontSize = fontSize,
                fontWeight = if (isMaxDarts) FontWeight.Bold else FontWeight.Medium,
                style = MaterialTheme.typography.titleLarge
            )
        }

        // ==============================================================================
        // RIGHT PLAYER: Scored P2 | Remaining P2
        // ==============================================================================
        Row(
            modifier = Modifier
                .weight(1f)
                .fillMaxHeight()
                .then(
                    if (onThrowClick != null && p2Throw != null) {
                        Modifier.clickable { onThrowClick(p2Throw) }
                    } else Modifier
                ),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // ==============================================================================
            // CELL 1: Scored value, struck through once the remaining score is 180 or less
            // ==============================================================================
            val scoredText = if (row.isInitialRow) "" else (p2Throw?.scored?.toString() ?: "")
            // The rules of the left half apply here to the second player's throw and
            // initialScoreP2; for example, remainingAfter 180 strikes the scored cell.
            val remainingText = if (row.isInitialRow) row.initialScoreP2.toString() else (p2Throw?.remainingAfter?.toString() ?: "")
            val showP2Checkout = p2Throw != null && p2Throw.remainingAfter <= 180
            val p2Color = if (p2Throw?.isBust == true) DartsColors.bustRed else DartsColors.textPrimary

            SharedDiagonalStrikeCell(
                text = scoredText,
                strikeThrough = showP2Checkout,
                textColor = p2Color,
                fontSize = fontSize,
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight()
            )

            // ==============================================================================
            // CELL 2: Remaining value
            // ==============================================================================
            SharedDiagonalStrikeCell(
                text = remainingText,
                strikeThrough = row.p2StrikeThrough,
                textColor = DartsColors.textPrimary,
                fontSize = fontSize,
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight()
            )
        }
    }
}

/**
 * Centres one line of text in the cell and, when asked, draws a chalk line corner to corner over
 * it. Empty text never gets a line, which keeps the blank cells of unthrown or initial rows clear.
 */
@Composable
private fun SharedDiagonalStrikeCell(
    text: String,
    strikeThrough: Boolean,
    textColor: androidx.compose.ui.graphics.Color,
    fontSize: androidx.compose.ui.unit.TextUnit,
    modifier: Modifier = Modifier
) {
    val lineColor = DartsColors.chalkStrike

    Box(
        modifier = modifier
            .drawWithContent {
                // Drawing the content first puts the line on top of the text rather than beneath
                // it.
                drawContent()
                if (strikeThrough && text.isNotEmpty()) {
                    // Strike-through from bottom-left (x=0, y=h) up to top-right (x=w, y=0)
                    drawLine(
                        color = lineColor,
                        start = Offset(0f, size.height),
                        end = Offset(size.width, 0f),
                        strokeWidth = 2.dp.toPx()
                    )
                }
            },
        contentAlignment = Alignment.Center
    ) {
        // maxLines 1 keeps the text within the row height; a value too wide for the cell is
        // clipped rather than wrapped.
        Text(
            text = text,
            color = textColor,
            fontSize = fontSize,
            textAlign = TextAlign.Center,
            maxLines = 1,
            style = MaterialTheme.typography.titleLarge
        )
    }
}

/**
 * Shows one callout as a bordered card whose border fades in and out for as long as the banner
 * stays in composition. The click handler is optional; without it the card ignores taps.
 */
@Composable
fun SharedCalloutBanner(
    callout: VisitCallout,
    isTablet: Boolean = true,
    isLandscape: Boolean = false,
    onClick: (() -> Unit)? = null,
    modifier: Modifier = Modifier
) {
    // The transition belongs to this composable, so the pulse restarts from its initial value each
    // time the banner enters composition.
    val infiniteTransition = rememberInfiniteTransition(label = "CalloutPulse")
    // The alpha runs from 0.65 to 1.0 over 550 ms and back, one full pulse every 1100 ms. Reading
    // it through the delegate recomposes the banner on each animation frame.
    val pulseAlpha by infiniteTransition.animateFloat(
        initialValue = 0.65f,
        targetValue = 1.0f,
        animationSpec = infiniteRepeatable(
            animation = tween(550),
            repeatMode = RepeatMode.Reverse
        ),
        label = "CalloutBorderAlpha"
    )

    // This when has no else branch, so adding a CalloutType forces a new case here and in the icon
    // mapping below. Only the border uses the pulsing alpha; the background keeps a steady 0.96.
    val (bgColor, borderColor, headlineColor) = when (callout.type) {
        // Match and game shots share their colours and differ only in icon. A high finish switches
        // the headline from green to yellow.
        CalloutType.MatchShot -> {
            Triple(
                DartsColors.checkoutContainer.copy(alpha = 0.96f),
                DartsColors.checkoutGreenBright.copy(alpha = pulseAlpha),
                if (callout.isHighFinish) DartsColors.clubYellow else DartsColors.checkoutGreenBright
            )
        }
        CalloutType.GameShot -> {
            Triple(
                DartsColors.checkoutContainer.copy(alpha = 0.96f),
                DartsColors.checkoutGreenBright.copy(alpha = pulseAlpha),
                if (callout.isHighFinish) DartsColors.clubYellow else DartsColors.checkoutGreenBright
            )
        }
        CalloutType.Bust -> {
            Triple(
                Color(0xFF450A0A).copy(alpha = 0.96f),
                DartsColors.bustRed.copy(alpha = pulseAlpha),
                DartsColors.bustRed
            )
        }
        CalloutType.Max180 -> {
            Triple(
                DartsColors.clubBlue.copy(alpha = 0.96f),
                DartsColors.clubYellow.copy(alpha = pulseAlpha),
                DartsColors.clubYellow
            )
        }
        // The three ton grades share Max180's colours but get a different icon below.
        CalloutType.HighTon, CalloutType.TonFortyPlus, CalloutType.TonPlus -> {
            Triple(
                DartsColors.clubBlue.copy(alpha = 0.96f),
                DartsColors.clubYellow.copy(alpha = pulseAlpha),
                DartsColors.clubYellow
            )
        }
    }

    val calloutIcon = when (callout.type) {
        CalloutType.MatchShot -> Icons.Default.EmojiEvents
        CalloutType.GameShot -> Icons.Default.GpsFixed
        CalloutType.Bust -> Icons.Default.Close
        CalloutType.Max180 -> Icons.Default.Whatshot
        CalloutType.HighTon, CalloutType.TonFortyPlus, CalloutType.TonPlus -> Icons.Default.Bolt
    }

    Surface(
        modifier = modifier.then(
            if (onClick != null) Modifier.clickable { onClick() } else Modifier
        ),
        shape = RoundedCornerShape(14.dp),
        color = bgColor,
        shadowElevation = 18.dp,
        border = BorderStroke(2.5.dp, borderColor)
    ) {
        // Size choices check isTablet before isLandscape, so a tablet in landscape uses the tablet
        // values.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(
                    horizontal = if (isTablet) 18.dp else 14.dp,
                    vertical = if (isTablet) 10.dp else if (isLandscape) 6.dp else 8.dp
                ),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Because of the weight, the subline is measured first and keeps its width. This group
            // then takes only the space that remains, with fill = false so it does not stretch,
            // and a long headline is ellipsized.
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier.weight(1f, fill = false)
            ) {
                // The icon is decorative, with a null contentDescription, so the headline text
                // carries the meaning.
                Icon(
                    imageVector = calloutIcon,
                    contentDescription = null,
                    modifier = Modifier.size(if (isTablet) 24.dp else 18.dp),
                    tint = headlineColor
                )
                Text(
                    text = callout.headline,
                    color = headlineColor,
                    fontSize = if (isTablet) 20.sp else if (isLandscape) 14.sp else 15.sp,
                    fontWeight = FontWeight.Black,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.titleMedium
                )
            }
            // Keeps a fixed gap between headline and subline even when SpaceBetween has no slack
            // left.
            Spacer(Modifier.width(10.dp))
            Text(
                text = callout.subline,
                color = DartsColors.textPrimary,
                fontSize = if (isTablet) 15.sp else if (isLandscape) 12.sp else 13.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.labelLarge
            )
        }
    }
}
