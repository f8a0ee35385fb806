/*
 * Picture framing choices, each with a Greek label and the PlayerView resize mode it sets.
 */
package gr.fenvenex.filmo

import androidx.media3.ui.AspectRatioFrameLayout

enum class VideoFraming(val label: String, val media3Mode: Int) {
    Fit("Προσαρμογή", AspectRatioFrameLayout.RESIZE_MODE_FIT),
    Zoom("Μεγέθυνση", AspectRatioFrameLayout.RESIZE_MODE_ZOOM),
    Fill("Γέμισμα", AspectRatioFrameLayout.RESIZE_MODE_FILL)
}
