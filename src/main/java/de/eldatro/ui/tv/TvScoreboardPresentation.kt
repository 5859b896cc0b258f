/*
 * Renders the X01 scoreboard with Compose inside a Presentation window on the given display.
 * onCreate keeps the screen on, hides the navigation bars, gives both the decor view and a new
 * ComposeView the activity's lifecycle, ViewModel-store and saved-state owners, then installs that
 * ComposeView as content showing the view model's TV state and the optional vision session.
 */
package de.eldatro.ui.tv

import android.app.Presentation
import android.os.Bundle
import android.view.Display
import android.view.WindowManager
import androidx.compose.ui.platform.ComposeView
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.setViewTreeLifecycleOwner
import androidx.lifecycle.setViewTreeViewModelStoreOwner
import androidx.savedstate.setViewTreeSavedStateRegistryOwner
import de.eldatro.MainActivity
import de.eldatro.ui.theme.EldaTroTheme
import de.eldatro.ui.x01.X01ViewModel
import de.eldatro.vision.VisionSession

class TvScoreboardPresentation(
    private val activity: MainActivity,
    display: Display,
    private val viewModel: X01ViewModel,
    private val visionSession: VisionSession?
) : Presentation(activity, display) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        window?.let { presentationWindow ->
            val controller = WindowCompat.getInsetsController(presentationWindow, presentationWindow.decorView)
            // With bars hidden, a swipe shows them only briefly before they hide again.
            controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            controller.hide(WindowInsetsCompat.Type.navigationBars())
        }

        // Compose on the secondary display needs the activity's view-tree owners.
        window?.decorView?.let { decorView ->
            decorView.setViewTreeLifecycleOwner(activity)
            decorView.setViewTreeViewModelStoreOwner(activity)
            decorView.setViewTreeSavedStateRegistryOwner(activity)
        }

        val composeView = ComposeView(context).apply {
            // Set on the ComposeView itself as well, so its owner lookup succeeds directly and the
            // composition follows the activity's lifecycle.
            setViewTreeLifecycleOwner(activity)
            setViewTreeViewModelStoreOwner(activity)
            setViewTreeSavedStateRegistryOwner(activity)
            setContent {
                EldaTroTheme {
                    TvScoreboardScreen(
                        tvState = viewModel.tvDisplayState,
                        visionSession = visionSession
                    )
                }
            }
        }

        // The owners are all in place before this attach, when the ComposeView starts composing.
        setContentView(composeView)
    }
}
