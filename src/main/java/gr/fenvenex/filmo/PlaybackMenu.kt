/*
 * Names the playback settings menus, each with a Greek heading.
 */
package gr.fenvenex.filmo

enum class PlaybackMenu(val title: String) {
    Main("Ρυθμίσεις αναπαραγωγής"),
    Picture("Αναλογία εικόνας"),
    Subtitles("Υπότιτλοι"),
    Size("Μέγεθος υποτίτλων"),
    Audio("Ήχος")
}
