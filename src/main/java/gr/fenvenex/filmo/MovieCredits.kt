/*
 * Holds a title's actors and directors, plus other titles per person id.
 */
package gr.fenvenex.filmo

data class MovieCredits(
    val actors: List<CreditedPerson>,
    val directors: List<CreditedPerson>,
    val actorMovies: Map<Int, List<Title>>,
    val directorMovies: Map<Int, List<Title>>
)
