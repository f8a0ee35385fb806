/*
 * Returns null for every catalog entry, since the Nothing? return type allows no other value.
 */
package gr.fenvenex.filmo

internal object CatalogItemsNullKey : (Map.Entry<String, String>) -> Nothing? {
    override fun invoke(p1: Map.Entry<String, String>): Nothing? = null
}
