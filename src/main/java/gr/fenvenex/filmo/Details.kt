package gr.fenvenex.filmo

/** Extra metadata of a title.
 *  @param episodes series episodes (empty by default) */
data class Details(
    val description: String,
    val backdrop: String?,
    val episodes: List<Episode> = emptyList()
)
