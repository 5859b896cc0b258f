/*
 * Draws a compact dartboard with thrown-dart markers on a Canvas. Every size comes from boardR,
 * 0.42 of the shorter side, so the board scales with its container. Layers are painted back to
 * front, and each later layer covers the earlier ones: the backplate, then the sector wedges with
 * their double and triple bands, then the bull, the wires, the number labels and finally one
 * marker per dart. Dart positions are given relative to boardR, with Y pointing up.
 */
package de.eldatro.ui.tv

import android.graphics.Paint
import android.graphics.Typeface

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.unit.dp

import de.eldatro.domain.x01.TvDartMarker

import kotlin.math.cos
import kotlin.math.sin

// Marker-Farbe je Dart-Index (1., 2., 3. Dart)
val DART_MARKER_COLORS = listOf(
    Color(0xFF00E5FF),
    Color(0xFFFFD300),
    Color(0xFFFF4081),
)

// Sektorzahlen im Uhrzeigersinn, beginnend oben
private val DARTBOARD_SECTORS = listOf(20, 1, 18, 4, 13, 6, 10, 15, 2, 17, 3, 19, 7, 16, 8, 11, 14, 9, 12, 5)

/**
 * Kompaktes Anzeigeboard mit Doppel-/Tripelringen und Wurf-Markern
 * (klassische Dartscheiben-Optik): 20 oben, Sektoren im Uhrzeigersinn,
 * in der Mitte das Bullseye.
 */
@Composable
fun TvDartboardView(
    darts: List<TvDartMarker>,
    modifier: Modifier = Modifier,
) {
    // fillMaxSize is applied after the caller's modifier, so any size limits set by the caller
    // still bound the canvas.
    Canvas(modifier.fillMaxSize()) {
        val cx = size.width / 2f
        val cy = size.height / 2f
        // Example: a 1000×600 canvas gives boardR 252, labels at about 275 and a backplate of
        // about 292, all inside the half-height of 300.
        val boardR = minOf(size.width, size.height) * 0.42f
        // If layout yields a zero size, nothing is drawn.
        if (boardR <= 0f) return@Canvas

        // Zonen-Radien, skaliert auf den äußeren Doppelring
        val rDoubleOuter = boardR
        // The ring radii are fixed fractions of boardR. For boardR 200, the double band spans
        // 188–200 and the triple band spans 114–126.
        val rDoubleInner = boardR * 0.94f
        val rTripleOuter = boardR * 0.63f
        val rTripleInner = boardR * 0.57f
        val rOuterBull = boardR * 0.094f
        val rBull = boardR * 0.037f

        val darkBedColor = Color(0xFF071E3A)
        val lightBedColor = Color(0xFF143A68)
        val redColor = Color(0xFFDC2626)
        val greenColor = Color(0xFF16A34A)
        val wireColor = Color(0x77FFFFFF)

        // 3D-Backplate: dunkler Hintergrundkreis unter der Scheibe für Tiefe
        drawCircle(
            color = Color(0xFF041428),
            radius = boardR * 1.16f,
            center = Offset(cx, cy),
        )

        // 1) Sektorflächen zeichnen (20 Segmente à 18°)
        // 20 liegt oben zentriert, Sektoren im Uhrzeigersinn, Startwinkel 18*i - 99
        for (i in 0 until 20) {
            // Compose measures angles clockwise from 3 o'clock. For i=0 the wedge runs from -99°
            // to -81°, which centres it on -90°, straight up. Even and odd sectors alternate their
            // colours.
            val startAngle = (18f * i) - 99f

            // Grundfarbe Feld
            val baseColor =
                if (i % 2 == 0) darkBedColor else lightBedColor

            // Innere Fläche (für Singles)
            drawArc(
                color = baseColor,
                startAngle = startAngle,
                sweepAngle = 18f,
                useCenter = true,
                topLeft = Offset(cx - rDoubleOuter, cy - rDoubleOuter),
                size = Size(rDoubleOuter * 2f, rDoubleOuter * 2f),
            )

            // Special Ring (Double oder Triple) darüber malen (dicke Linie!)
            val specialColor =
                if (i % 2 == 0) redColor else greenColor

            // Double-Ring (Stroke)
            drawArc(
                color = specialColor,
                startAngle = startAngle,
                sweepAngle = 18f,
                useCenter = false,
                topLeft = Offset(cx - (rDoubleOuter + rDoubleInner) / 2f, cy - (rDoubleOuter + rDoubleInner) / 2f),
                size = Size(rDoubleOuter + rDoubleInner, rDoubleOuter + rDoubleInner),
                style = Stroke(width = rDoubleOuter - rDoubleInner),
            )

            // Triple-Ring (Stroke)
            drawArc(
                color = specialColor,
                startAngle = startAngle,
                sweepAngle = 18f,
                useCenter = false,
                topLeft = Offset(cx - (rTripleOuter + rTripleInner) / 2f, cy - (rTripleOuter + rTripleInner) / 2f),
                size = Size(rTripleOuter + rTripleInner, rTripleOuter + rTripleInner),
                style = Stroke(width = rTripleOuter - rTripleInner),
            )
        }

        // 2) Bullseye (Bull & Outer Bull)
        drawCircle(color = greenColor, radius = rOuterBull, center = Offset(cx, cy))
        // The bull circles are drawn after the wedges, because every wedge is filled all the way
        // to the centre.
        drawCircle(color = redColor, radius = rBull, center = Offset(cx, cy))

        // 3) Spinnkranz (Wires): 20 radiale Speichen an den Sektorgrenz-Winkeln
        for (i in 0 until 20) {
            // The wires use the same -99° offset as the wedges, so each spoke falls on a boundary
            // between two sectors.
            val angle = Math.toRadians((18.0 * i) - 99.0)
            val xo = cx + (rDoubleOuter * cos(angle)).toFloat()
            val yo = cy + (rDoubleOuter * sin(angle)).toFloat()
            // The spokes start at the outer bull radius, so they leave the bull area clear.
            val xw = cx + (rOuterBull * cos(angle)).toFloat() // Spinnkranz startet am Outer Bull
            val yw = cy + (rOuterBull * sin(angle)).toFloat()
            drawLine(
                color = wireColor,
                start = Offset(xw, yw),
                end = Offset(xo, yo),
                strokeWidth = 1.25.dp.toPx(),
            )
        }
        // Konzentrische Drahtringe
        listOf(rDoubleOuter, rDoubleInner, rTripleOuter, rTripleInner, rOuterBull, rBull).forEach { ringRadius ->
            drawCircle(
                color = wireColor,
                radius = ringRadius,
                center = Offset(cx, cy),
                style = Stroke(width = 1.25.dp.toPx()),
            )
        }

        // The labels sit just outside the double ring, and the backplate at 1.16 boardR still
        // covers them.
        val labelR = 1.09f * boardR
        val labelPaint = Paint().apply {
            color = android.graphics.Color.argb(220, 200, 220, 245)
            // The text size is clamped in pixels. With boardR 100 the raw value of 11 is raised to
            // 18; with boardR 200 it stays at 22.
            textSize = (0.11f * boardR).coerceIn(18f, 26f)
            textAlign = Paint.Align.CENTER
            typeface = Typeface.DEFAULT_BOLD
            isAntiAlias = true
        }
        for (i in 0 until 20) {
            // Using -90° instead of -99° places each number in the middle of its sector. Index i
            // matches DARTBOARD_SECTORS[i].
            val angle = Math.toRadians((18.0 * i) - 90.0) // gerader Winkel für die Textposition
            val labelX = cx + (labelR * cos(angle)).toFloat()
            // drawText positions text by its baseline, so adding a third of the text size shifts
            // the number down to about its vertical centre.
            val labelY = cy + (labelR * sin(angle)).toFloat() + labelPaint.textSize / 3f
            drawContext.canvas.nativeCanvas.drawText(DARTBOARD_SECTORS[i].toString(), labelX, labelY, labelPaint)
        }

        // The marker sizes scale with the board but are clamped to dp ranges. For example, with
        // boardR 200 at density 2, markerR is raised from 5.6px to 7px.
        val markerGlowRadius = (0.042f * boardR).coerceIn(4.dp.toPx(), 8.dp.toPx())
        val markerR = (0.028f * boardR).coerceIn(3.5.dp.toPx(), 5.5.dp.toPx())
        val markerInner = (0.01f * boardR).coerceIn(1.25.dp.toPx(), 2.25.dp.toPx())
        val markerStroke = 1.dp.toPx()
        darts.forEach { dart ->
            val dx = dart.coordsX ?: 0f
            val dy = dart.coordsY ?: 0f
            val mx = cx + dx * boardR
            // A coordinate of 1 puts the marker on the outer edge of the double ring. Positive Y
            // moves the marker upward.
            val my = cy - dy * boardR // Y inverted für Canvas
            // Dart indices 0–2 get their own colours; any other index, including a negative one,
            // falls back to white.
            val color = DART_MARKER_COLORS.getOrElse(dart.dartIndex) { Color.White }

            // The dark halo is painted first, so the tinted glow on top of it stays visible on
            // both light and dark beds.
            drawCircle(color = Color(0x88000000), radius = markerGlowRadius, center = Offset(mx, my))
            drawCircle(color = color.copy(alpha = 0.28f), radius = markerGlowRadius, center = Offset(mx, my))
            drawCircle(color = color, radius = markerR, center = Offset(mx, my))
            drawCircle(
                color = Color(0xCC041428),
                radius = markerR,
                center = Offset(mx, my),
                style = Stroke(width = markerStroke),
            )
            // The dark core is painted last, so it sits on top of both the fill and the outline.
            drawCircle(
                color = Color(0xFF041428),
                radius = markerInner,
                center = Offset(mx, my),
            )
        }
    }
}
