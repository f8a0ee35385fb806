/*
 * Pairs a media3 track override with its label, selection state and language.
 */
package gr.fenvenex.filmo

import androidx.media3.common.TrackSelectionOverride

data class PlaybackTrack(
    val label: String,
    val override: TrackSelectionOverride,
    val selected: Boolean,
    val language: String?
)
