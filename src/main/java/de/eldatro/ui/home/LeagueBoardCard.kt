/*
 * Renders the league panel of the home screen and a compact board picker. Both read the selected
 * board, sync state, id of the match being claimed and last action error from flows on
 * LeagueClient. While LeagueBoardCard is on screen it polls LeagueClient for fresh tournament
 * state. It splits the loaded state into matches for the selected board, drawn as
 * FeaturedBoardMatchCard, and other open matches, drawn as OpenTournamentMatchRow in a collapsible
 * list. Every start tap goes to LeagueClient.claimAndStartMatch with the two bull-out flags and
 * onStartLeagueMatch. The chips here and BoardSelectorTopPill both call LeagueClient.selectBoard,
 * so they share one boardNumber flow and always agree.
 */
package de.eldatro.ui.home

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.EmojiEvents
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.SportsScore
import androidx.compose.material.icons.filled.TabletAndroid
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import de.eldatro.domain.league.ActiveLeagueMatch
import de.eldatro.domain.league.LeagueMatchSummary
import de.eldatro.domain.league.LeagueSyncState
import de.eldatro.domain.x01.X01Config
import de.eldatro.league.LeagueClient
import de.eldatro.ui.theme.DartsColors

import kotlinx.coroutines.delay

/**
 * Club-local League Board Dashboard card showing sync state and active polled matches.
 */
@Composable
fun LeagueBoardCard(
    bullOutBeforeMatch: Boolean,
    bullOutAfter51Darts: Boolean,
    onStartLeagueMatch: (X01Config, ActiveLeagueMatch) -> Unit,
    expandedByDefault: Boolean = false,
    modifier: Modifier = Modifier
) {
    // Each collectAsState recomposes the card when LeagueClient emits, so board changes made
    // elsewhere, such as in BoardSelectorTopPill, show up here without passing any parameters.
    val boardNumber by LeagueClient.boardNumber.collectAsState()
    val syncState by LeagueClient.syncState.collectAsState()
    val claimingMatchId by LeagueClient.claimingMatchId.collectAsState()
    val actionError by LeagueClient.actionError.collectAsState()
    // The flag is saved across configuration changes. It is only the user's choice, and the list
    // can still be forced open further down even when this is false.
    var showOtherMatches by rememberSaveable { mutableStateOf(expandedByDefault) }

    // Initial refresh with loading indicator, then silent polling every 5 seconds
    LaunchedEffect(Unit) {
        // The loop below never exits on its own. It stops only when the LaunchedEffect is
        // cancelled as the card leaves composition, with cancellation raised at delay. The Unit
        // key keeps a recomposition from restarting the loop, and a new board selection does not
        // reset its timing.
        LeagueClient.refreshState(true)
        while (true) {
            delay(5000)
            LeagueClient.refreshState(false)
        }
    }

    // Only 1 to 6 count as a coupled board, and 0 is free play, as the chips below select. Any
    // other value is also shown as uncoupled.
    val isCoupled = boardNumber in 1..6
    // The flow value is copied to a local val so the when and the is-checks below can smart-cast
    // it. A delegated property cannot be smart-cast.
    val state = syncState
    val loadedState = state as? LeagueSyncState.Loaded

    // When the state is not Loaded, both lists fall back to empty through orEmpty. This hides the
    // featured card and the open-match section while loading, idle or in error.
    val matchesForMyClient = loadedState?.matchesForBoard(boardNumber).orEmpty()
    val unassignedMatches = loadedState?.unassignedOrOtherMatches(boardNumber).orEmpty()
    // A featured match changes the outer surface to the elevated colour with a thicker yellow
    // border. It also changes the header text of the open-match list.
    val hasFeaturedMatch = matchesForMyClient.isNotEmpty()

    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        color = if (hasFeaturedMatch) DartsColors.surfaceElevated else DartsColors.surface,
        border = BorderStroke(if (hasFeaturedMatch) 1.5.dp else 1.dp, if (hasFeaturedMatch) DartsColors.clubYellow else DartsColors.borderSubtle)
    ) {
        // All sections are stacked with 12 dp gaps: the header, device banner, board chips,
        // optional error, then the match content.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // Header & Refresh Row
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                // The weight lets the title block take the spare width, so the refresh button
                // stays at the right edge and long text is clipped instead of pushing it out.
                Row(
                    modifier = Modifier.weight(1f),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    Icon(
                        imageVector = Icons.Default.EmojiEvents,
                        contentDescription = null,
                        modifier = Modifier.size(22.dp),
                        tint = DartsColors.clubYellow
                    )
                    Column(verticalArrangement = Arrangement.Top) {
                        // The title names the coupled board, or shows a generic coupling prompt
                        // when the tablet is in free play.
                        Text(
                            text = if (isCoupled) "Tungsten Club Live • Board $boardNumber" else "Tungsten Club Live • Board Coupling",
                            style = MaterialTheme.typography.titleMedium,
                            color = DartsColors.textPrimary,
                            fontWeight = FontWeight.Bold
                        )
                        // Used as an expression, this when has to cover every LeagueSyncState
                        // case. In the Loaded case the count picks singular or plural: a size of 1
                        // gives "1 open match", and a size of 3 gives "3 open matches".
                        val description = when (state) {
                            is LeagueSyncState.Loaded -> {
                                val tourney = state.activeTournament
                                if (tourney != null) {
                                    "${tourney.name} • ${state.openMatches.size} open ${if (state.openMatches.size == 1) "match" else "matches"}"
                                } else {
                                    "Connected to tungsten-club.example • No active tournament"
                                }
                            }
                            is LeagueSyncState.Loading -> "Syncing with api.tungsten-club.example…"
                            is LeagueSyncState.Error -> state.message
                            // Idle is matched by equality, not with is, so it is used here as a
                            // single object value.
                            LeagueSyncState.Idle -> "Select a board to sync live tournament matches"
                        }
                        // The line is kept to one line with an ellipsis, so a long error message
                        // cannot push down the rest of the card. Errors get the warning colour.
                        Text(
                            text = description,
                            style = MaterialTheme.typography.bodyMedium,
                            color = if (state is LeagueSyncState.Error) DartsColors.bogeyOrange else DartsColors.textSecondary,
                            maxLines = 1,
                            softWrap = false,
                            overflow = TextOverflow.Ellipsis
                        )
                    }
                }

                // A manual refresh passes true, unlike the silent polling. This lets the Loading
                // state swap the icon for a spinner inside the same button.
                IconButton(onClick = { LeagueClient.refreshState(true) }) {
                    if (state is LeagueSyncState.Loading) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(18.dp),
                            strokeWidth = 2.dp,
                            color = DartsColors.clubYellow
                        )
                    } else {
                        Icon(
                            imageVector = Icons.Default.Refresh,
                            contentDescription = "Refresh Tournament State",
                            tint = DartsColors.textSecondary
                        )
                    }
                }
            }

            // Device info and status banner
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(10.dp),
                color = DartsColors.surfaceDim,
                border = BorderStroke(1.dp, DartsColors.borderSubtle)
            ) {
                // The banner shows the device badge from LeagueClient on the left and the coupling
                // status on the right. The green tint marks a coupled board.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 12.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween
                ) {
                    Row(
                        modifier = Modifier.weight(1f),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        Icon(
                            imageVector = Icons.Default.TabletAndroid,
                            contentDescription = null,
                            modifier = Modifier.size(16.dp),
                            tint = if (isCoupled) DartsColors.checkoutGreenBright else DartsColors.textSecondary
                        )
                        Text(
                            text = "Tablet: ${LeagueClient.deviceBadgeText}",
                            style = MaterialTheme.typography.bodySmall,
                            color = DartsColors.textSecondary,
                            maxLines = 1,
                            softWrap = false,
                            overflow = TextOverflow.Ellipsis
                        )
                    }
                    Text(
                        text = if (isCoupled) "Coupled: Board $boardNumber" else "Free Play",
                        style = MaterialTheme.typography.labelMedium,
                        color = if (isCoupled) DartsColors.checkoutGreenBright else DartsColors.textSecondary,
                        fontWeight = FontWeight.Bold
                    )
                }
            }

            // Board selector chips
            FlowRow(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                // The chips cover 0 for free play and boards 1 to 6, the same range that isCoupled
                // accepts. Selection is read back from the boardNumber flow, not kept locally.
                FilterChip(
                    selected = boardNumber == 0,
                    onClick = { LeagueClient.selectBoard(0) },
                    label = {
                        Text(
                            text = "Free Play",
                            fontWeight = if (boardNumber == 0) FontWeight.Bold else FontWeight.Normal
                        )
                    }
                )
                for (b in 1..6) {
                    FilterChip(
                        selected = boardNumber == b,
                        onClick = { LeagueClient.selectBoard(b) },
                        label = {
                            Text(
                                text = "Board $b",
                                fontWeight = if (boardNumber == b) FontWeight.Bold else FontWeight.Normal
                            )
                        }
                    )
                }
            }

            // Action error message
            if (actionError != null) {
                // The fallback to an empty string is needed because actionError is delegated and
                // cannot be smart-cast to non-null after the check above.
                Text(
                    text = actionError ?: "",
                    style = MaterialTheme.typography.bodyMedium,
                    color = DartsColors.bustRed
                )
            }

            // Main content of matches
            if (loadedState != null && loadedState.activeTournament != null) {
                // Only a Loaded state with an active tournament reaches this point. Each match for
                // this board gets its own featured card, so two matches assigned to the same board
                // show two cards.
                if (matchesForMyClient.isNotEmpty()) {
                    for (summary in matchesForMyClient) {
                        // A card shows its spinner only when the shared claimingMatchId equals its
                        // own id. The buttons of other cards stay enabled during a claim.
                        FeaturedBoardMatchCard(
                            match = summary,
                            boardNumber = boardNumber,
                            isClaiming = claimingMatchId == summary.id,
                            onStartClick = {
                                LeagueClient.claimAndStartMatch(
                                    summary,
                                    bullOutBeforeMatch,
                                    bullOutAfter51Darts,
                                    onStartLeagueMatch
                                )
                            }
                        )
                    }
                } else if (isCoupled && loadedState.openMatches.isEmpty()) {
                    // The completion note appears only for a coupled board when the tournament has
                    // no open matches at all. Free play shows nothing in that case.
                    Text(
                        text = "All matches in ${loadedState.activeTournament?.name} are completed.",
                        style = MaterialTheme.typography.bodyMedium,
                        color = DartsColors.checkoutGreenBright
                    )
                }

                // Collapsible list of other open tournament matches
                if (unassignedMatches.isNotEmpty()) {
                    HorizontalDivider(color = DartsColors.borderSubtle)

                    // An uncoupled tablet offers matches as if for Board 1, unless the match
                    // already names a board, which is handled below.
                    val defaultBoardLabel = if (isCoupled) "Board $boardNumber" else "Board 1"
                    // The list is forced open when a coupled board has nothing assigned, so the
                    // matches it could take are visible without a tap.
                    val showListContent = showOtherMatches || (isCoupled && matchesForMyClient.isEmpty())

                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.SpaceBetween
                    ) {
                        Text(
                            text = if (matchesForMyClient.isNotEmpty())
                                "Other Open Matches (${unassignedMatches.size})"
                            else
                                "Open Tournament Matches (${unassignedMatches.size})",
                            style = MaterialTheme.typography.labelLarge,
                            color = DartsColors.textSecondary
                        )

                        // The click stores the inverse of what is currently shown, not of the
                        // saved flag. When the list is forced open, a tap stores false, so the
                        // list is collapsed once the forced condition ends.
                        OutlinedButton(
                            onClick = { showOtherMatches = !showListContent },
                            contentPadding = PaddingValues(horizontal = 12.dp, vertical = 4.dp),
                            modifier = Modifier.height(32.dp)
                        ) {
                            Text(
                                text = if (showListContent) "Hide" else "Show (${unassignedMatches.size})",
                                fontSize = 12.sp
                            )
                            Spacer(modifier = Modifier.width(4.dp))
                            Icon(
                                imageVector = if (showListContent) Icons.Filled.ExpandLess else Icons.Filled.ExpandMore,
                                contentDescription = null,
                                modifier = Modifier.size(16.dp)
                            )
                        }
                    }

                    if (showListContent) {
                        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            // At most 12 rows are drawn. With 20 open matches, the header still
                            // says 20 but only the first 12 appear.
                            for (summary in unassignedMatches.take(12)) {
                                // On a coupled tablet every row targets its own board. In free
                                // play, a match that already has a board targets that board, and
                                // an unassigned match targets Board 1.
                                val targetLabel = if (summary.boardNumber != null && !isCoupled) {
                                    "Board ${summary.boardNumber}"
                                } else {
                                    defaultBoardLabel
                                }

                                OpenTournamentMatchRow(
                                    match = summary,
                                    targetBoardLabel = targetLabel,
                                    isClaiming = claimingMatchId == summary.id,
                                    onClaimClick = {
                                        LeagueClient.claimAndStartMatch(
                                            summary,
                                            bullOutBeforeMatch,
                                            bullOutAfter51Darts,
                                            onStartLeagueMatch
                                        )
                                    }
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Draws one match assigned to the selected board: stage, base score, legs format and players, with
 * a full-width start button. It holds no state of its own. The button is disabled and shows a
 * spinner while isClaiming is true, and each tap is passed straight to onStartClick.
 */
@Composable
fun FeaturedBoardMatchCard(
    match: LeagueMatchSummary,
    boardNumber: Int,
    isClaiming: Boolean,
    onStartClick: () -> Unit
) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        color = DartsColors.surfaceDim,
        border = BorderStroke(1.5.dp, DartsColors.clubYellow)
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                // The stage label is upper-cased here, while OpenTournamentMatchRow shows it
                // unchanged.
                Text(
                    text = "ASSIGNED TO BOARD $boardNumber • ${match.stageDisplayLabel.uppercase()}",
                    style = MaterialTheme.typography.labelLarge,
                    fontWeight = FontWeight.Bold,
                    color = DartsColors.clubYellow
                )
                Text(
                    text = "${match.baseScore} • Best of ${match.bestOfLegs}",
                    style = MaterialTheme.typography.bodyMedium,
                    color = DartsColors.textSecondary
                )
            }

            Text(
                text = "${match.playerAName} vs ${match.playerBName}",
                style = MaterialTheme.typography.titleLarge,
                color = DartsColors.textPrimary,
                fontWeight = FontWeight.Bold
            )

            Button(
                onClick = onStartClick,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(52.dp),
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = DartsColors.clubYellow,
                    contentColor = DartsColors.onPrimary
                ),
                enabled = !isClaiming
            ) {
                // Both branches add the same 8 dp spacer, so the button text stays in the same
                // place whether the spinner or the play icon is shown.
                if (isClaiming) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(18.dp),
                        strokeWidth = 2.dp,
                        color = DartsColors.onPrimary
                    )
                    Spacer(modifier = Modifier.width(8.dp))
                } else {
                    Icon(imageVector = Icons.Default.PlayArrow, contentDescription = null)
                    Spacer(modifier = Modifier.width(8.dp))
                }
                Text(
                    text = "START BOARD $boardNumber MATCH",
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Bold
                )
            }
        }
    }
}

/**
 * Draws one row of the open-match list: players and stage on the left, and a start button on the
 * right. The button is disabled while this match is being claimed, or when the match sits on a
 * board other than the target label.
 */
@Composable
private fun OpenTournamentMatchRow(
    match: LeagueMatchSummary,
    targetBoardLabel: String,
    isClaiming: Boolean,
    onClaimClick: () -> Unit
) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        color = DartsColors.surfaceDim,
        border = BorderStroke(1.dp, DartsColors.borderSubtle)
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            Column(
                modifier = Modifier
                    .weight(1f)
                    .padding(end = 10.dp),
                verticalArrangement = Arrangement.spacedBy(2.dp)
            ) {
                Text(
                    text = "${match.playerAName} vs ${match.playerBName}",
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.SemiBold,
                    color = DartsColors.textPrimary,
                    maxLines = 1,
                    softWrap = false,
                    overflow = TextOverflow.Ellipsis
                )
                
                // The legs score is shown only for matches that already have a board. Unassigned
                // ones show "Unassigned" in the secondary colour.
                val boardDesc = if (match.boardNumber != null) "Board ${match.boardNumber} (${match.legsA}:${match.legsB})" else "Unassigned"
                Text(
                    text = "${match.stageDisplayLabel} • Best of ${match.bestOfLegs} • $boardDesc",
                    style = MaterialTheme.typography.bodyMedium,
                    color = if (match.boardNumber != null) DartsColors.clubYellow else DartsColors.textSecondary,
                    fontSize = 13.sp
                )
            }

            // The check compares the target label with the same "Board N" text built by the
            // caller. Example: coupled to board 2, a match on board 4 gives "Board 2" against
            // "Board 4", so the button is disabled and reads "On B4". In free play the caller sets
            // the label to the match's own board, so this is always false there.
            val isClaimedByOther = match.boardNumber != null && targetBoardLabel != "Board ${match.boardNumber}"
            // An unassigned match has a null board, so it is never treated as claimed by another
            // board. Only an active claim can disable it.
            val isActionEnabled = !isClaiming && !isClaimedByOther

            OutlinedButton(
                onClick = onClaimClick,
                contentPadding = PaddingValues(horizontal = 12.dp, vertical = 6.dp),
                enabled = isActionEnabled
            ) {
                // During a claim the label is replaced by the spinner alone, without a spacer, so
                // the compact button keeps its size.
                if (isClaiming) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(16.dp),
                        strokeWidth = 2.dp,
                        color = DartsColors.clubYellow
                    )
                } else {
                    Text(
                        text = if (isClaimedByOther) "On B${match.boardNumber}" else "Start ($targetBoardLabel)",
                        fontWeight = FontWeight.Bold,
                        fontSize = 13.sp
                    )
                }
            }
        }
    }
}

/**
 * Compact board picker. It shows the current coupling and opens a menu with free play and boards 1
 * to 6. It reads and writes the same LeagueClient.boardNumber as LeagueBoardCard, so a choice here
 * also changes that card's chips and matches.
 */
@Composable
fun BoardSelectorTopPill(
    modifier: Modifier = Modifier
) {
    val boardNumber by LeagueClient.boardNumber.collectAsState()
    // The open state of the menu is saved across configuration changes, so a rotation keeps an
    // open menu open.
    var expanded by rememberSaveable { mutableStateOf(false) }
    val isCoupled = boardNumber in 1..6

    // The Box anchors the DropdownMenu to the pill, so the menu opens from the pill's top-start
    // corner.
    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        Surface(
            onClick = { expanded = true },
            shape = RoundedCornerShape(10.dp),
            color = if (isCoupled) DartsColors.primaryContainer else DartsColors.surfaceDim,
            border = BorderStroke(1.dp, if (isCoupled) DartsColors.clubYellow else DartsColors.borderSubtle)
        ) {
            Row(
                modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                Icon(
                    imageVector = Icons.Default.SportsScore,
                    contentDescription = "Select Board",
                    modifier = Modifier.size(18.dp),
                    tint = if (isCoupled) DartsColors.clubYellow else DartsColors.textSecondary
                )
                // A coupled board also shows LeagueClient.shortTag after the board number. Free
                // play shows only the fixed label.
                Text(
                    text = if (isCoupled) "Board $boardNumber • #${LeagueClient.shortTag}" else "Board: Free Play",
                    style = MaterialTheme.typography.labelLarge,
                    color = DartsColors.textPrimary,
                    fontWeight = FontWeight.Bold
                )
            }
        }

        DropdownMenu(
            expanded = expanded,
            onDismissRequest = { expanded = false }
        ) {
            // This item is a disabled title with a no-op click, so tapping it neither closes the
            // menu nor selects a board.
            DropdownMenuItem(
                text = {
                    Text(
                        text = "Club Board Assignments",
                        style = MaterialTheme.typography.labelMedium,
                        color = DartsColors.textSecondary,
                        fontWeight = FontWeight.Bold
                    )
                },
                onClick = {},
                enabled = false
            )

            HorizontalDivider(color = DartsColors.borderSubtle)

            DropdownMenuItem(
                text = {
                    Text(
                        text = "Free Play (Uncoupled)",
                        fontWeight = if (boardNumber == 0) FontWeight.Bold else FontWeight.Normal
                    )
                },
                onClick = {
                    expanded = false
                    LeagueClient.selectBoard(0)
                }
            )

            // The same 1 to 6 range as isCoupled and the card's chips. A board outside that range
            // cannot be picked here.
            for (b in 1..6) {
                DropdownMenuItem(
                    text = {
                        Text(
                            text = "Board $b",
                            fontWeight = if (boardNumber == b) FontWeight.Bold else FontWeight.Normal
                        )
                    },
                    onClick = {
                        expanded = false
                        LeagueClient.selectBoard(b)
                    }
                )
            }
        }
    }
}
