package de.eldatro.ui.x01

import android.graphics.Paint
import android.graphics.Typeface
import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.unit.dp
import de.eldatro.domain.x01.BullOutHit
import de.eldatro.domain.x01.BullOutState
import java.util.Locale
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

private val P1_MARKER_COLOR = Color(0xFFFFD300)
private val P2_MARKER_COLOR = Color(0xFF00E5FF)

@Composable
fun BullOutTargetCanvas(
    bullOut: BullOutState,
    p1Name: String,
    p2Name: String,
    modifier: Modifier = Modifier
) {
    Canvas(modifier = modifier) {
        val w = size.width
        val h = size.height
        val center = Offset(w / 2f, h / 2f)
        val maxCanvasRadius = min(w, h) * 0.45f
        // Nothing is drawn on a canvas without area.
        if (maxCanvasRadius <= 0f) return@Canvas

        val p1Coords = bullOut.coordsForPlayer(0)
        val p2Coords = bullOut.coordsForPlayer(1)
        val p1Hit = bullOut.hitForPlayer(0)
        val p2Hit = bullOut.hitForPlayer(1)

        // Normierter Abstand zur Mitte; ohne Koordinaten ein Naeherungswert je Treffer
        val p1NormR = if (p1Coords != null) {
            hypot(p1Coords.first, p1Coords.second)
        } else {
            when (p1Hit) {
                null -> 0f
                BullOutHit.Bull50 -> 0f
                BullOutHit.SingleBull25 -> 0.065f
                BullOutHit.Outside -> 0.45f
            }
        }
        val p2NormR = if (p2Coords != null) {
            hypot(p2Coords.first, p2Coords.second)
        } else {
            when (p2Hit) {
                null -> 0f
                BullOutHit.Bull50 -> 0f
                BullOutHit.SingleBull25 -> 0.065f
                BullOutHit.Outside -> 0.45f
            }
        }

        // Zoom: sichtbarer Bereich richtet sich nach dem weitesten Wurf
        val furthestThrowR = max(p1NormR, p2NormR)
        // Zoom leaves 25 % margin beyond the furthest throw, never narrower than 0.32 and never
        // wider than 1.12. Example: furthest 0.4 gives 0.5, a throw at 0 gives 0.32, and 1.0 gives
        // 1.12.
        val visibleMaxNorm = max(0.32f, (1.25f * furthestThrowR).coerceAtMost(1.12f))

        // Norm 1.0 is the double ring (170 mm). Example: visibleMaxNorm 0.5 and canvas radius 200
        // px put norm 0.25 at 100 px.
        fun normToPx(normRadius: Float): Float = normRadius / visibleMaxNorm * maxCanvasRadius

        drawCircle(color = Color(0xFF041428), radius = 1.05f * maxCanvasRadius, center = center)

        val wireColor = Color(0x44FFFFFF)
        for (ringNorm in listOf(0.25f, 0.5f, 0.63f, 1.0f)) {
            // Rings beyond the visible range, plus 2 % tolerance, are skipped.
            if (ringNorm <= 1.02f * visibleMaxNorm) {
                drawCircle(
                    color = wireColor,
                    radius = normToPx(ringNorm),
                    center = center,
                    style = Stroke(width = 1.dp.toPx())
                )
            }
        }

        // Segmentgrenzen der 20 Felder, um ein halbes Feld gegen 12 Uhr versetzt
        for (i in 0 until 20) {
            // Each field spans 18°. In screen coordinates, -90° is 12 o'clock, and the extra -9°
            // shifts it half a field.
            val angleRad = Math.toRadians(i * 18.0 - 99.0)
            val innerR = normToPx(0.094f)
            val outerR = maxCanvasRadius
            drawLine(
                color = Color(0x22FFFFFF),
                start = Offset(
                    center.x + (innerR * cos(angleRad)).toFloat(),
                    center.y + (innerR * sin(angleRad)).toFloat()
                ),
                end = Offset(
                    center.x + (outerR * cos(angleRad)).toFloat(),
                    center.y + (outerR * sin(angleRad)).toFloat()
                ),
                strokeWidth = 1.dp.toPx()
            )
        }

        // Bull-Radien (15,9 mm / 6,35 mm) relativ zum Doppelring (170 mm)
        val rOuterBullPx = normToPx(0.09352941f).coerceAtLeast(10.dp.toPx())
        val rInnerBullPx = normToPx(0.037352942f).coerceAtLeast(4.5.dp.toPx())
        drawCircle(color = Color(0xFF16A34A), radius = rOuterBullPx, center = center)
        drawCircle(
            color = Color(0xBBFFFFFF),
            radius = rOuterBullPx,
            center = center,
            style = Stroke(width = 1.5.dp.toPx())
        )
        drawCircle(color = Color(0xFFDC2626), radius = rInnerBullPx, center = center)
        drawCircle(
            color = Color(0xDDFFFFFF),
            radius = rInnerBullPx,
            center = center,
            style = Stroke(width = 1.5.dp.toPx())
        )

        val dashEffect = PathEffect.dashPathEffect(floatArrayOf(8f, 6f), 0f)
        val labelPaint = Paint().apply {
            // Text size is in pixels, clamped between 18 and 26.
            textSize = (maxCanvasRadius * 0.13f).coerceIn(18f, 26f)
            typeface = Typeface.DEFAULT_BOLD
            isAntiAlias = true
        }

        data class MarkerSpec(
            val playerIdx: Int,
            val name: String,
            val hit: BullOutHit,
            val coords: Pair<Float, Float>?,
            val distMm: Double?,
            val color: Color
        )

        // Only players with a hit get a marker. Player 2 is drawn last, so it covers player 1.
        val markers = buildList {
            if (p1Hit != null) {
                add(MarkerSpec(0, p1Name, p1Hit, p1Coords, bullOut.distanceMmForPlayer(0), P1_MARKER_COLOR))
            }
            if (p2Hit != null) {
                add(MarkerSpec(1, p2Name, p2Hit, p2Coords, bullOut.distanceMmForPlayer(1), P2_MARKER_COLOR))
            }
        }

        for (spec in markers) {
            // Ohne Koordinaten: feste Ersatzposition je Treffer, Spieler seitlich versetzt
            val coords = spec.coords ?: when (spec.hit) {
                BullOutHit.Bull50 -> 0f to 0f
                // Players are offset to opposite sides so equal hits don't overlap.
                BullOutHit.SingleBull25 -> (if (spec.playerIdx == 0) -0.06f else 0.06f) to 0f
                BullOutHit.Outside -> (if (spec.playerIdx == 0) -0.28f else 0.28f) to 0.18f
            }
            val (nx, ny) = coords
            // Normalized y points up and screen y points down, hence the subtraction.
            val hitOffset = Offset(center.x + normToPx(nx), center.y - normToPx(ny))

            val normDist = hypot(nx, ny)
            // A hit at the centre would draw a collapsed ring and line, so both are skipped.
            if (normDist > 0.01f) {
                drawCircle(
                    color = spec.color.copy(alpha = 0.28f),
                    radius = normToPx(normDist),
                    center = center,
                    style = Stroke(width = 1.dp.toPx(), pathEffect = dashEffect)
                )
                drawLine(
                    color = spec.color.copy(alpha = 0.85f),
                    start = center,
                    end = hitOffset,
                    strokeWidth = 2.dp.toPx(),
                    pathEffect = dashEffect
                )
            }

            val pinRadius = 6.dp.toPx()
            drawCircle(color = Color(0x99000000), radius = 1.45f * pinRadius, center = hitOffset)
            drawCircle(color = spec.color, radius = pinRadius, center = hitOffset)
            drawCircle(
                color = Color(0xFF041428),
                radius = pinRadius,
                center = hitOffset,
                style = Stroke(width = 1.5.dp.toPx())
            )
            drawCircle(color = Color(0xFF041428), radius = 2.dp.toPx(), center = hitOffset)

            if (spec.distMm != null) {
                // These RGB values must match P1_MARKER_COLOR and P2_MARKER_COLOR.
                labelPaint.color = if (spec.playerIdx == 0) {
                    android.graphics.Color.rgb(255, 211, 0)
                } else {
                    android.graphics.Color.rgb(0, 229, 255)
                }
                // Locale.US forces a decimal point regardless of device language.
                val text = String.format(Locale.US, "%.1fmm", spec.distMm)
                // The label sits above the pin. The baseline stays at least textSize from the top
                // and 6 px from the bottom.
                val labelY = (hitOffset.y - pinRadius - 6.dp.toPx()).coerceIn(labelPaint.textSize, h - 6f)
                // Keeps the label 28 px from the side edges.
                val labelX = hitOffset.x.coerceIn(28f, w - 28f)
                drawContext.canvas.nativeCanvas.drawText(text, labelX, labelY, labelPaint)
            }
        }
    }
}
