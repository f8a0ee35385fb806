/*
 * Saves the position and pauses the player when the lifecycle owner stops, saving nothing once
 * hasError is set; nothing resumes playback on start.
 */
package gr.fenvenex.filmo

import androidx.compose.runtime.MutableState
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.media3.exoplayer.ExoPlayer

internal class PlaybackLifecycleObserver(
    private val player: ExoPlayer,
    private val onPosition: (Long, Boolean) -> Unit,
    private val hasError: MutableState<Boolean>,
) : DefaultLifecycleObserver {
    override fun onStop(owner: LifecycleOwner) {
        savePosition(onPosition, player, hasError)
        player.pause()
    }
}
