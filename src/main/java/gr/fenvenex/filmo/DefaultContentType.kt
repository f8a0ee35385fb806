/*
 * Content-type function that returns null for every item passed.
 */
package gr.fenvenex.filmo

internal object DefaultContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
