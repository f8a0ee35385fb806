/*
 * Lists profile icon choices, each with a Greek name and a short symbol.
 */
package gr.fenvenex.filmo

enum class ProfileIcon(val title: String, val symbol: String) {
    Initial("Αρχικό", "Αβ"),
    Star("Αστέρι", "⭐"),
    Fox("Αλεπού", "🦊"),
    Cinema("Σινεμά", "🎬"),
    Rocket("Πύραυλος", "🚀"),
    Owl("Κουκουβάγια", "🦉")
}
