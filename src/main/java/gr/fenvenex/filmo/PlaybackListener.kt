/*
 * Reacts to player events for FilmoPlayer. It saves the final position when playback ends, raises
 * the shared hasError flag on failure, and publishes the current tracks into Compose state. It
 * also logs subtitle selection, seeks and the first rendered cue.
 */
package gr.fenvenex.filmo

import android.util.Log
import androidx.compose.runtime.MutableState
import androidx.media3.common.C
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.common.text.CueGroup
import androidx.media3.exoplayer.ExoPlayer

internal class PlaybackListener(
    private val onPosition: (Long, Boolean) -> Unit,
    private val player: ExoPlayer,
    private val hasError: MutableState<Boolean>,
    private val currentTracks: MutableState<Tracks>,
) : Player.Listener {
    /**
     * Set once, so only the first non-empty cue group seen by this listener is logged.
     */
    private var captionSeen = false

    override fun onPlaybackStateChanged(state: Int) {
        if (state == Player.STATE_ENDED) savePosition(onPosition, player, hasError)
    }

    override fun onPlayerError(error: PlaybackException) {
        Log.w("FilmoPlayback", "Playback error code ${error.errorCode}")
        // Shows FilmoPlayer's error button and stops later position saves and key shortcuts.
        hasError.value = true
    }

    override fun onTracksChanged(tracks: Tracks) {
        currentTracks.value = tracks
        // Selected text tracks with no language are logged as und.
        val selected = tracks.groups
            .filter { it.type == C.TRACK_TYPE_TEXT }
            .flatMap { group ->
                (0 until group.length)
                    .filter(group::isTrackSelected)
                    .map { index -> group.getTrackFormat(index).language ?: "und" }
            }
        Log.i("FilmoPlayback", "Selected subtitle languages: ${selected.joinToString(",")}")
    }

    override fun onPositionDiscontinuity(
        oldPosition: Player.PositionInfo,
        newPosition: Player.PositionInfo,
        reason: Int,
    ) {
        if (reason == Player.DISCONTINUITY_REASON_SEEK) {
            Log.i("FilmoPlayback", "Seek: ${oldPosition.positionMs} -> ${newPosition.positionMs} ms")
        }
    }

    override fun onCues(cueGroup: CueGroup) {
        if (!captionSeen && cueGroup.cues.isNotEmpty()) {
            captionSeen = true
            Log.i("FilmoPlayback", "Subtitle cue rendered")
        }
    }
}
