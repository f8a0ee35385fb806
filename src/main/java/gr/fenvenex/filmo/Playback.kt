/*
 * Describes one item to play: keys, optional episode id, title and media Uri.
 */
package gr.fenvenex.filmo

import android.net.Uri

data class Playback(
    val key: String,
    val titleKey: String,
    val episodeId: Int?,
    val title: String,
    val uri: Uri
)
