/*
 * Turns a list index into the content type computed for that catalog entry, which may be null.
 */
package gr.fenvenex.filmo

internal class CatalogItemsContentType(private val contentType: (Map.Entry<String, String>) -> Any?, private val items: List<Map.Entry<String, String>>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
