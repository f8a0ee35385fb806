/*
 * Turns a list index into the content type computed for that episode, which may be null.
 */
package gr.fenvenex.filmo

internal class DetailItemsContentType(private val contentType: (Episode) -> Any?, private val items: List<Episode>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
