/*
 * Returns null for every episode, whatever the episode holds.
 */
package gr.fenvenex.filmo

internal object DetailItemsNullKey : (Episode) -> Nothing? {
    override fun invoke(p1: Episode): Nothing? = null
}
