/*
 * Adapts a per-item key function to index-based lookup over the list.
 */
package gr.fenvenex.filmo

internal class ItemKeyLookup(
    private val key: (Any?) -> Any,
    private val items: List<*>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
