/*
 * Maps an episode to its integer id, for use as an item key.
 */
package gr.fenvenex.filmo

internal object EpisodeIdGetter : (Episode) -> Int {
    override fun invoke(episode: Episode): Int = episode.id
}
