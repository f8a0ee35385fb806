/*
 * Catches remote keys at the window level before views see them, and forwards every other
 * Window.Callback method to the wrapped callback. Left and right seek while the controller is
 * hidden. Menu, or D-pad down with the controller hidden, opens settings when the key is released.
 * Both shortcuts are blocked while a menu is open or an error is shown. seekKey and pendingKey
 * remember the key whose later events must be swallowed.
 */
package gr.fenvenex.filmo

import android.view.KeyEvent
import android.view.Window
import androidx.compose.runtime.MutableState
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView

internal class ShortcutWindowCallback(
    private val original: Window.Callback,
    private val player: ExoPlayer,
    private val activeMenu: MutableState<PlaybackMenu?>,
    private val hasError: MutableState<Boolean>,
    private val playerView: MutableState<PlayerView?>,
) : Window.Callback by original {
    private var seekKey: Int? = null
    private var pendingKey: Int? = null

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        val code = event.keyCode
        // Swallow the key-up of a key that already triggered a seek.
        if (seekKey != null && code == seekKey && event.action == KeyEvent.ACTION_UP) {
            seekKey = null
            return true
        }
        val seekCommand = when (code) {
            KeyEvent.KEYCODE_DPAD_LEFT -> Player.COMMAND_SEEK_BACK
            KeyEvent.KEYCODE_DPAD_RIGHT -> Player.COMMAND_SEEK_FORWARD
            else -> null
        }
        // Repeated down events of a held key also pass this check, so holding left seeks again on
        // every repeat. A null playerView fails the check.
        if (
            event.action == KeyEvent.ACTION_DOWN &&
            seekCommand != null &&
            activeMenu.value == null &&
            !hasError.value &&
            playerView.value?.isControllerFullyVisible == false &&
            player.isCommandAvailable(seekCommand)
        ) {
            seekKey = code
            if (seekCommand == Player.COMMAND_SEEK_BACK) player.seekBack() else player.seekForward()
            return true
        }
        // Settings open on release of the key that was held down.
        if (pendingKey != null && code == pendingKey) {
            if (event.action == KeyEvent.ACTION_UP) {
                pendingKey = null
                if (!event.isCanceled) openSettings(playerView, activeMenu)
            }
            return true
        }
        // When the controller is fully visible, D-pad down is left to the views for navigation.
        val canHandle = activeMenu.value == null && !hasError.value && when (event.keyCode) {
            KeyEvent.KEYCODE_MENU -> true
            KeyEvent.KEYCODE_DPAD_DOWN -> playerView.value?.isControllerFullyVisible != true
            else -> false
        }
        // Only the first down event arms pendingKey; the check above swallows its repeats and its
        // release.
        if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0 && canHandle) {
            pendingKey = event.keyCode
            return true
        }
        return original.dispatchKeyEvent(event)
    }
}
