/*
 * Renders the episode row at an index as a full-width action that plays that episode when clicked.
 */
package gr.fenvenex.filmo

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

@Composable
fun LazyItemScope.DetailEpisodeItem(
    index: Int,
    episodes: List<Episode>,
    onPlay: (Episode) -> Unit
) {
    val episode = episodes[index]
    // Episode 3 named Pilot gives "Επεισόδιο 3  ·  Pilot", with two spaces on each side of the
    // dot.
    val label = "Επεισόδιο " + episode.episode + "  ·  " + episode.name
    // The callback is rebuilt only when onPlay or the episode changes.
    val onClick: () -> Unit = remember(onPlay, episode) { { onPlay(episode) } }
    Action(label, Modifier.fillMaxWidth(), onClick = onClick)
}
