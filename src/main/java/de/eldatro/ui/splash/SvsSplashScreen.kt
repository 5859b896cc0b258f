package de.eldatro.ui.splash

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import de.eldatro.R
import de.eldatro.ui.theme.DartsColors

/**
 * Start screen shown by MainActivity for the first 1600 ms of a cold start: the SVS logo centred
 * on the app background.
 */
@Composable
fun SvsSplashScreen() {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(DartsColors.background),
        contentAlignment = Alignment.Center
    ) {
        Image(
            painter = painterResource(id = R.drawable.svs_logo),
            contentDescription = "SVS Logo",
            modifier = Modifier.size(180.dp)
        )
    }
}
