package gr.fenvenex.filmo

/** The full catalog plus its category maps. */
data class Catalog(
    val movies: List<Title>,
    val series: List<Title>,
    val movieCategories: Map<String, String>,
    val seriesCategories: Map<String, String>
)
