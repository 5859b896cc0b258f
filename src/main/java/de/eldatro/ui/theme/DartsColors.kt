package de.eldatro.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * App-wide color palette.
 */
object DartsColors {

    // ── Surfaces ───────────────────────────────────────────────────────────
    val Background = Color(0xFF041428)
    /**
     * Surfaces step from darkest to brightest; keep that order when changing one.
     */
    val SurfaceDim = Color(0xFF071E3A)
    val Surface = Color(0xFF0B294E)
    val SurfaceElevated = Color(0xFF113766)
    val SurfaceBright = Color(0xFF194882)

    // ── Borders ────────────────────────────────────────────────────────────
    val BorderSubtle = Color(0xFF1D497A)

    // ── Accent (club identity) ─────────────────────────────────────────────
    val ClubBlue = Color(0xFF005798)
    val ClubYellow = Color(0xFFFFD300)

    // ── Primary ────────────────────────────────────────────────────────────
    val Primary = ClubYellow
    /**
     * OnPrimary reuses Background, so text on the yellow Primary is the darkest navy.
     */
    val OnPrimary = Background

    val PrimaryContainer = Color(0xFF00477E)
    val OnPrimaryContainer = Color(0xFFFFFFFF)

    // ── Score-panel header tones ──────────────────────────────────────────
    val PlayerHeaderBg = Color(0xFF004279)
    val PlayerHeaderActiveBg = ClubBlue

    // ── Keypad / button tones ─────────────────────────────────────────────
    val KeypadButton = Color(0xFF103562)
    /**
     * ShortcutButton shares Surface's value but is not tied to it, so changing Surface leaves it
     * unchanged.
     */
    val ShortcutButton = Color(0xFF0B294E)
    val ActionButton = Color(0xFF184478)
    /**
     * SubmitButton follows ClubYellow, so changing the club accent recolors it too.
     */
    val SubmitButton = ClubYellow

    // ── Semantic accents ──────────────────────────────────────────────────
    val CheckoutGreen = Color(0xFF10B981)
    val CheckoutGreenBright = Color(0xFF34D399)
    val CheckoutContainer = Color(0xFF064E3B)
    val BogeyOrange = Color(0xFFFF8A3D)
    val BustRed = Color(0xFFef4444)

    // ── Text ───────────────────────────────────────────────────────────────
    val TextPrimary = Color(0xFFFFFFFF)
    val TextSecondary = Color(0xFFB4CCE6)
    val TextMuted = Color(0xFF6B8EB5)

    // ── Chart ──────────────────────────────────────────────────────────────
    val ChalkStrike = Color(0xCCB4CCE6)       // translucent line
}
