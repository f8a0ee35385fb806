/*
 * Returns null for every catalog entry, since the Nothing? return type allows no other value.
 */
package gr.fenvenex.filmo

internal object CatalogItemsNullContentType : (Map.Entry<String, String>) -> Nothing? {
    override fun invoke(entry: Map.Entry<String, String>): Nothing? = null
}
