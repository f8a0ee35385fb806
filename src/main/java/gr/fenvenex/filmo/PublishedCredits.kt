/*
 * Builds movie credits from a JSON document with three objects: streams maps catalog title ids to
 * published movie ids, movies holds cast and director id arrays, and people holds name and image
 * path arrays. forTitle resolves the title's movie, turns its credited ids into people, then scans
 * the catalog for other titles sharing each person.
 */
package gr.fenvenex.filmo

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Throws JSONException if any of the three objects is missing.
 */
class PublishedCredits @Throws(JSONException::class) constructor(document: JSONObject) {
    private val streams = document.getJSONObject("streams")
    private val movies = document.getJSONObject("movies")
    private val people = document.getJSONObject("people")
    fun forTitle(title: Title, catalog: List<Title>): MovieCredits? {
        // An unmapped title gives 0, looked up as key "0"; without a movie entry the result is
        // null.
        val publishedId = streams.optInt(title.id.toString())
        val movie = movies.optJSONObject(publishedId.toString()) ?: return null
        val actors = peopleIn(movie, "cast")
        val directors = peopleIn(movie, "directors")
        // Other catalog titles with a known published id, one per published movie
        val candidates = catalog.mapNotNull {
            streams.optInt(it.id.toString()).takeIf { id -> id > 0 && id != publishedId }?.let { id -> it to id }
        }.distinctBy { it.second }
        return MovieCredits(
            actors,
            directors,
            actors.associate { it.id to recommendations(candidates, it.id, "cast") },
            directors.associate { it.id to recommendations(candidates, it.id, "directors") }
        )
    }
    private fun recommendations(candidates: List<Pair<Title, Int>>, personId: Int, role: String) =
        candidates.filter { (_, streamId) ->
            personId in idsIn(movies.optJSONObject(streamId.toString()), role)
        }.map { it.first }.take(12)
    private fun peopleIn(movie: JSONObject, role: String): List<CreditedPerson> = idsIn(movie, role).mapNotNull {
        val values = people.optJSONArray(it.toString()) ?: return@mapNotNull null
        val name = values.optString(0).takeIf(String::isNotBlank) ?: return@mapNotNull null
        // The image URL is built only when the path is a single-segment jpg, jpeg or png name;
        // otherwise it is null.
        CreditedPerson(it, name, values.optString(1).takeIf { path -> path.matches(Regex("/[a-zA-Z0-9._-]+\\.(jpg|jpeg|png)")) }?.let { "https://image.tmdb.org/t/p/w185$it" })
    }
    private fun idsIn(movie: JSONObject?, role: String): List<Int> = (movie?.optJSONArray(role) ?: JSONArray()).let { array ->
        (0 until array.length()).map(array::optInt)
    }
}
