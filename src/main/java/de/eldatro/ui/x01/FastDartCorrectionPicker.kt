/*
 * A stateless Compose panel for correcting one dart of a throw, where every tap is reported
 * through the callbacks and nothing is stored locally. The header row shows the dart's slot number
 * and a few suggested corrections. Those suggestions come from VisionThrowMapper, based on the
 * current dart or a single 20 when the slot is empty. The header also holds clear and close
 * buttons. Below it are a row of S/D/T multiplier toggles with 25, bull and miss buttons, and
 * three rows of sector buttons 1 to 20. The caller owns activeMultiplier, and sector taps report
 * only the sector number, so pairing the sector with the multiplier is left to the caller.
 */
package de.eldatro.ui.x01

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Backspace
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.eldatro.domain.x01.DartSegment
import de.eldatro.domain.x01.VisionThrowMapper
import de.eldatro.ui.theme.DartsColors

/**
 * The header row has a fixed height, while the four rows below it each carry weight 1f and split
 * the remaining height equally. slotIndex is zero-based, so slot 0 is labelled "#1". currentDart
 * being null both switches suggestions to the single-20 fallback and disables the clear button.
 */
@Composable
fun FastDartCorrectionPicker(
    slotIndex: Int,
    currentDart: DartSegment?,
    activeMultiplier: Int,
    isTablet: Boolean,
    isCompactLandscape: Boolean = false,
    onApplyDart: (DartSegment) -> Unit,
    onApplySector: (Int) -> Unit,
    onSetMultiplier: (Int) -> Unit,
    onMarkMiss: () -> Unit,
    onClearDart: () -> Unit,
    onClose: () -> Unit,
    modifier: Modifier = Modifier
) {
  // An empty slot still gets suggestions, based on a single 20
  val displayedDart = currentDart ?: DartSegment(20, 1)
  // This list is recomputed on every recomposition, and only its first four entries (five on
  // tablets) are shown as chips further down.
  val suggestions = VisionThrowMapper.suggestedCorrections(displayedDart)

  // clip comes before background so the fill follows the rounded corners, and the border is drawn
  // with the same 12dp shape to sit on that edge.
  Column(
      modifier =
          modifier
              .clip(RoundedCornerShape(12.dp))
              .background(DartsColors.surface)
              .border(BorderStroke(1.5.dp, DartsColors.clubYellow.copy(alpha = 0.6f)), RoundedCornerShape(12.dp))
              .padding(horizontal = 6.dp, vertical = if (isCompactLandscape) 4.dp else 6.dp),
      verticalArrangement = Arrangement.spacedBy(if (isCompactLandscape) 3.dp else 4.dp),
      horizontalAlignment = Alignment.Start
  ) {
    // Height is 44dp on tablets, 30dp in compact landscape and 38dp otherwise. isTablet is checked
    // first, so it wins if both flags are true.
    Row(
        modifier = Modifier.fillMaxWidth().height(if (isTablet) 44.dp else if (isCompactLandscape) 30.dp else 38.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(4.dp)
    ) {
      // This badge only shows which slot is being edited and has no click action.
      androidx.compose.material3.Surface(
          modifier = Modifier.fillMaxHeight(),
          shape = RoundedCornerShape(8.dp),
          color = DartsColors.primaryContainer,
          border = BorderStroke(1.dp, DartsColors.clubYellow.copy(alpha = 0.7f))
      ) {
        Row(
            modifier = Modifier.padding(horizontal = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(4.dp)
        ) {
          Icon(
              imageVector = Icons.Default.Edit,
              contentDescription = "Editing Dart #${slotIndex + 1}",
              modifier = Modifier.size(14.dp),
              tint = DartsColors.clubYellow
          )
          Text(
              text = "#${slotIndex + 1}",
              color = DartsColors.clubYellow,
              fontSize = if (isTablet) 14.sp else 12.sp,
              fontWeight = FontWeight.Bold,
              style = MaterialTheme.typography.labelMedium
          )
        }
      }

      // Each chip takes weight 1f, so if the mapper returns fewer suggestions than the limit, the
      // chips present share the freed width. The when branches are checked in order, so sector 0
      // is always red before any double or triple check applies. For example, D20 is green, T20 is
      // yellow and S20 uses the primary text colour.
      suggestions.take(if (isTablet) 5 else 4).forEach { suggestion ->
        val segColor = when {
          suggestion.sector == 0 -> DartsColors.bustRed
          suggestion.isDouble -> DartsColors.checkoutGreenBright
          suggestion.isTriple -> DartsColors.clubYellow
          else -> DartsColors.textPrimary
        }

        // Unlike the sector grid, a chip applies a whole DartSegment, so its multiplier does not
        // depend on activeMultiplier.
        Surface(
            onClick = { onApplyDart(suggestion) },
            modifier = Modifier.weight(1f).fillMaxHeight(),
            shape = RoundedCornerShape(8.dp),
            color = DartsColors.surfaceElevated,
            border = BorderStroke(1.dp, DartsColors.borderSubtle)
        ) {
          Box(contentAlignment = Alignment.Center) {
            Text(
                text = suggestion.label,
                color = segColor,
                fontSize = (if (isTablet) 16 else if (isCompactLandscape) 11 else 13).sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                style = MaterialTheme.typography.labelLarge
            )
          }
        }
      }

      // Clearing is disabled for an empty slot, and the tint switches to the muted colour so the
      // disabled state is visible.
      IconButton(
          onClick = onClearDart,
          modifier = Modifier.size(if (isTablet) 36.dp else if (isCompactLandscape) 26.dp else 30.dp),
          enabled = currentDart != null
      ) {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.Backspace,
            contentDescription = "Clear slot",
            modifier = Modifier.size(if (isCompactLandscape) 15.dp else 18.dp),
            tint = if (currentDart != null) DartsColors.textPrimary else DartsColors.textMuted
        )
      }

      // Closing here does the same as the check button at the bottom: both call onClose and apply
      // nothing themselves.
      IconButton(
          onClick = onClose,
          modifier = Modifier.size(if (isTablet) 36.dp else if (isCompactLandscape) 26.dp else 30.dp)
      ) {
        Icon(
            imageVector = Icons.Default.Close,
            contentDescription = "Close correction",
            modifier = Modifier.size(if (isCompactLandscape) 15.dp else 18.dp),
            tint = DartsColors.textPrimary
        )
      }
    }

    Row(
        modifier = Modifier.fillMaxWidth().weight(1f),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
      // Each button only reports its multiplier, and it is highlighted when activeMultiplier
      // equals that value. A value outside 1 to 3 leaves all three unhighlighted.
      MultiplierButton("S", activeMultiplier == 1, isTablet, Modifier.weight(1f)) {
        onSetMultiplier(1)
      }
      MultiplierButton("D", activeMultiplier == 2, isTablet, Modifier.weight(1f)) {
        onSetMultiplier(2)
      }
      MultiplierButton("T", activeMultiplier == 3, isTablet, Modifier.weight(1f)) {
        onSetMultiplier(3)
      }

      // These buttons ignore activeMultiplier. "25" sends DartSegment(25, 1), "BULL" sends
      // DartSegment(25, 2), and "0" goes to onMarkMiss instead of sending a segment.
      SpecialThrowButton("25", DartsColors.textPrimary, isTablet = isTablet, modifier = Modifier.weight(1f)) {
        onApplyDart(DartSegment(25, 1))
      }
      SpecialThrowButton("BULL", DartsColors.checkoutGreenBright, isBull = true, isTablet = isTablet, modifier = Modifier.weight(1f)) {
        onApplyDart(DartSegment(25, 2))
      }
      SpecialThrowButton("0", DartsColors.bustRed, isTablet = isTablet, modifier = Modifier.weight(1f)) {
        onMarkMiss()
      }
    }

    // Sectors 1 to 20 are split 7, 7 and 6. The last row adds the check button as its seventh cell
    // so the columns line up across all three rows.
    SectorGridRow(sectors = 1..7, multiplier = activeMultiplier, isTablet = isTablet, onSectorClick = onApplySector, modifier = Modifier.fillMaxWidth().weight(1f))
    SectorGridRow(sectors = 8..14, multiplier = activeMultiplier, isTablet = isTablet, onSectorClick = onApplySector, modifier = Modifier.fillMaxWidth().weight(1f))

    Row(
        modifier = Modifier.fillMaxWidth().weight(1f),
        horizontalArrangement = Arrangement.spacedBy(3.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
      (15..20).forEach { sector ->
        SectorButton(
            sector = sector,
            multiplier = activeMultiplier,
            isTablet = isTablet,
            modifier = Modifier.weight(1f).fillMaxHeight(),
            onSectorClick = onApplySector
        )
      }
      // Despite the check icon, this only calls onClose and has the same effect as the header's
      // close button.
      androidx.compose.material3.Surface(
          onClick = onClose,
          modifier = Modifier.weight(1f).fillMaxHeight(),
          shape = RoundedCornerShape(6.dp),
          color = DartsColors.primaryContainer,
          border = BorderStroke(1.dp, DartsColors.clubYellow)
      ) {
        Box(contentAlignment = Alignment.Center) {
          Icon(
              imageVector = Icons.Default.Check,
              contentDescription = "Done",
              modifier = Modifier.size(if (isTablet) 24.dp else 18.dp),
              tint = DartsColors.clubYellow
          )
        }
      }
    }
  }
}

/**
 * Renders one S/D/T toggle. When active, it gets a yellow fill and border, onPrimary text and
 * Black weight. When inactive, it uses a dim surface with secondary text.
 */
@Composable
private fun MultiplierButton(
    label: String,
    active: Boolean,
    isTablet: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
  androidx.compose.material3.Surface(
      onClick = onClick,
      modifier = modifier.fillMaxHeight(),
      shape = RoundedCornerShape(8.dp),
      color = if (active) DartsColors.clubYellow else DartsColors.surfaceDim,
      border = BorderStroke(1.dp, if (active) DartsColors.clubYellow else DartsColors.borderSubtle)
  ) {
    Box(contentAlignment = Alignment.Center) {
      Text(
          text = label,
          color = if (active) DartsColors.onPrimary else DartsColors.textSecondary,
          fontSize = if (isTablet) 20.sp else 15.sp,
          fontWeight = if (active) FontWeight.Black else FontWeight.Bold,
          maxLines = 1,
          style = MaterialTheme.typography.titleMedium
      )
    }
  }
}

/**
 * Renders one fixed-throw button whose text colour comes from the caller. isBull swaps in the
 * checkout container fill and a green border so the bull stands out from 25 and 0.
 */
@Composable
private fun SpecialThrowButton(
    label: String,
    color: Color,
    isBull: Boolean = false,
    isTablet: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
  androidx.compose.material3.Surface(
      onClick = onClick,
      modifier = modifier.fillMaxHeight(),
      shape = RoundedCornerShape(8.dp),
      color = if (isBull) DartsColors.checkoutContainer else DartsColors.surfaceElevated,
      border = BorderStroke(1.dp, if (isBull) DartsColors.checkoutGreenBright else DartsColors.borderSubtle)
  ) {
    Box(contentAlignment = Alignment.Center) {
      Text(
          text = label,
          color = color,
          fontSize = if (isTablet) 18.sp else 14.sp,
          fontWeight = FontWeight.Bold,
          maxLines = 1,
          style = MaterialTheme.typography.titleMedium
      )
    }
  }
}

/**
 * Lays out one equally weighted SectorButton per value in the progression, passing the shared
 * multiplier and click handler down unchanged.
 */
@Composable
private fun SectorGridRow(
    sectors: IntProgression,
    multiplier: Int,
    isTablet: Boolean,
    onSectorClick: (Int) -> Unit,
    modifier: Modifier = Modifier
) {
  Row(
      modifier = modifier,
      horizontalArrangement = Arrangement.spacedBy(3.dp),
      verticalAlignment = Alignment.CenterVertically
  ) {
    sectors.forEach { sector ->
      SectorButton(
          sector = sector,
          multiplier = multiplier,
          isTablet = isTablet,
          modifier = Modifier.weight(1f).fillMaxHeight(),
          onSectorClick = onSectorClick
      )
    }
  }
}

/**
 * The label colour follows the active multiplier: green for 2, yellow for 3, and the primary text
 * colour for anything else. These match the colours used for doubles and triples in the suggestion
 * chips. A tap reports only the sector number.
 */
@Composable
private fun SectorButton(
    sector: Int,
    multiplier: Int,
    isTablet: Boolean,
    onSectorClick: (Int) -> Unit,
    modifier: Modifier = Modifier
) {
  val sectorColor = when (multiplier) {
    2 -> DartsColors.checkoutGreenBright
    3 -> DartsColors.clubYellow
    else -> DartsColors.textPrimary
  }

  androidx.compose.material3.Surface(
      onClick = { onSectorClick(sector) },
      modifier = modifier,
      shape = RoundedCornerShape(6.dp),
      color = DartsColors.keypadButton,
      border = BorderStroke(1.dp, DartsColors.borderSubtle)
  ) {
    // fillMaxSize makes the Box cover the whole weighted cell, so the number is centred in the
    // button and not in its own text bounds.
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
      Text(
          text = "$sector",
          color = sectorColor,
          fontSize = (if (isTablet) 22 else 16).sp,
          fontWeight = FontWeight.Bold,
          maxLines = 1,
          style = MaterialTheme.typography.titleLarge
      )
    }
  }
}
