package de.eldatro.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * App-wide color palette.
 */
object DartsColors {

    // ── Surfaces ───────────────────────────────────────────────────────────
    val background = Color(0xFF041428)
    /**
     * Surfaces step from darkest to brightest; keep that order when changing one.
     */
    val surfaceDim = Color(0xFF071E3A)
    val surface = Color(0xFF0B294E)
    val surfaceElevated = Color(0xFF113766)
    val surfaceBright = Color(0xFF194882)

    // ── Borders ────────────────────────────────────────────────────────────
    val borderSubtle = Color(0xFF1D497A)

    // ── Accent (club identity) ─────────────────────────────────────────────
    val clubBlue = Color(0xFF005798)
    val clubYellow = Color(0xFFFFD300)

    // ── Primary ────────────────────────────────────────────────────────────
    val primary = clubYellow
    /**
     * onPrimary reuses background, so text on the yellow primary is the darkest navy.
     */
    val onPrimary = background

    val primaryContainer = Color(0xFF00477E)
    val onPrimaryContainer = Color(0xFFFFFFFF)

    // ── Score-panel header tones ──────────────────────────────────────────
    val playerHeaderBg = Color(0xFF004279)
    val playerHeaderActiveBg = clubBlue

    // ── Keypad / button tones ─────────────────────────────────────────────
    val keypadButton = Color(0xFF103562)
    /**
     * shortcutButton shares surface's value but is not tied to it, so changing surface leaves it
     * unchanged.
     */
    val shortcutButton = Color(0xFF0B294E)
    val actionButton = Color(0xFF184478)
    /**
     * submitButton follows clubYellow, so changing the club accent recolors it too.
     */
    val submitButton = clubYellow

    // ── Semantic accents ──────────────────────────────────────────────────
    val checkoutGreen = Color(0xFF10B981)
    val checkoutGreenBright = Color(0xFF34D399)
    val checkoutContainer = Color(0xFF064E3B)
    val bogeyOrange = Color(0xFFFF8A3D)
    val bustRed = Color(0xFFef4444)

    // ── Text ───────────────────────────────────────────────────────────────
    val textPrimary = Color(0xFFFFFFFF)
    val textSecondary = Color(0xFFB4CCE6)
    val textMuted = Color(0xFF6B8EB5)

    // ── Chart ──────────────────────────────────────────────────────────────
    val chalkStrike = Color(0xCCB4CCE6)       // translucent line
}
