/*
 * PlayerView in which the first Center or Enter press on a hidden controller only reveals it,
 * swallowing that key's repeats and release so no control fires.
 */
package gr.fenvenex.filmo

import android.content.Context
import android.view.KeyEvent
import androidx.media3.ui.PlayerView

internal class FilmoPlayerView(context: Context) : PlayerView(context) {
    /**
     * Key whose remaining events are consumed; cleared on its key-up.
     */
    private var consumedKey: Int? = null

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (event.action == KeyEvent.ACTION_UP && event.keyCode == consumedKey) {
            consumedKey = null
            return true
        }
        if (event.action == KeyEvent.ACTION_DOWN && event.keyCode == consumedKey) return true
        // Center/Enter on a hidden controller only shows it instead of activating a control.
        if (
            event.action == KeyEvent.ACTION_DOWN &&
            event.repeatCount == 0 &&
            !isControllerFullyVisible &&
            event.keyCode in listOf(KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER)
        ) {
            consumedKey = event.keyCode
            showController()
            return true
        }
        return super.dispatchKeyEvent(event)
    }
}
