/*
 * Records a recently viewed title, optional episode and whether viewing was completed.
 */
package gr.fenvenex.filmo

data class RecentViewing(val titleKey: String, val episodeId: Int?, val completed: Boolean = false)
