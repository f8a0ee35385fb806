/*
 * Turns a list index into the key computed for that episode.
 */
package gr.fenvenex.filmo

internal class DetailItemsKey(private val key: (Episode) -> Any, private val items: List<Episode>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
