/*
 * Defines three subtitle size options, ordered smallest to largest, each pairing a display label
 * with its fraction.
 */
package gr.fenvenex.filmo

/** User choice for subtitle text size. [fraction] is the relative text size of each option. */
enum class CaptionSize(val label: String, val fraction: Float) {
    Small("Μικρό", 0.058f),
    Medium("Μεσαίο", 0.072f),
    Large("Μεγάλο", 0.088f);
}
