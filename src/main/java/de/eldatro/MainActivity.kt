/*
 * Hosts the app's single Compose tree, which shows a timed splash and then either the X01 match
 * screen or the home screen. onCreate wires up shared objects: the updater and league client are
 * initialized, the vision session passes turn changes to the X01 view model, and the TV
 * presentation manager receives both. A companion-object flag records whether the match screen is
 * showing, so a new activity instance in the same process returns to the match. Each navigation
 * path updates that flag, the vision session's match-active state and the local inGame state
 * together. Lifecycle callbacks keep the navigation bar hidden, start and stop the TV
 * presentation, and mark the vision session as backgrounded.
 */
package de.eldatro

import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.tween
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import de.eldatro.domain.update.UpdateStatus
import de.eldatro.league.LeagueClient
import de.eldatro.ui.home.HomeScreen
import de.eldatro.ui.splash.SvsSplashScreen
import de.eldatro.ui.theme.EldaTroTheme
import de.eldatro.ui.tv.TvPresentationManager
import de.eldatro.ui.x01.X01Screen
import de.eldatro.ui.x01.X01ViewModel
import de.eldatro.update.AppUpdater
import de.eldatro.vision.VisionSession
import kotlinx.coroutines.delay
import java.io.File

class MainActivity : ComponentActivity() {

    private val x01ViewModel: X01ViewModel by viewModels()
    private lateinit var tvPresentationManager: TvPresentationManager
    private lateinit var visionSession: VisionSession

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // setShowWhenLocked and setTurnScreenOn exist only from API 27 (O_MR1), hence the guard;
        // on those versions the activity shows over the lock screen and switches the display on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        }

        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        
        enableEdgeToEdge()
        hideSystemNavigationBar()

        AppUpdater.initialize(this)
        LeagueClient.initialize(this)

        visionSession = VisionSession.getInstance(this)
        // Turn changes that the vision session detects go straight to the view model's
        // onVisionTurnChanged handler.
        visionSession.onTurnChanged = x01ViewModel::onVisionTurnChanged
        tvPresentationManager = TvPresentationManager(this, x01ViewModel, visionSession)
        
        // The match state file lives in the app's private files directory and is bound to the view
        // model before any UI is composed.
        val stateFile = File(filesDir, "active_match_state.dat")
        x01ViewModel.bindPersistence(stateFile)

        setContent {
            EldaTroTheme {
                // The splash shows only while hasShownInitialSplash is false, so after the first
                // cold start, later activity instances skip it.
                var showSplash by remember { mutableStateOf(!hasShownInitialSplash) }
                // Startwert kommt aus activeInGameScreen (companion object), damit eine neue
                // Activity-Instanz im laufenden Prozess wieder im Spiel landet.
                var inGame by rememberSaveable { mutableStateOf(activeInGameScreen) }
                val updateStatus by AppUpdater.status.collectAsState()

                // Keyed on Unit, so it runs once when this content first composes. If showSplash
                // is true, it waits 1600 ms, sets the process-wide flag and hides the splash. If
                // showSplash is already false, it does nothing.
                LaunchedEffect(Unit) {
                    if (showSplash) {
                        delay(1600)
                        hasShownInitialSplash = true
                        showSplash = false
                    }
                }

                // Waehrend der Installation eines Updates die TV-Praesentation schliessen.
                LaunchedEffect(updateStatus) {
                    if (updateStatus is UpdateStatus.Installing) {
                        tvPresentationManager.dismissPresentation()
                    }
                }

                // Copies every value of inGame, including the initial one, into the companion flag
                // and the vision session. A restored inGame of true therefore marks the match
                // active again.
                LaunchedEffect(inGame) {
                    activeInGameScreen = inGame
                    visionSession.setMatchActive(inGame)
                }

                // Back-Press im Spiel fuehrt zurueck auf Home.
                BackHandler(enabled = inGame) {
                    // The companion flag and vision session are set here directly, so they change
                    // at once rather than only when the effect keyed on inGame reruns.
                    activeInGameScreen = false
                    visionSession.setMatchActive(false)
                    inGame = false
                }

                // Only showSplash is the Crossfade target, so just the splash-to-content change
                // fades over 400 ms; switching between home and game is not animated.
                Crossfade(
                    targetState = showSplash,
                    animationSpec = tween(durationMillis = 400),
                    label = "SplashCrossfade"
                ) { visible ->
                    if (visible) {
                        SvsSplashScreen()
                    } else if (inGame) {
                        X01Screen(
                            viewModel = x01ViewModel,
                            visionSession = visionSession,
                            tvPresentationManager = tvPresentationManager,
                            onNavigateHome = { 
                                activeInGameScreen = false
                                visionSession.setMatchActive(false)
                                inGame = false
                            }
                        )
                    } else {
                        // onStartMatch passes null as the league and onStartLeagueMatch passes the
                        // chosen one. Both read visionSession.isEnabled at the moment the match
                        // starts.
                        HomeScreen(
                            hasActiveMatch = x01ViewModel.hasActiveMatch,
                            matchState = x01ViewModel.matchState,
                            visionSession = visionSession,
                            tvPresentationManager = tvPresentationManager,
                            onResume = { 
                                activeInGameScreen = true
                                visionSession.setMatchActive(true)
                                inGame = true 
                            },
                            onCancelMatch = x01ViewModel::cancelMatch,
                            onStartMatch = { config ->
                                activeInGameScreen = true
                                visionSession.setMatchActive(true)
                                x01ViewModel.startNewMatch(config, visionSession.isEnabled, null)
                                inGame = true
                            },
                            onStartLeagueMatch = { config, league ->
                                activeInGameScreen = true
                                visionSession.setMatchActive(true)
                                x01ViewModel.startNewMatch(config, visionSession.isEnabled, league)
                                inGame = true
                            }
                        )
                    }
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        hideSystemNavigationBar()
        // Refreshes the camera permission status each time the activity resumes.
        if (::visionSession.isInitialized) {
            visionSession.updateCameraPermissionStatus()
        }
    }

    /**
     * Regaining focus re-hides the navigation bar in case a swipe revealed it.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            hideSystemNavigationBar()
        }
    }

    private fun hideSystemNavigationBar() {
        val windowInsetsController = WindowCompat.getInsetsController(window, window.decorView)
        // With this behavior, a swipe shows the bar only temporarily instead of restoring it.
        windowInsetsController.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        windowInsetsController.hide(WindowInsetsCompat.Type.navigationBars())
    }

    override fun onStart() {
        super.onStart()
        VisionSession.setBackgrounded(false)
        if (::tvPresentationManager.isInitialized) tvPresentationManager.start()
    }

    override fun onStop() {
        if (::tvPresentationManager.isInitialized) tvPresentationManager.stop()
        // A configuration change such as a rotation recreates the activity immediately, so the
        // session is not marked backgrounded. A real stop marks it, and onStart clears it again.
        if (!isChangingConfigurations) {
            VisionSession.setBackgrounded(true)
        }
        super.onStop()
    }

    companion object {
        // Ob zuletzt der Spiel-Screen aktiv war; lebt solange der App-Prozess lebt.
        private var activeInGameScreen by mutableStateOf(false)
        // Einzelne Splash-Anzeige bei App-Kaltstart.
        private var hasShownInitialSplash = false
    }
}
