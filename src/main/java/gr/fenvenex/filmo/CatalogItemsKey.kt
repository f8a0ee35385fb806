/*
 * Turns a list index into the key computed for that catalog entry.
 */
package gr.fenvenex.filmo

internal class CatalogItemsKey(private val key: (Map.Entry<String, String>) -> Any, private val items: List<Map.Entry<String, String>>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
