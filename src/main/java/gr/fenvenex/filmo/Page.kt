/*
 * Lists the top-level pages, each with a Greek label.
 */
package gr.fenvenex.filmo

internal enum class Page(val label: String) {
    Home("Αρχική"),
    Movies("Ταινίες"),
    Series("Σειρές"),
    Search("Αναζήτηση"),
    Settings("Ρυθμίσεις")
}
