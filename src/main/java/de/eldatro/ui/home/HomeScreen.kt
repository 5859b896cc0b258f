/*
 * Builds the home screen from one composable that owns the page state and small private cards that
 * draw from it. HomeScreen keeps the selected tab, the vision-sheet flag and both bull-out
 * switches in saveable state. The two switch values go down into the X01 setup card and the league
 * card, and their changes come back up through callbacks, so both tabs always show the same
 * values. Each page is composed inside a saveable state holder keyed by the page, so fields saved
 * within a page survive a switch to another tab. The X01 setup card rebuilds its X01Config from
 * its fields on every recomposition and hands that config to onStartMatch. HomeCard, SectionTitle,
 * ChoiceChips and SwitchRow give the cards a shared look.
 */
package de.eldatro.ui.home

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cast
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.PrimaryTabRow
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import de.eldatro.domain.league.ActiveLeagueMatch
import de.eldatro.domain.x01.InMode
import de.eldatro.domain.x01.MatchFormatMode
import de.eldatro.domain.x01.OutMode
import de.eldatro.domain.x01.X01Config
import de.eldatro.domain.x01.X01MatchState
import de.eldatro.ui.theme.DartsColors
import de.eldatro.ui.tv.TvPresentationManager
import de.eldatro.ui.vision.VisionSetupBottomSheet
import de.eldatro.vision.VisionSession

/**
 * Home screen: a top bar (board pill, vision setup, cast) over the HomeSubPage tabs. Overview
 * resumes or cancels the active match and shows the update card, X01Setup builds an X01Config for
 * a free match, Tournaments shows the league card. The two bull-out switches are shared by the
 * X01 setup and the league card.
 */
@Composable
fun HomeScreen(
    hasActiveMatch: Boolean,
    matchState: X01MatchState,
    visionSession: VisionSession,
    tvPresentationManager: TvPresentationManager,
    onResume: () -> Unit,
    onCancelMatch: () -> Unit,
    onStartMatch: (X01Config) -> Unit,
    onStartLeagueMatch: (X01Config, ActiveLeagueMatch) -> Unit,
) {
    // The enum value is kept by rememberSaveable, so the open tab survives a configuration change.
    var subPage by rememberSaveable { mutableStateOf(HomeSubPage.Overview) }
    var showVisionSheet by rememberSaveable { mutableStateOf(false) }
    // The switch is hoisted here, not into a card, so the X01 Setup and Tournaments tabs read and
    // write the same value. It starts from the default X01Config.
    var bullOutBeforeMatch by rememberSaveable { mutableStateOf(X01Config().bullOutBeforeMatch) }
    // The switch starts on only when the default X01Config has any round limit. X01SetupCard maps
    // the switch back to 17 or null, so a different default limit would come back as 17.
    var bullOutAfter51Darts by rememberSaveable { mutableStateOf(X01Config().maxRounds != null) }
    // A bound reference to the manager, passed as the Cast button's onClick.
    val openCastSettings: () -> Unit = tvPresentationManager::openCastSettings
    // Keeps each page's saved fields while another tab is shown.
    val pageStateHolder = rememberSaveableStateHolder()

    // The top bar stacks the title row over the tab row. The page column applies innerPadding, so
    // its content starts below that bar.
    Scaffold(
        containerColor = DartsColors.background,
        topBar = {
            Column {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 24.dp, vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    // weight(1f) gives the title all leftover width, which pushes the pill and the
                    // two buttons to the right end of the row.
                    Text(
                        text = "EldaTro",
                        style = MaterialTheme.typography.titleLarge,
                        color = DartsColors.clubYellow,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier.weight(1f)
                    )
                    BoardSelectorTopPill()
                    // Only raises the flag. The sheet itself is composed after the Scaffold.
                    OutlinedButton(onClick = { showVisionSheet = true }) {
                        // The icon has no content description because the text beside it already
                        // names the button.
                        Icon(Icons.Default.Videocam, contentDescription = null, modifier = Modifier.size(18.dp))
                        Spacer(modifier = Modifier.width(6.dp))
                        Text("Vision Setup")
                    }
                    OutlinedButton(onClick = openCastSettings) {
                        Icon(Icons.Default.Cast, contentDescription = null, modifier = Modifier.size(18.dp))
                        Spacer(modifier = Modifier.width(6.dp))
                        Text("Cast")
                    }
                }
                // The selected index is the enum ordinal. This works because the tabs below are
                // emitted in entries order, which is ordinal order.
                PrimaryTabRow(
                    selectedTabIndex = subPage.ordinal,
                    containerColor = DartsColors.surfaceDim,
                    contentColor = DartsColors.clubYellow
                ) {
                    HomeSubPage.entries.forEach { page ->
                        Tab(
                            selected = subPage == page,
                            onClick = { subPage = page },
                            text = {
                                Text(
                                    text = when (page) {
                                        // The when is exhaustive over HomeSubPage, so a new entry
                                        // needs a tab label here before the code compiles.
                                        HomeSubPage.Overview -> "Overview"
                                        HomeSubPage.X01Setup -> "X01 Setup"
                                        HomeSubPage.Tournaments -> "Tournaments"
                                    },
                                    fontWeight = FontWeight.SemiBold
                                )
                            }
                        )
                    }
                }
            }
        }
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .verticalScroll(rememberScrollState())
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // Saved values inside the page are stored under the page's name. Returning to a tab
            // restores them, for example the player names typed into X01 Setup. Renaming an entry
            // drops what was saved under the old key.
            pageStateHolder.SaveableStateProvider(subPage.name) {
                // Only the selected page is composed; the other pages keep only their saved
                // values.
                when (subPage) {
                    HomeSubPage.Overview -> {
                        // matchState is read only by ActiveMatchCard. With no active match, the
                        // card that offers new and tournament matches is shown instead.
                        if (hasActiveMatch) {
                            ActiveMatchCard(matchState = matchState, onResume = onResume, onCancelMatch = onCancelMatch)
                        } else {
                            // Both buttons only switch the tab; neither starts anything.
                            NoActiveMatchCard(
                                onNewMatch = { subPage = HomeSubPage.X01Setup },
                                onTournaments = { subPage = HomeSubPage.Tournaments }
                            )
                        }
                        // The banner is shown with or without a match. It gets the match flag and
                        // the same cancel callback that the active-match card uses.
                        UpdateBannerCard(hasActiveMatch = hasActiveMatch, onCancelActiveMatch = onCancelMatch)
                    }
                    // The setup card gets the hoisted bull-out values and setters, so a toggle
                    // here also shows on the Tournaments tab.
                    HomeSubPage.X01Setup -> X01SetupCard(
                        bullOutBeforeMatch = bullOutBeforeMatch,
                        bullOutAfter51Darts = bullOutAfter51Darts,
                        onBullOutBeforeMatchChange = { bullOutBeforeMatch = it },
                        onBullOutAfter51DartsChange = { bullOutAfter51Darts = it },
                        onStartMatch = onStartMatch
                    )
                    HomeSubPage.Tournaments -> {
                        // This card repeats the two switches for league play and writes the same
                        // variables as X01 Setup.
                        HomeCard {
                            SectionTitle("Bull-Out")
                            BullOutSwitches(
                                bullOutBeforeMatch = bullOutBeforeMatch,
                                bullOutAfter51Darts = bullOutAfter51Darts,
                                onBullOutBeforeMatchChange = { bullOutBeforeMatch = it },
                                onBullOutAfter51DartsChange = { bullOutAfter51Darts = it }
                            )
                        }
                        // The league card receives the current switch values and reports a claimed
                        // match through onStartLeagueMatch.
                        LeagueBoardCard(
                            bullOutBeforeMatch = bullOutBeforeMatch,
                            bullOutAfter51Darts = bullOutAfter51Darts,
                            onStartLeagueMatch = onStartLeagueMatch,
                            expandedByDefault = true
                        )
                    }
                }
            }
        }
    }

    // The sheet sits outside the Scaffold, and its dismiss callback clears the flag. The flag is
    // saveable, so an open sheet reopens after a configuration change.
    if (showVisionSheet) {
        VisionSetupBottomSheet(
            visionSession = visionSession,
            onDismiss = { showVisionSheet = false }
        )
    }
}

/**
 * The match in progress: names, remaining scores, sets/legs, and the resume and cancel buttons.
 */
@Composable
private fun ActiveMatchCard(
    matchState: X01MatchState,
    onResume: () -> Unit,
    onCancelMatch: () -> Unit
) {
    // The summary, player names and sets mode all come from the config the match was started with.
    val config = matchState.config
    // highlighted gives this card the elevated surface and the yellow border.
    HomeCard(highlighted = true) {
        Text(
            text = "Active Match",
            style = MaterialTheme.typography.titleMedium,
            color = DartsColors.clubYellow,
            fontWeight = FontWeight.Bold
        )
        Text(
            text = "${config.formatSummary} • ${config.rulesSummary}",
            style = MaterialTheme.typography.bodyMedium,
            color = DartsColors.textSecondary
        )
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            // The list index is the player index that the match state uses. If activePlayer is 1,
            // the second name turns yellow and remainingScore(1) is shown beneath it.
            listOf(config.player1Name, config.player2Name).forEachIndexed { index, name ->
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = name,
                        style = MaterialTheme.typography.titleMedium,
                        color = if (matchState.activePlayer == index) DartsColors.clubYellow else DartsColors.textPrimary,
                        fontWeight = FontWeight.Bold
                    )
                    Text(
                        text = matchState.remainingScore(index).toString(),
                        style = MaterialTheme.typography.headlineLarge,
                        color = DartsColors.textPrimary
                    )
                }
            }
        }
        // Indexes 0 and 1 are player 1 and player 2, as in the score row above.
        val legs = matchState.legsWonInCurrentSet
        // In sets mode a state with sets 1:0 and legs 2:1 reads "Sets 1:0 • Legs 2:1". Otherwise
        // only "Legs 2:1" is shown.
        Text(
            text = if (config.isSetsMode) {
                "Sets ${matchState.setsWon[0]}:${matchState.setsWon[1]} • Legs ${legs[0]}:${legs[1]}"
            } else {
                "Legs ${legs[0]}:${legs[1]}"
            },
            style = MaterialTheme.typography.bodyLarge,
            color = DartsColors.textSecondary,
            fontWeight = FontWeight.SemiBold
        )
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            Button(
                onClick = onResume,
                colors = ButtonDefaults.buttonColors(
                    containerColor = DartsColors.clubYellow,
                    contentColor = DartsColors.onPrimary
                )
            ) {
                Icon(Icons.Default.PlayArrow, contentDescription = null)
                Spacer(modifier = Modifier.width(8.dp))
                Text("Resume Match", fontWeight = FontWeight.Bold)
            }
            // Cancel only calls back; any confirmation or teardown is left to the caller.
            OutlinedButton(onClick = onCancelMatch) {
                Text("Cancel Match", color = DartsColors.bustRed)
            }
        }
    }
}

/**
 * Shown on Overview when no match is active. Its two buttons move the user to the X01 Setup tab or
 * the Tournaments tab.
 */
@Composable
private fun NoActiveMatchCard(
    onNewMatch: () -> Unit,
    onTournaments: () -> Unit
) {
    HomeCard {
        Text(
            text = "No active match",
            style = MaterialTheme.typography.titleMedium,
            color = DartsColors.textPrimary,
            fontWeight = FontWeight.Bold
        )
        Text(
            text = "Set up a free X01 match or start a tournament match.",
            style = MaterialTheme.typography.bodyMedium,
            color = DartsColors.textSecondary
        )
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            Button(
                onClick = onNewMatch,
                colors = ButtonDefaults.buttonColors(
                    containerColor = DartsColors.clubYellow,
                    contentColor = DartsColors.onPrimary
                )
            ) {
                Text("New X01 Match", fontWeight = FontWeight.Bold)
            }
            OutlinedButton(onClick = onTournaments) {
                Text("Tournament Matches")
            }
        }
    }
}

/**
 * Free-match setup over the fields of X01Config. A blank name falls back to "Player 1" / "Player
 * 2"; the 51-dart switch sets maxRounds to 17, or null for no limit.
 */
@Composable
private fun X01SetupCard(
    bullOutBeforeMatch: Boolean,
    bullOutAfter51Darts: Boolean,
    onBullOutBeforeMatchChange: (Boolean) -> Unit,
    onBullOutAfter51DartsChange: (Boolean) -> Unit,
    onStartMatch: (X01Config) -> Unit
) {
    // A fresh default config is built on every recomposition, but rememberSaveable uses it only
    // for each field's first value.
    val defaults = X01Config()
    // These fields are saved inside the page's state provider, so they survive tab switches and
    // configuration changes.
    var player1Name by rememberSaveable { mutableStateOf(defaults.player1Name) }
    var player2Name by rememberSaveable { mutableStateOf(defaults.player2Name) }
    var baseScore by rememberSaveable { mutableIntStateOf(defaults.baseScore) }
    var inMode by rememberSaveable { mutableStateOf(defaults.inMode) }
    var outMode by rememberSaveable { mutableStateOf(defaults.outMode) }
    var formatMode by rememberSaveable { mutableStateOf(defaults.formatMode) }
    var legs by rememberSaveable { mutableIntStateOf(defaults.legs) }
    var sets by rememberSaveable { mutableIntStateOf(defaults.sets) }

    // The config is rebuilt from the current fields on every recomposition, so the summary text
    // and the Start button always agree. A name of "  " trims to blank and becomes "Player 1".
    // Legs and sets are both passed whatever the format mode.
    val config = X01Config(
        baseScore = baseScore,
        inMode = inMode,
        outMode = outMode,
        formatMode = formatMode,
        legs = legs,
        sets = sets,
        player1Name = player1Name.trim().ifBlank { "Player 1" },
        player2Name = player2Name.trim().ifBlank { "Player 2" },
        bullOutBeforeMatch = bullOutBeforeMatch,
        maxRounds = if (bullOutAfter51Darts) 17 else null
    )

    HomeCard {
        SectionTitle("Players")
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            OutlinedTextField(
                value = player1Name,
                onValueChange = { player1Name = it },
                label = { Text("Player 1") },
                singleLine = true,
                modifier = Modifier.weight(1f)
            )
            OutlinedTextField(
                value = player2Name,
                onValueChange = { player2Name = it },
                label = { Text("Player 2") },
                singleLine = true,
                modifier = Modifier.weight(1f)
            )
        }

        SectionTitle("Start Score")
        // The start score offers only these three values. A default outside them would leave no
        // chip selected until one is tapped.
        ChoiceChips(listOf(301, 501, 701), baseScore, { it.toString() }) { baseScore = it }

        SectionTitle("Check-In")
        ChoiceChips(InMode.entries, inMode, { it.displayName }) { inMode = it }

        SectionTitle("Check-Out")
        ChoiceChips(OutMode.entries, outMode, { it.displayName }) { outMode = it }

        SectionTitle("Format")
        ChoiceChips(MatchFormatMode.entries, formatMode, { it.displayName }) { formatMode = it }
        // The leg count runs from 1 to 11, so a value of 3 reads "3 Legs" and 1 reads "1 Leg".
        ChoiceChips((1..11).toList(), legs, { if (it == 1) "1 Leg" else "$it Legs" }) { legs = it }
        // The set chips are shown in every format mode; formatMode and sets are stored side by
        // side.
        ChoiceChips((1..5).toList(), sets, { if (it == 1) "1 Set" else "$it Sets" }) { sets = it }

        SectionTitle("Bull-Out")
        // The callbacks go straight up to HomeScreen; this card keeps no copy of the bull-out
        // values.
        BullOutSwitches(
            bullOutBeforeMatch = bullOutBeforeMatch,
            bullOutAfter51Darts = bullOutAfter51Darts,
            onBullOutBeforeMatchChange = onBullOutBeforeMatchChange,
            onBullOutAfter51DartsChange = onBullOutAfter51DartsChange
        )

        // Previews the summary of the exact config the Start button would send.
        Text(
            text = "${config.formatSummary} • ${config.rulesSummary}",
            style = MaterialTheme.typography.bodyMedium,
            color = DartsColors.textSecondary
        )
        // The click sends the config from the latest composition, so it carries the current fields
        // and switches.
        Button(
            onClick = { onStartMatch(config) },
            modifier = Modifier
                .fillMaxWidth()
                .height(52.dp),
            shape = RoundedCornerShape(12.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = DartsColors.clubYellow,
                contentColor = DartsColors.onPrimary
            )
        ) {
            Icon(Icons.Default.PlayArrow, contentDescription = null)
            Spacer(modifier = Modifier.width(8.dp))
            Text("Start Match", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
        }
    }
}

@Composable
private fun BullOutSwitches(
    bullOutBeforeMatch: Boolean,
    bullOutAfter51Darts: Boolean,
    onBullOutBeforeMatchChange: (Boolean) -> Unit,
    onBullOutAfter51DartsChange: (Boolean) -> Unit
) {
    // The first switch maps to bullOutBeforeMatch in the config.
    SwitchRow(
        label = "Bull-out before match",
        description = "A bull-out decides who starts the match",
        checked = bullOutBeforeMatch,
        onCheckedChange = onBullOutBeforeMatchChange
    )
    // 17 rounds of three darts is 51 darts. When this switch is on, X01SetupCard sets maxRounds to
    // 17.
    SwitchRow(
        label = "Bull-out after 51 darts",
        description = "A leg still open after 17 rounds is decided by a bull-out",
        checked = bullOutAfter51Darts,
        onCheckedChange = onBullOutAfter51DartsChange
    )
}

/**
 * A whole-row switch; the row carries the toggle, so tapping its label switches it.
 */
@Composable
private fun SwitchRow(
    label: String,
    description: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit
) {
    // The whole row is the single toggle target with the Switch role, so tapping the label or the
    // description flips the value.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .toggleable(value = checked, role = Role.Switch, onValueChange = onCheckedChange)
            .padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(text = label, style = MaterialTheme.typography.bodyLarge, color = DartsColors.textPrimary)
            Text(text = description, style = MaterialTheme.typography.bodySmall, color = DartsColors.textSecondary)
        }
        // With a null onCheckedChange the Switch takes no clicks of its own, so one tap cannot
        // toggle the value twice.
        Switch(checked = checked, onCheckedChange = null)
    }
}

/**
 * Draws one chip per option in a wrapping row. Selection is decided by equality, so if selected is
 * not among the options, no chip is marked.
 */
@Composable
private fun <T> ChoiceChips(
    options: List<T>,
    selected: T,
    label: (T) -> String,
    onSelect: (T) -> Unit
) {
    FlowRow(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        // The tapped option goes to onSelect, and the chip is marked only after the caller changes
        // selected and the row recomposes.
        options.forEach { option ->
            FilterChip(
                selected = option == selected,
                onClick = { onSelect(option) },
                label = {
                    Text(
                        text = label(option),
                        fontWeight = if (option == selected) FontWeight.Bold else FontWeight.Normal
                    )
                }
            )
        }
    }
}

/**
 * A bold small label that heads each group of controls in a card.
 */
@Composable
private fun SectionTitle(text: String) {
    Text(
        text = text,
        style = MaterialTheme.typography.labelLarge,
        color = DartsColors.textSecondary,
        fontWeight = FontWeight.Bold
    )
}

/**
 * highlighted switches the card to the elevated surface with a 1.5 dp yellow border. Otherwise the
 * card gets the plain surface with a 1 dp subtle border.
 */
@Composable
private fun HomeCard(
    highlighted: Boolean = false,
    content: @Composable () -> Unit
) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        color = if (highlighted) DartsColors.surfaceElevated else DartsColors.surface,
        border = BorderStroke(if (highlighted) 1.5.dp else 1.dp, if (highlighted) DartsColors.clubYellow else DartsColors.borderSubtle)
    ) {
        // The content is placed in a padded column with 12 dp spacing, so the composables a card
        // emits stack vertically.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            content()
        }
    }
}
