/*
 * Holds the screen state of an X01 darts match and turns keypad, single-dart, bull-out and vision
 * detection input into calls on X01Engine, whose returned X01MatchState replaces the current one.
 * Every change to the match goes through setMatchState, which writes a snapshot to the bound file
 * and, for league matches, reports newly added turns and a newly decided winner through
 * replaceable callbacks. Scores are staged in typedScoreText or in three single-dart slots,
 * checked against the active player's remaining score with X01Checkouts, and then committed,
 * sometimes after a prompt asking how many darts finished the leg. Vision events are turned into
 * one action by VisionTurnReconciler and applied to the same staged slots. Derived getters build
 * the live score, callouts and TV display from the current state and staged input.
 */
package de.eldatro.ui.x01

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import com.obveno.vision.protocol.DetectionEvent
import com.obveno.vision.protocol.Turn
import de.eldatro.domain.league.ActiveLeagueMatch
import de.eldatro.domain.x01.BullOutHit
import de.eldatro.domain.x01.DartSegment
import de.eldatro.domain.x01.KeypadMode
import de.eldatro.domain.x01.LiveScoreDisplay
import de.eldatro.domain.x01.PersistedMatchSnapshot
import de.eldatro.domain.x01.TurnThrow
import de.eldatro.domain.x01.TvDisplayState
import de.eldatro.domain.x01.TvDisplayStateMapper
import de.eldatro.domain.x01.VisionAutoScoreAction
import de.eldatro.domain.x01.VisionThrowMapper
import de.eldatro.domain.x01.VisionTurnReconciler
import de.eldatro.domain.x01.VisitCallout
import de.eldatro.domain.x01.X01Checkouts
import de.eldatro.domain.x01.X01Config
import de.eldatro.domain.x01.X01Engine
import de.eldatro.domain.x01.X01MatchState
import de.eldatro.domain.x01.X01MatchStateCodec
import de.eldatro.league.LeagueClient
import java.io.File

/**
 * Public properties are backed by Compose snapshot state, so composables that read them recompose
 * on change; the three match fields can be changed from outside only through the methods below,
 * which route them through the private setters.
 */
class X01ViewModel : ViewModel() {
    /**
     * Written directly only by bindPersistence when restoring; every other change goes through
     * setMatchState so persistence and league sync run.
     */
    private var _matchState by mutableStateOf(X01MatchState())
    val matchState: X01MatchState get() = _matchState

    private var _hasActiveMatch by mutableStateOf(false)
    val hasActiveMatch: Boolean get() = _hasActiveMatch

    private var _activeLeagueMatch by mutableStateOf<ActiveLeagueMatch?>(null)
    val activeLeagueMatch: ActiveLeagueMatch? get() = _activeLeagueMatch

    /**
     * Called with the new turn each time a league match's throw list grows by exactly one; it is a
     * public nullable var, so it can be replaced or set to null to stop reporting.
     */
    var onLeagueTurnCommitted: ((ActiveLeagueMatch, X01MatchState, TurnThrow) -> Unit)? =
        { active, state, turn -> LeagueClient.reportTurn(active, state, turn) }

    /**
     * Receives the final counts for player 0 and player 1, sets in sets mode and legs otherwise,
     * once a league match gets a winner.
     */
    var onLeagueMatchFinished: ((ActiveLeagueMatch, Int, Int) -> Unit)? =
        { active, legsA, legsB -> LeagueClient.reportMatchFinished(active.matchId, legsA, legsB) }

    /**
     * True while startNewMatch or cancelMatch reset the state, so the reset itself is not reported
     * to the league as a turn or a finish.
     */
    private var suppressLeagueTurnSync: Boolean = false

    /**
     * Keeps the previous state so the league sync can compare before and after; the snapshot is
     * written before any league callback runs.
     */
    private fun setMatchState(value: X01MatchState) {
        val prev = _matchState
        _matchState = value
        persistSnapshotIfBound()
        notifyLeagueSyncOnStateChange(prev, value)
    }

    private fun setHasActiveMatch(value: Boolean) {
        _hasActiveMatch = value
        persistSnapshotIfBound()
    }

    private fun setActiveLeagueMatch(value: ActiveLeagueMatch?) {
        _activeLeagueMatch = value
        persistSnapshotIfBound()
    }

    /**
     * Does nothing while suppressed or when no league match is active.
     */
    private fun notifyLeagueSyncOnStateChange(previous: X01MatchState, current: X01MatchState) {
        if (suppressLeagueTurnSync) return
        val league = activeLeagueMatch ?: return

        // Only growth by exactly one throw counts as a new turn, and the reported throw is the
        // last one in the list; a shrinking list or one of the same size is not reported.
        if (current.allThrows.size == previous.allThrows.size + 1) {
            current.allThrows.lastOrNull()?.let { newThrow ->
                onLeagueTurnCommitted?.invoke(league, current, newThrow)
            }
        }

        // Fires only on the change from no winner to a winner. Example: in sets mode with setsWon
        // [3, 1] it reports 3 and 1; an index missing from the list is reported as 0.
        if (previous.matchWinner == null && current.matchWinner != null) {
            val legsA = if (current.config.isSetsMode) current.setsWon.getOrElse(0) { 0 }
            else current.totalLegsWon.getOrElse(0) { 0 }
            val legsB = if (current.config.isSetsMode) current.setsWon.getOrElse(1) { 0 }
            else current.totalLegsWon.getOrElse(1) { 0 }
            onLeagueMatchFinished?.invoke(league, legsA, legsB)
        }
    }

    // --- Persistence: Match-Snapshot überlebt Activity-Rekreation / Prozess-Neustart ---
    private var persistenceFile: File? = null

    /**
     * Only the first call binds a file; later calls are ignored. A saved snapshot is restored only
     * when no match is active in memory, and a missing, blank or undecodable file leaves the state
     * unchanged.
     */
    fun bindPersistence(file: File) {
        if (persistenceFile != null) return
        persistenceFile = file
        if (!hasActiveMatch && file.exists()) {
            runCatching {
                val text = file.readText()
                if (text.isNotBlank()) X01MatchStateCodec.decode(text)
                else null
            }.getOrNull()?.let { snap ->
                _activeLeagueMatch = snap.activeLeagueMatch
                _matchState = snap.matchState
                _hasActiveMatch = snap.hasActiveMatch
            }
        }
    }

    /**
     * Runs after each change to the match, the active flag or the league match; keypad, shortcut
     * and dialog state are not part of the snapshot. Any exception while writing is discarded by
     * runCatching.
     */
    private fun persistSnapshotIfBound() {
        val file = persistenceFile ?: return
        runCatching {
            file.parentFile?.let { parent ->
                if (!parent.exists()) parent.mkdirs()
            }
            val text = X01MatchStateCodec.encode(
                PersistedMatchSnapshot(
                    hasActiveMatch = hasActiveMatch,
                    matchState = matchState,
                    activeLeagueMatch = activeLeagueMatch
                )
            )
            // Writes to a sibling .tmp file first and renames it over the target, so the target is
            // replaced in one step when the rename succeeds.
            val tmp = File(file.parentFile, file.name + ".tmp")
            tmp.writeText(text)
            // If the rename fails, the text is written straight to the target and the temp file is
            // removed.
            if (!tmp.renameTo(file)) {
                file.writeText(text)
                tmp.delete()
            }
        }
    }

    /**
     * Starts on the whole-turn numpad; startNewMatch switches to AutoScoring only when vision is
     * enabled.
     */
    var keypadMode by mutableStateOf(KeypadMode.TurnNumpad)
        private set

    // null = nutze Geräterstandard (2 auf Phone, 4 auf Tablet), 0..4 = manuelles Override.
    var shortcutColumnsOverride by mutableStateOf<Int?>(null)
        private set

    /**
     * Example: on a phone an override of 4 is coerced to 2; on a tablet with no override the
     * result is 4; an override of 0 gives 0 on either device.
     */
    fun effectiveShortcutColumns(isTablet: Boolean): Int {
        val deviceDefault = if (isTablet) 4 else 2
        return (shortcutColumnsOverride ?: deviceDefault).coerceIn(0, deviceDefault)
    }

    // Konfigurierbare Schnellzahlen für Aufnahme-Scores.
    var shortcutValues by mutableStateOf(
        listOf(26, 41, 45, 60, 81, 85, 100, 140, 57, 76, 83, 95, 55, 125, 133, 180)
    )
        private set

    // Checkout-Vorschläge in der Live-Anzeige an/aus.
    var showCheckouts by mutableStateOf(true)
        private set

    /**
     * Forwarded unchanged to VisionThrowMapper.evaluateLiveScoreAndCheckout together with the
     * staged darts.
     */
    var deductLiveDarts by mutableStateOf(true)
        private set

    // "80+" Statistik-Badge an/aus.
    var show80PlusStat by mutableStateOf(false)
        private set

    var keyboardVisible by mutableStateOf(true)
        private set

    // Touch-Numpad Rohwert
    var typedScoreText by mutableStateOf("")
        private set

    // Single-Dart-Slots
    var singleDarts by mutableStateOf(listOf<DartSegment?>(null, null, null))
        private set
    /**
     * Preset multiplier per slot; it is applied when a sector is pressed for that slot and reset
     * to 1 whenever the slot is cleared.
     */
    var singleMultipliers by mutableStateOf(listOf(1, 1, 1)) // 1 Single, 2 Double, 3 Triple
        private set
    /**
     * Slot the next sector press fills; it advances by one after each dart that does not finish
     * the visit.
     */
    var activeSingleDartSlot by mutableIntStateOf(0)
        private set

    // Dart-Korrektur im Vision-Modus
    var manualDartOverrides by mutableStateOf(mapOf<Int, DartSegment>())
        private set
    /**
     * Slot currently open in the correction picker, or null; selecting the same slot again closes
     * it.
     */
    var correctingDartSlot by mutableStateOf<Int?>(null)
        private set
    var correctionMultiplier by mutableIntStateOf(1)
        private set

    /**
     * Set instead of committing when a typed or shortcut score exactly finishes and could be done
     * in fewer than three darts; cleared on confirm, dismiss, new match or cancel.
     */
    var pendingCheckout by mutableStateOf<PendingCheckoutPrompt?>(null)
        private set

    // Dialog-States
    var editingThrow by mutableStateOf<TurnThrow?>(null)
        private set
    var editingShortcutIndex by mutableStateOf<Int?>(null)
        private set
    var showSetsLegsDialog by mutableStateOf(false)
        private set
    var showSettingsSheet by mutableStateOf(false)
        private set
    var showVisionSetupSheet by mutableStateOf(false)
        private set
    var showTvPreviewDialog by mutableStateOf(false)
        private set

    // Turn-Zyklus-Tracking für Vision-Auto-Committing
    var visionTurnCommittedForCurrentVisit by mutableStateOf(false)
        private set

    /**
     * Board coordinates of the darts in the latest vision turn, used for the TV display; cleared
     * with the staged input and on takeout, manual reset or an empty turn.
     */
    var currentVisionCoords by mutableStateOf<List<Pair<Float, Float>>>(emptyList())
        private set

    // Letzter bestätigter Wurf für die Fullscreen-Callout-Anzeige (überlebt Input-Reset).
    var lastCommittedCallout by mutableStateOf<VisitCallout?>(null)
        private set

    /**
     * Throw count of the last bull-out dart taken from vision, handed to every reconcile call;
     * reset to 0 on takeout, manual reset, an empty turn and on new or cancelled matches.
     */
    private var lastProcessedBullThrowCount = 0

    /**
     * Replaces the match with a fresh one from the engine and resets all staged input, callouts,
     * prompts and dialogs tied to the old match.
     */
    fun startNewMatch(config: X01Config, visionEnabled: Boolean = false, leagueMatch: ActiveLeagueMatch? = null) {
        // Each of the three setters writes a snapshot; the flag keeps the reset from being
        // reported to the league, and finally clears it even if the engine throws.
        suppressLeagueTurnSync = true
        try {
            setActiveLeagueMatch(leagueMatch)
            setMatchState(X01Engine.createNewMatch(config))
            setHasActiveMatch(true)
        } finally {
            suppressLeagueTurnSync = false
        }
        clearCurrentInput()
        lastCommittedCallout = null
        visionTurnCommittedForCurrentVisit = false
        lastProcessedBullThrowCount = 0
        pendingCheckout = null
        editingThrow = null
        // Without vision the current keypad mode is kept as it is.
        if (visionEnabled) {
            keypadMode = KeypadMode.AutoScoring
        }
    }

    /**
     * Reuses the current config and league match, so a restarted league match keeps reporting to
     * the same league match.
     */
    fun restartMatch(visionEnabled: Boolean = false) {
        startNewMatch(matchState.config, visionEnabled, activeLeagueMatch)
    }

    /**
     * Returns to the default state with no league match; the last snapshot written holds that
     * default state with hasActiveMatch false.
     */
    fun cancelMatch() {
        suppressLeagueTurnSync = true
        try {
            setActiveLeagueMatch(null)
            setHasActiveMatch(false)
            setMatchState(X01MatchState())
        } finally {
            suppressLeagueTurnSync = false
        }
        clearCurrentInput()
        lastCommittedCallout = null
        visionTurnCommittedForCurrentVisit = false
        lastProcessedBullThrowCount = 0
        pendingCheckout = null
        editingThrow = null
        showSettingsSheet = false
        showSetsLegsDialog = false
    }

    /**
     * Toggles: picking another slot opens it with the multiplier of the dart already there, or 1
     * if the slot is empty; picking the open slot closes it. Indices outside 0..2 are ignored.
     */
    fun selectDartSlotForCorrection(slotIndex: Int) {
        if (slotIndex !in 0..2) return
        if (correctingDartSlot != slotIndex) {
            correctingDartSlot = slotIndex
            correctionMultiplier = singleDarts[slotIndex]?.multiplier ?: 1
        } else {
            correctingDartSlot = null
        }
    }

    fun closeDartCorrection() {
        correctingDartSlot = null
    }

    /**
     * Clamped to 1..3, so 0 becomes 1 and 5 becomes 3.
     */
    fun changeCorrectionMultiplier(mult: Int) {
        correctionMultiplier = mult.coerceIn(1, 3)
    }

    fun updateCorrectionMultiplier(mult: Int) {
        changeCorrectionMultiplier(mult)
    }

    /**
     * Writes the dart into the slot, copies its multiplier into the slot's preset, records the
     * slot in manualDartOverrides, which is handed to the reconciler and whose keys go to the TV
     * display, and closes the picker.
     */
    fun applyDartCorrection(slotIndex: Int, dart: DartSegment) {
        if (slotIndex !in 0..2) return
        // Vorherigen Callout verwerfen.
        lastCommittedCallout = null
        singleDarts = singleDarts.toMutableList().apply { this[slotIndex] = dart }
        singleMultipliers = singleMultipliers.toMutableList().apply { this[slotIndex] = dart.multiplier }
        manualDartOverrides = manualDartOverrides + (slotIndex to dart)
        correctingDartSlot = null
    }

    fun applySectorCorrection(slotIndex: Int, sector: Int) {
        if (slotIndex !in 0..2) return
        // Example: with correctionMultiplier 3, sector 25 gives DartSegment(25, 2), sector 20
        // gives DartSegment(20, 3), and sector 0 always gives DartSegment(0, 1).
        val mult = when (sector) {
            0 -> 1                                  // Miss
            25 -> correctionMultiplier.coerceAtMost(2) // Bull/DBull
            else -> correctionMultiplier.coerceIn(1, 3)
        }
        applyDartCorrection(slotIndex, DartSegment(sector, mult))
    }

    fun markDartAsMiss(slotIndex: Int) {
        if (slotIndex !in 0..2) return
        applyDartCorrection(slotIndex, DartSegment(0, 1))
    }

    /**
     * Clears the slot and its override but leaves activeSingleDartSlot where it is.
     */
    fun removeDartAtSlot(slotIndex: Int) {
        if (slotIndex !in 0..2) return
        singleDarts = singleDarts.toMutableList().apply { this[slotIndex] = null }
        singleMultipliers = singleMultipliers.toMutableList().apply { this[slotIndex] = 1 }
        manualDartOverrides = manualDartOverrides.minus(slotIndex)
        if (correctingDartSlot == slotIndex) correctingDartSlot = null
    }

    /**
     * Fills the first empty slot; when all three are full, slot 2 is overwritten.
     */
    fun addManualDartInAutoMode(dart: DartSegment) {
        val targetSlot = singleDarts.indexOfFirst { it == null }
        applyDartCorrection(if (targetSlot >= 0) targetSlot else 2, dart)
    }

    // --- Bull-Out ---
    fun onResolveBullOut(winner: Int) {
        // Each bull-out handler hands the state to X01Engine; all except the tie-break and swap
        // handlers clear staged input afterwards.
        setMatchState(X01Engine.resolveBullOut(matchState, winner))
        clearCurrentInput()
    }

    // Eingabe eines Bull-Out-Wurfs; mit deferResolutionUntilTakeout wird die Auflösung
    // bis zum Takeout aufgeschoben.
    fun onBullOutHit(hit: BullOutHit, coords: Pair<Float, Float>? = null, segmentLabel: String? = null, deferResolutionUntilTakeout: Boolean = false) {
        setMatchState(
            X01Engine.submitBullOutHit(
                matchState,
                hit,
                coords,
                segmentLabel,
                deferResolutionUntilTakeout
            )
        )
        clearCurrentInput()
    }

    // Explizite Bull-Out-Eingabe für einen bestimmten Spieler.
    fun onPlayerBullOutHit(playerIndex: Int, hit: BullOutHit, coords: Pair<Float, Float>? = null, segmentLabel: String? = null, deferResolutionUntilTakeout: Boolean = keypadMode == KeypadMode.AutoScoring) {
        // Resolution is deferred by default while in AutoScoring, the same way the vision path
        // defers it.
        setMatchState(
            X01Engine.setPlayerBullOutHit(
                matchState,
                playerIndex,
                hit,
                coords,
                segmentLabel,
                deferResolutionUntilTakeout
            )
        )
        clearCurrentInput()
    }

    /**
     * Also called for the vision takeout action to finish a deferred bull-out round.
     */
    fun onFinalizeBullOutRound() {
        setMatchState(X01Engine.finalizeBullOutRoundOnTakeout(matchState))
        clearCurrentInput()
    }

    fun onBullOutTieBreak() {
        setMatchState(X01Engine.advanceBullOutTieBreak(matchState))
    }

    fun onSwapBullOutFirstThrower() {
        setMatchState(X01Engine.swapBullOutFirstThrower(matchState))
    }

    // --- Undo ---
    val canUndoCurrentState: Boolean
        get() {
            // Mirrors what onUndo can act on: bull-out progress, an open correction, overrides,
            // staged digits or darts, or committed throws.
            val bo = matchState.activeBullOut
            // A bull-out counts once either thrower has a hit or a tie-break past the first round
            // has started.
            if (bo != null && (bo.firstThrowerHit != null || bo.secondThrowerHit != null || bo.tieBreakRound > 1)) return true
            if (correctingDartSlot != null) return true
            if (manualDartOverrides.isNotEmpty()) return true
            val hasStagedInputs = typedScoreText.isNotEmpty() || singleDarts.any { it != null }
            if (hasStagedInputs) return true
            // Auch wenn noch keine vollstaendige historische Aufnahme abgeschlossen wurde,
            // darf bereits ein erster gesetzter Bull-Out-Treffer zurueckgenommen werden.
            if (
                matchState.allThrows.isEmpty() &&
                matchState.currentLegThrows.isEmpty() &&
                matchState.currentSetIndex == 0 &&
                matchState.currentLegIndex == 0 &&
                matchState.config.bullOutBeforeMatch &&
                matchState.activeBullOut == null
            ) return true
            // Otherwise undo is possible only once a throw exists.
            return matchState.allThrows.isNotEmpty()
        }

    // --- Keypad-Logik ---
    fun canAppendDigit(digit: Int): Boolean {
        // No digits are accepted once a leg or the match has a winner.
        if (matchState.legWinner != null || matchState.matchWinner != null) return false
        // A lone "0" is replaced, not extended: with "0" typed, pressing 7 gives "7"; with "18"
        // typed, pressing 1 gives 181 and is refused.
        val candidateText = if (typedScoreText == "0") digit.toString() else typedScoreText + digit
        val candidateInt = candidateText.toIntOrNull() ?: return false
        if (candidateInt > 180) return false
        // The digit is accepted if the candidate can still become either a valid scored value or a
        // valid remaining value for the active player.
        val remaining = activeRemainingScore
        // Prüfen ob aktueller + potentieller Präfix zu einem gültigen gespielten/überworfenen Wert führen kann
        return canExtendToValidScored(candidateText, remaining) || canExtendToValidLeftScore(candidateText, remaining)
    }

    /**
     * Depth-first search over appended digits, at most three digits long: true if the prefix or
     * any extension up to 180 passes isValidScoredOrBust. A one-digit prefix tries at most 1 + 10
     * + 100 values.
     */
    private fun canExtendToValidScored(prefix: String, remaining: Int): Boolean {
        val n = prefix.toIntOrNull() ?: return false
        if (n > 180) return false
        if (isValidScoredOrBust(n, remaining)) return true
        // Weiter erweitern wenn noch Digits übrig
        if (prefix.length >= 3) return false // max 3 Stellen
        return (0..9).any { d -> canExtendToValidScored(prefix + d, remaining) }
    }

    /**
     * Same search for a left-over entry; a branch stops once the value reaches the remaining
     * score, because the player must leave less than they had.
     */
    private fun canExtendToValidLeftScore(prefix: String, remaining: Int): Boolean {
        val n = prefix.toIntOrNull() ?: return false
        if (n >= remaining) return false // leftScore >= remaining ist sinnlos
        if (isValidLeftScoreCandidate(n, remaining)) return true
        if (prefix.length >= 3) return false
        return (0..9).any { d -> canExtendToValidLeftScore(prefix + d, remaining) }
    }

    /**
     * The result depends on out mode, in mode and whether the active player has already opened,
     * all read from the current config and state.
     */
    private fun isValidScoredOrBust(score: Int, remaining: Int): Boolean {
        return X01Checkouts.isValidTurnScoreInput(
            score = score,
            remaining = remaining,
            outMode = matchState.config.outMode,
            inMode = matchState.config.inMode,
            hasOpenedIn = matchState.hasOpenedIn(matchState.activePlayer)
        )
    }

    /**
     * Valid if the value lies in 0 until remaining and the implied scored points pass validation;
     * e.g. remaining 100 and left 40 checks 60 scored, while left 100 or more is refused.
     */
    fun isValidLeftScoreCandidate(leftScore: Int, remaining: Int = activeRemainingScore): Boolean {
        if (leftScore !in 0 until remaining) return false
        val scoredPoints = remaining - leftScore
        return isValidScoredOrBust(scoredPoints, remaining)
    }

    val canSubmitTypedScore: Boolean get() {
        val score = typedScoreValue ?: return true // leerer String = 0 Punkte = gültig
        return isValidScoredOrBust(score, activeRemainingScore)
    }

    val canSubmitLeftScore: Boolean get() {
        // Unlike a scored entry, an empty left entry cannot be submitted.
        val left = typedScoreValue ?: return false
        return isValidLeftScoreCandidate(left, activeRemainingScore)
    }

    fun onDigitPressed(digit: Int) {
        if (!canAppendDigit(digit)) return
        lastCommittedCallout = null
        typedScoreText = if (typedScoreText == "0") digit.toString() else typedScoreText + digit
    }

    fun onBackspacePressed() {
        if (typedScoreText.isNotEmpty()) typedScoreText = typedScoreText.dropLast(1)
    }

    fun onSubmitTypedScore() {
        if (matchState.legWinner != null || matchState.matchWinner != null) return
        // Empty input submits 0; text that does not parse returns without any change.
        val score = if (typedScoreText.isEmpty()) 0 else (typedScoreValue ?: return)
        val remaining = activeRemainingScore
        if (!isValidScoredOrBust(score, remaining)) return
        submitScoreWithCheckoutCheck(score)
    }

    /**
     * Turns the left value into points: remaining 121 with 40 typed submits 81.
     */
    fun onSubmitLeftScore() {
        if (!canSubmitLeftScore) return
        val left = typedScoreValue ?: return
        val scored = activeRemainingScore - left
        submitScoreWithCheckoutCheck(scored)
    }

    fun onShortcutPressed(shortcutScore: Int) {
        if (matchState.legWinner != null || matchState.matchWinner != null) return
        // Shortcut values pass the same validation as typed scores before anything is submitted.
        if (!isValidScoredOrBust(shortcutScore, activeRemainingScore)) return
        submitScoreWithCheckoutCheck(shortcutScore)
    }

    /**
     * Offered only when nothing is typed and the leg is still open; whether dartsUsed can finish
     * the remaining score is left to X01Checkouts.
     */
    fun canQuickCheckoutWithDarts(dartsUsed: Int): Boolean {
        if (typedScoreText.isNotEmpty()) return false
        if (matchState.legWinner != null || matchState.matchWinner != null) return false
        return X01Checkouts.isFinishInDartsPossible(
            score = activeRemainingScore,
            darts = dartsUsed,
            outMode = matchState.config.outMode
        )
    }

    /**
     * Commits through the engine's quick checkout and shows the resulting turn as the callout.
     */
    fun onQuickCheckoutWithDarts(dartsUsed: Int) {
        if (!canQuickCheckoutWithDarts(dartsUsed)) return
        setMatchState(X01Engine.submitQuickCheckout(matchState, dartsUsed))
        recordCommittedCalloutFromLatestThrow()
        clearCurrentInput()
    }

    /**
     * Zentrale Logik für Score-Eingaben via Numpad/Shortcut.
     * Bei Checkout-Möglichkeit mit <3 Darts: Dialog anzeigen.
     */
    private fun submitScoreWithCheckoutCheck(score: Int) {
        val remaining = activeRemainingScore
        // Only an exact finish triggers the check. Example: if minimumFinishDarts reports 1 for
        // the remaining score, the prompt offers 1 to 3 darts and nothing is committed yet; a null
        // minimum falls back to 3, which commits directly.
        if (score == remaining && X01Checkouts.isFinishPossible(remaining, matchState.config.outMode)) {
            // Checkout möglich — prüfe ob es mit weniger als 3 Darts gehen kann
            val minDarts = X01Checkouts.minimumFinishDarts(remaining, matchState.config.outMode) ?: 3
            if (minDarts < 3) {
                pendingCheckout = PendingCheckoutPrompt(score = score, minDarts = minDarts, maxDarts = 3)
                // Input is cleared, so the prompt holds the only copy of the score until confirm
                // or dismiss.
                clearCurrentInput()
                return
            }
        }
        // Every other score is committed as three darts.
        setMatchState(X01Engine.submitTurnScore(matchState, score, 3))
        recordCommittedCalloutFromLatestThrow()
        // Cleared here, whereas the single-dart commits set it to true; the value is passed to the
        // reconciler as turnCommittedForCurrentBoardVisit.
        visionTurnCommittedForCurrentVisit = false
        clearCurrentInput()
    }

    /**
     * Nutzer hat im Checkout-Dialog die Anzahl Darts bestätigt.
     */
    fun onConfirmCheckoutDarts(dartsUsed: Int) {
        // Returns if no prompt is pending, so a second confirm does nothing.
        val prompt = pendingCheckout ?: return
        pendingCheckout = null
        setMatchState(X01Engine.submitTurnScore(matchState, prompt.score, dartsUsed))
        recordCommittedCalloutFromLatestThrow()
        visionTurnCommittedForCurrentVisit = false
        clearCurrentInput()
    }

    /**
     * Nutzer hat den Checkout-Dialog verworfen (z.B. Korrektur).
     */
    fun onDismissCheckoutPrompt() {
        // Dismissing drops the score too, since the input was already cleared when the prompt
        // opened.
        pendingCheckout = null
    }

    // --- Single-Dart-Logik ---
    fun toggleSingleMultiplier(slotIndex: Int, multiplier: Int) {
        if (slotIndex !in 0..2) return
        // Pressing the active multiplier again resets it to 1; e.g. preset 2 and pressing 2 gives
        // 1, pressing 3 gives 3.
        val newMult = if (singleMultipliers[slotIndex] == multiplier) 1 else multiplier
        singleMultipliers = singleMultipliers.toMutableList().apply { this[slotIndex] = newMult }

        // Live-Update falls Dart schon gewählt
        val current = singleDarts[slotIndex]
        // Misses keep their multiplier; for a bull with a new triple the staged dart stays
        // unchanged, although the preset becomes 3.
        if (current != null && current.sector > 0) {
            // Bull kann keine Triple sein
            if (current.sector != 25 || newMult != 3) {
                singleDarts = singleDarts.toMutableList().apply {
                    this[slotIndex] = current.copy(multiplier = newMult)
                }
            }
        }
    }

    fun onSingleDartSectorPressed(sector: Int) {
        // No darts are taken once a leg or the match has a winner.
        if (matchState.legWinner != null || matchState.matchWinner != null) return
        lastCommittedCallout = null
        // The slot is clamped to 0..2 before it is used as an index.
        val slot = activeSingleDartSlot.coerceIn(0, 2)
        val mult = when {
            sector == 0 -> 1                       // Miss
            sector == 25 && singleMultipliers[slot] == 3 -> 2 // Triple auf Bull → Double
            else -> singleMultipliers[slot]
        }
        val segment = DartSegment(sector, mult)
        singleDarts = singleDarts.toMutableList().apply { this[slot] = segment }

        val filled = singleDarts.filterNotNull()
        // Progress is evaluated on the filled darts in slot order, with empty slots dropped.
        val progress = VisionThrowMapper.evaluateVisitProgress(matchState, filled)

        // The visit is committed when the evaluation says it is complete or the third slot was
        // just filled; otherwise the next slot becomes active. Raw points and the effective dart
        // count from the evaluation both go to the engine.
        if (progress.isVisitComplete || slot == 2) {
            // Alle 3 Darts da oder Checkout erreicht — direkt verarbeiten
            setMatchState(
                X01Engine.submitTurnScore(
                    matchState,
                    progress.rawScoredPoints,
                    filled.size.coerceIn(1, 3),
                    progress.effectiveDarts
                )
            )
            recordCommittedCalloutFromLatestThrow()
            // Passed to the reconciler on later vision events as
            // turnCommittedForCurrentBoardVisit.
            visionTurnCommittedForCurrentVisit = true
            clearCurrentInput()
        } else {
            activeSingleDartSlot = slot + 1
        }
    }

    /**
     * Removes the highest filled slot, resets its preset to 1 and makes it active again; with no
     * darts staged it does nothing. An override for that slot stays in manualDartOverrides.
     */
    fun onSingleDartBackspace() {
        // Finde den letzten gefüllten Slot und lösche ihn
        val lastFilledIdx = singleDarts.indexOfLast { it != null }
        if (lastFilledIdx >= 0) {
            singleDarts = singleDarts.toMutableList().apply { this[lastFilledIdx] = null }
            singleMultipliers = singleMultipliers.toMutableList().apply { this[lastFilledIdx] = 1 }
            activeSingleDartSlot = lastFilledIdx
        }
    }

    /**
     * Commits whatever is staged before the third dart; with nothing staged it records 0 points
     * for three darts.
     */
    fun onSubmitSingleDartsEarly() {
        if (matchState.legWinner != null || matchState.matchWinner != null) return
        val filled = singleDarts.filterNotNull()
        if (filled.isEmpty()) {
            // Keine Darts geworfen → 0 Punkte
            setMatchState(X01Engine.submitTurnScore(matchState, 0, 3))
            lastCommittedCallout = null
            visionTurnCommittedForCurrentVisit = true
            clearCurrentInput()
            return
        }
        val progress = VisionThrowMapper.evaluateVisitProgress(matchState, filled)

        setMatchState(
            X01Engine.submitTurnScore(
                matchState,
                progress.rawScoredPoints,
                filled.size.coerceAtLeast(1),
                progress.effectiveDarts
            )
        )
        // Im Obveno-Modus keinen Callout behalten; bei manueller Eingabe den Wurf anzeigen
        if (keypadMode == KeypadMode.AutoScoring) {
            lastCommittedCallout = null
        } else {
            recordCommittedCalloutFromLatestThrow()
        }
        visionTurnCommittedForCurrentVisit = true
        clearCurrentInput()
    }

    // --- Navigation / Edits ---
    fun onUndo() {
        // Undo works one layer per call: an open correction closes first, then staged input is
        // discarded, and only with nothing staged is the last throw undone in the engine.
        lastCommittedCallout = null
        // Wenn eine Slot-Korrektur läuft, schließe diese zuerst ohne Match-Undo
        if (correctingDartSlot != null) {
            correctingDartSlot = null
            return
        }

        val hasStagedInputs = typedScoreText.isNotEmpty() || singleDarts.any { it != null } || manualDartOverrides.isNotEmpty()
        if (hasStagedInputs) {
            clearCurrentInput()
            return
        }
        setMatchState(X01Engine.undoLastThrow(matchState))
        visionTurnCommittedForCurrentVisit = false
        clearCurrentInput()
    }

    fun onVisionTurnChanged(event: DetectionEvent, turn: Turn) {
        // Vision events are ignored while no match is active.
        if (!hasActiveMatch) return

        // Takeout, manual reset or an empty turn clear the coordinates and the bull-out counter
        // before reconciling, so the reconciler receives 0 for them.
        if (event == DetectionEvent.TakeoutFinished || event == DetectionEvent.ManualReset || turn.throws.isEmpty()) {
            lastProcessedBullThrowCount = 0
            currentVisionCoords = emptyList()
        } else {
            currentVisionCoords = turn.throws.map { Pair(it.coordsX.toFloat(), it.coordsY.toFloat()) }
        }

        val currentStaged = singleDarts.filterNotNull()
        // The reconciler gets the staged darts, the visit flag, the bull-out counter and the
        // manual overrides, and returns exactly one action handled below.
        val action = VisionTurnReconciler.reconcile(
            state = matchState,
            event = event,
            turn = turn,
            currentSingleDarts = currentStaged,
            turnCommittedForCurrentBoardVisit = visionTurnCommittedForCurrentVisit,
            lastProcessedBullThrowCount = lastProcessedBullThrowCount,
            manualOverrides = manualDartOverrides
        )
        when (action) {
            VisionAutoScoreAction.Ignore -> {
                // Even when ignored, a takeout or reset ends the board visit and removes the last
                // callout.
                if (event == DetectionEvent.TakeoutFinished || event == DetectionEvent.ManualReset) {
                    lastCommittedCallout = null
                    visionTurnCommittedForCurrentVisit = false
                }
            }

            is VisionAutoScoreAction.RecordBullOutDart -> {
                // Stored so the next reconcile call receives this count.
                lastProcessedBullThrowCount = action.throwCount
                if (keypadMode != KeypadMode.AutoScoring) keypadMode = KeypadMode.AutoScoring
                // Vision-Bull-Out bleibt aufnahmeweise: bis Takeout darf die Miss-Resolution nicht ziehen.
                onBullOutHit(action.hit, action.coords, action.segmentLabel, deferResolutionUntilTakeout = true)
            }

            VisionAutoScoreAction.FinalizeBullOutRoundOnTakeout -> {
                lastCommittedCallout = null
                onFinalizeBullOutRound()
                visionTurnCommittedForCurrentVisit = false
            }

            is VisionAutoScoreAction.UpdateLiveVisit -> {
                applyVisionDartsToCurrentVisit(action.darts)
            }

            // On takeout the staged darts become the visit; with nothing staged nothing is
            // committed, but the flag is still cleared.
            VisionAutoScoreAction.CommitPendingVisitOnTakeout -> {
                commitStagedSingleDarts()
                visionTurnCommittedForCurrentVisit = false
            }

            VisionAutoScoreAction.ClearUncommittedVisitOnReset -> {
                lastCommittedCallout = null
                clearCurrentInput()
                visionTurnCommittedForCurrentVisit = false
            }

            VisionAutoScoreAction.AdvanceNextLegOnTakeout -> {
                lastCommittedCallout = null
                onAdvanceNextLeg()
                visionTurnCommittedForCurrentVisit = false
            }
        }
    }

    /**
     * Replaces all three slots with the detected darts, padding with null; e.g. two darts fill
     * slots 0 and 1 and make slot 2 active, and three darts also leave slot 2 active. Ignored once
     * a leg or the match has a winner.
     */
    private fun applyVisionDartsToCurrentVisit(darts: List<DartSegment>) {
        if (matchState.legWinner != null || matchState.matchWinner != null) return
        lastCommittedCallout = null
        singleDarts = List(3) { darts.getOrNull(it) }
        singleMultipliers = List(3) { darts.getOrNull(it)?.multiplier ?: 1 }
        activeSingleDartSlot = darts.size.coerceIn(0, 2)
        if (keypadMode != KeypadMode.AutoScoring) keypadMode = KeypadMode.AutoScoring
    }

    /**
     * Works like the single-dart commit but keeps no callout and leaves
     * visionTurnCommittedForCurrentVisit to the caller.
     */
    private fun commitStagedSingleDarts() {
        val filled = singleDarts.filterNotNull()
        if (filled.isEmpty()) return
        val progress = VisionThrowMapper.evaluateVisitProgress(matchState, filled)
        setMatchState(
            X01Engine.submitTurnScore(
                matchState,
                progress.rawScoredPoints,
                filled.size.coerceIn(1, 3),
                progress.effectiveDarts
            )
        )
        lastCommittedCallout = null
        clearCurrentInput()
    }

    fun openVisionSetupSheet() { showVisionSetupSheet = true }
    fun dismissVisionSetupSheet() { showVisionSetupSheet = false }

    /**
     * Used both from the UI and from the vision takeout action.
     */
    fun onAdvanceNextLeg() {
        setMatchState(X01Engine.advanceToNextLeg(matchState))
        clearCurrentInput()
    }

    fun onSwapStartingPlayer() {
        setMatchState(X01Engine.swapStartingPlayer(matchState))
    }

    fun onOpenEditThrow(turnThrow: TurnThrow) { editingThrow = turnThrow }
    fun onDismissEditThrow() { editingThrow = null }
    /**
     * Closes the edit dialog after applying; staged input is left as it is.
     */
    fun onConfirmEditThrow(throwId: Long, newScore: Int) {
        setMatchState(X01Engine.editThrow(matchState, throwId, newScore))
        editingThrow = null
    }

    fun onOpenShortcutEditor(index: Int) { editingShortcutIndex = index }
    fun onDismissShortcutEditor() { editingShortcutIndex = null }
    /**
     * An index out of range or a score that X01Checkouts calls impossible is ignored, but the
     * editor closes in every case.
     */
    fun onConfirmShortcutValue(index: Int, newValue: Int) {
        if (index in shortcutValues.indices && !X01Checkouts.isImpossibleTurnScore(newValue)) {
            shortcutValues = shortcutValues.toMutableList().apply { this[index] = newValue }
        }
        editingShortcutIndex = null
    }

    fun onOpenSetsLegsDialog() { showSetsLegsDialog = true }
    fun onDismissSetsLegsDialog() { showSetsLegsDialog = false }
    /**
     * Replaces the sets and legs counts through the engine and closes the dialog.
     */
    fun onConfirmSetsLegs(p1Sets: Int, p2Sets: Int, p1Legs: Int, p2Legs: Int) {
        setMatchState(X01Engine.updateSetsAndLegs(matchState, p1Sets, p2Sets, p1Legs, p2Legs))
        showSetsLegsDialog = false
    }

    /**
     * Cycles AutoScoring to TurnNumpad to SingleDart, and from SingleDart back to AutoScoring only
     * when vision is enabled, otherwise to TurnNumpad.
     */
    fun toggleKeypadMode(visionEnabled: Boolean = false) {
        keypadMode = when (keypadMode) {
            KeypadMode.AutoScoring -> KeypadMode.TurnNumpad
            KeypadMode.TurnNumpad -> KeypadMode.SingleDart
            KeypadMode.SingleDart -> if (visionEnabled) KeypadMode.AutoScoring else KeypadMode.TurnNumpad
        }
        visionTurnCommittedForCurrentVisit = false
        clearCurrentInput()
    }

    /**
     * Selecting the current mode again keeps the staged input; a real change clears it and the
     * visit flag.
     */
    fun selectKeypadMode(mode: KeypadMode) {
        if (keypadMode == mode) return
        keypadMode = mode
        visionTurnCommittedForCurrentVisit = false
        clearCurrentInput()
    }

    /**
     * Stores 0..4; effectiveShortcutColumns later caps it at the device default.
     */
    fun updateShortcutColumns(columns: Int) {
        shortcutColumnsOverride = columns.coerceIn(0, 4)
    }

    fun updateShowCheckouts(show: Boolean) { showCheckouts = show }
    fun toggleShowCheckouts() { showCheckouts = !showCheckouts }

    fun updateDeductLiveDarts(enabled: Boolean) { deductLiveDarts = enabled }
    fun toggleDeductLiveDarts() { deductLiveDarts = !deductLiveDarts }

    fun updateShow80PlusStat(show: Boolean) { show80PlusStat = show }

    fun toggleKeyboardVisible() { keyboardVisible = !keyboardVisible }

    fun openSettingsSheet() { showSettingsSheet = true }
    fun dismissSettingsSheet() { showSettingsSheet = false }

    fun openTvPreviewDialog() { showTvPreviewDialog = true }
    fun dismissTvPreviewDialog() { showTvPreviewDialog = false }

    /**
     * Resets only staged entry and correction state; the committed callout, the visit flag, the
     * pending checkout and the keypad mode are handled by the callers.
     */
    private fun clearCurrentInput() {
        typedScoreText = ""
        singleDarts = listOf(null, null, null)
        singleMultipliers = listOf(1, 1, 1)
        activeSingleDartSlot = 0
        manualDartOverrides = emptyMap()
        correctingDartSlot = null
        correctionMultiplier = 1
        currentVisionCoords = emptyList()
    }

    // --- Fullscreen-Callout-Logik ---
    val stagedCallout: VisitCallout?
        get() = VisionThrowMapper.evaluateStagedCallout(matchState, singleDarts.filterNotNull())

    /** Staging-Callout (vor dem Absenden) oder letzter bestätigter Wurf als Persisted-Callout. */
    val activeCallout: VisitCallout? get() = stagedCallout ?: lastCommittedCallout

    fun dismissCommittedCallout() {
        lastCommittedCallout = null
    }

    /**
     * Null when nothing is typed.
     */
    val typedScoreValue: Int? get() = typedScoreText.toIntOrNull()

    /**
     * Read fresh from the state on every access, so it always matches the current active player.
     */
    val activeRemainingScore: Int get() = matchState.remainingScore(matchState.activePlayer)

    /**
     * Recomputed on every read from the state and the non-null staged darts, together with the two
     * display settings.
     */
    val liveScoreDisplay: LiveScoreDisplay
        get() = VisionThrowMapper.evaluateLiveScoreAndCheckout(
            state = matchState,
            stagedDarts = singleDarts.filterNotNull(),
            deductLiveDarts = deductLiveDarts,
            showCheckouts = showCheckouts
        )

    /**
     * Receives the slot list with its nulls, so dart positions are kept, and only the slot numbers
     * of the manual overrides.
     */
    val tvDisplayState: TvDisplayState
        get() = TvDisplayStateMapper.map(
            hasActiveMatch = hasActiveMatch,
            state = matchState,
            liveScoreDisplay = liveScoreDisplay,
            stagedDarts = singleDarts,
            visionCoords = currentVisionCoords,
            manualOverrides = manualDartOverrides.keys,
            isAutoScoring = keypadMode == KeypadMode.AutoScoring,
            committedCallout = lastCommittedCallout
        )

    /**
     * Must run after setMatchState, so the newest throw is the one just committed; it also passes
     * whether the match now has a winner. With no throws the callout becomes null.
     */
    private fun recordCommittedCalloutFromLatestThrow() {
        val lastTurn = matchState.allThrows.lastOrNull()
        lastCommittedCallout = lastTurn?.let {
            VisionThrowMapper.evaluateCommittedTurnCallout(it, matchState.matchWinner != null)
        }
    }
}
