/*
 * Returns null for every episode, whatever the episode holds.
 */
package gr.fenvenex.filmo

internal object DetailItemsNullContentType : (Episode) -> Nothing? {
    override fun invoke(episode: Episode): Nothing? = null
}
