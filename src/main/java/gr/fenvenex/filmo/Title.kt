package gr.fenvenex.filmo

/**
 * One movie or series of the catalog. [image] is the poster address, [category] the category id
 * and [extension] the container of a movie's file. [key] names the title in the recent lists.
 */
data class Title(
    val id: Int,
    val name: String,
    val originalName: String,
    val image: String?,
    val category: String,
    val series: Boolean,
    val extension: String,
    val year: String
) {
    val key: String get() = (if (series) "series-" else "movie-") + id
}
