/*
 * Adapts a per-item content-type function to index-based lookup; an out-of-range index throws from
 * the list.
 */
package gr.fenvenex.filmo

internal class ItemContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
