package de.eldatro.ui.x01

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import de.eldatro.domain.x01.BullOutHit
import de.eldatro.ui.theme.DartsColors

import java.util.Locale

@Composable
private fun BullOutArenaResultLog(
    rounds: List<BullOutRound>,
    isTablet: Boolean,
    isCompactLandscape: Boolean,
    modifier: Modifier = Modifier,
) {
    // Each cell's height comes from here. Tablet cells are 32.dp and phone cells 22.dp. This
    // height includes the vertical padding set in ResultCell.
    val rowHeight = if (isTablet) 32.dp else 22.dp
    val cellPad = if (isTablet) 10.dp else 4.dp
    // The log sits on a translucent background (alpha 0.78) with a faint white edge, so content
    // behind it stays partly visible.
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
            LazyColumn(modifier = Modifier.fillMaxSize()) {
                // Newest round is listed first; asReversed gives a reversed view, not a copy. The
                // key must be unique per round, as LazyColumn rejects duplicate keys, so two
                // rounds with the same roundNumber would fail at runtime.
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
    // The round title in compact landscape drops to 8.sp, one step below the 9.sp used elsewhere,
    // to fit the smaller log.
    val sizeSeq = if (compact) 8.sp else 9.sp
    Column(modifier = Modifier.fillMaxWidth()) {
        Text(
            text = title,
            color = DartsColors.textMuted,
            fontSize = sizeSeq,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.labelSmall,
            modifier = Modifier.padding(vertical = 4.dp),
        )
        Row(modifier = Modifier.fillMaxWidth()) {
            // The cell widths are fixed: 74 + 74 + 104 = 252.dp per row. On narrow screens the row
            // does not shrink. Long labels are cut by ResultCell's single-line ellipsis.
            ResultCell(text = left, width = 74.dp, height = rowHeight, pad = cellPad, compact = compact)
            ResultCell(text = right, width = 74.dp, height = rowHeight, pad = cellPad, compact = compact)
            ResultCell(text = result, width = 104.dp, height = rowHeight, pad = cellPad, compact = compact)
        }
    }
}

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
            // With maxLines = 1 and Ellipsis, labels longer than the fixed cell width are
            // truncated, never wrapped, so every row keeps the height passed in.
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

@Composable
private fun BullOutPlayerResultCard(
    isTablet: Boolean,
    isCompactLandscape: Boolean,
    statusBadgeText: String,
    statusBadgeColor: Color,
    playerName: String,
    hit: BullOutHit?,
    distanceMm: Double?,
    segmentLabel: String?,
    isActiveThrower: Boolean,
    onOverrideHit: (BullOutHit) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Only the waiting, non-active branch below uses this value. The active branch draws
    // clubYellow directly.
    val borderColor = if (isActiveThrower) {
        DartsColors.clubYellow
    } else {
        statusBadgeColor.copy(alpha = 0.65f)
    }
    // Background stays neutral — no extra active-state tint.
    val cardBg = DartsColors.surface
    // The marker colour is picked from the literal names "FIRST" and "SECOND". Any other
    // playerName, including a real display name, falls back to clubYellow.
    val markerColor = when (playerName) {
        "FIRST" -> DartsColors.museumBlueSoft
        "SECOND" -> DartsColors.missRed
        else -> DartsColors.clubYellow
    }
    // The border is chosen in this order: the active thrower always gets the yellow outline, even
    // with a recorded hit. A player still waiting (hit == null) gets the status-tinted outline. A
    // recorded, inactive card gets no extra border. The 1.dp padding after the border keeps the
    // card content off the stroke.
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
            // Same as isActiveThrower. The texts below switch between the prompt and the waiting
            // message on it.
            val isActive = isActiveThrower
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
                when (hit) {
                    // With no hit recorded, the active thrower sees a prompt in club yellow. The
                    // other player sees a muted waiting message.
                    null -> Text(
                        text = if (isActive) "Throw 1 dart at Bull…" else "Waiting for throw…",
                        color = if (isActive) {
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
                        // The distance line appears only when a measurement exists. Locale.US
                        // forces a decimal point whatever the device locale, so 3.14159 shows as
                        // "3.1 mm from center".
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
                    // For a miss, the main line and sub-line are each kept to one line, so the
                    // card's layout stays the same whether or not a distance or board label is
                    // present.
                    BullOutHit.Outside -> {
                        val dist = distanceMm?.let {
                            String.format(Locale.US, "%.1f mm", it)
                        } ?: "OUTSIDE"
                        // Blank labels and the literal "Outside" are dropped, so the sub-line
                        // never repeats the main line's OUTSIDE wording.
                        val board = segmentLabel
                            ?.takeIf { it.isNotBlank() && it != "Outside" }
                        // The main line includes the distance only when one was measured.
                        // Otherwise it reads the fixed "OUTSIDE BULL".
                        val mainLine = if (distanceMm != null) {
                            "OUTSIDE — $dist"
                        } else {
                            "OUTSIDE BULL"
                        }
                        // The sub-line uses whatever is known. For example, with board "S20" and
                        // 42.37 mm it reads "S20 (42.4 mm from bull)". With only the board it
                        // reads "Hit S20". With only the distance it reads "42.4 mm from bull
                        // center". With neither it reads the fixed ring text.
                        val subLine = when {
                            board != null && distanceMm != null ->
                                "$board ($dist from bull)"
                            board != null -> "Hit $board"
                            distanceMm != null -> "$dist from bull center"
                            else -> "Outside bull ring"
                        }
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
            val modifier2 = Modifier.fillMaxWidth()
            val hArrangement2 = Arrangement.spacedBy(4.dp)
            Row(
                modifier = modifier2,
                horizontalArrangement = hArrangement2,
                verticalAlignment = Alignment.Top,
            ) {
                // The pill order is fixed: 50, 25, then Miss. A Miss override records
                // BullOutHit.Outside.
                val hitOptions = listOf(
                    BullOutHit.Bull50 to "50",
                    BullOutHit.SingleBull25 to "25",
                    BullOutHit.Outside to "Miss",
                )
                // Every tap reports its option, including a tap on the pill that is already
                // selected. Any deduplication is left to onOverrideHit.
                hitOptions.forEach { (optionHit, pillLabel) ->
                    val isSelected = hit == optionHit
                    // This when has no else branch, so it must cover every BullOutHit value.
                    // Adding a new value requires a colour here and in the container choice below.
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
                    // weight(1f) splits the row width evenly across the three pills, whatever
                    // their label length.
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
