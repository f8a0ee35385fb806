package gr.fenvenex.filmo

/** How a track type is chosen: by the player ([automatic]) or switched off ([disabled]). */
data class TrackChoice(val automatic: Boolean, val disabled: Boolean = false)
