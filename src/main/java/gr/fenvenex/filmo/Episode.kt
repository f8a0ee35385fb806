package gr.fenvenex.filmo

/** One episode of a series. [extension] is the file extension of the episode. */
data class Episode(val id: Int, val episode: Int, val season: Int, val name: String, val extension: String)
