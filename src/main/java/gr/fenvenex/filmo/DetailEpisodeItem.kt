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
public fun LazyItemScope.DetailEpisodeItem(
    index: Int,
    episodes: List<Episode>,
    onPlay: (Episode) -> Unit
): Unit {
    val episode: Episode = episodes.get(index)
    // Episode 3 named Pilot gives "Επεισόδιο 3  ·  Pilot", with two spaces on each side of the
    // dot.
    val label: String = "Επεισόδιο " + episode.episode + "  ·  " + episode.name
    val modifier: Modifier = Modifier.fillMaxWidth()
    // The callback is rebuilt only when onPlay or the episode changes.
    val onClick: () -> Unit = remember(onPlay, episode) { { onPlay(episode) } }
    Action(label, modifier, onClick = onClick)
}
