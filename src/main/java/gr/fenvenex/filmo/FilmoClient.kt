/*
 * Fetches data from one fixed media server over HTTP and builds its stream addresses. catalog()
 * checks the account and then loads movie and series lists with their category names. details()
 * loads the plot, backdrop and sorted episodes for one title. playback() builds a stream URI
 * without any network call. Player API requests all go through api(), which rejects non-200
 * replies and caps the reply size. Movie credits come from a separate JSON file, are loaded once
 * and are kept for later calls.
 */
package gr.fenvenex.filmo

import android.net.Uri
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

class FilmoClient(private val login: Login) {
    private val address = Uri.parse("https://tv.media.example:25552")
    /**
     * Null until the first successful load; a failed load leaves it null, so the next call tries
     * again.
     */
    private var publishedCredits: PublishedCredits? = null

    class LoginFailure : IOException()

    /**
     * Synchronized so that concurrent callers trigger at most one download; a later caller waits
     * and then reuses the stored value.
     */
    @Synchronized
    fun movieCredits(title: Title, catalog: Catalog): MovieCredits? {
        val credits = publishedCredits ?: loadCredits().also { publishedCredits = it }
        return credits.forTitle(title, catalog.movies)
    }

    private fun loadCredits(): PublishedCredits {
        val uri = address.buildUpon().appendPath("app").appendPath("movie-credits.json").build()
        val connection = URL(uri.toString()).openConnection() as HttpURLConnection
        connection.connectTimeout = 5_000
        connection.readTimeout = 10_000
        // Redirects are not followed, so any 3xx reply fails the 200 check below.
        connection.instanceFollowRedirects = false
        try {
            if (connection.responseCode != 200) throw IOException("Movie credits unavailable")
            val text = BufferedReader(InputStreamReader(connection.inputStream, Charsets.UTF_8)).use { input ->
                StringBuilder().apply {
                    val buffer = CharArray(4_096)
                    while (true) {
                        val bytes = input.read(buffer)
                        if (bytes == -1) break
                        // length counts characters already stored. With 3,999,000 stored, a
                        // 4,096-character read would pass 4,000,000, so it throws before
                        // appending.
                        if (length + bytes > 4_000_000) throw IOException("Movie credits too large")
                        append(buffer, 0, bytes)
                    }
                }.toString()
            }
            return PublishedCredits(JSONObject(text))
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Builds player_api/<username>/<password>, then the action as a further path segment, then one
     * optional query pair, and returns the raw body. With no action it returns the account object
     * that catalog() checks.
     */
    private fun api(action: String? = null, selected: Pair<String, Int>? = null): String {
        val builder = address.buildUpon().appendPath("player_api")
            .appendPath(login.username).appendPath(login.password)
        action?.let(builder::appendPath)
        selected?.let { builder.appendQueryParameter(it.first, it.second.toString()) }
        val connection = URL(builder.toString()).openConnection() as HttpURLConnection
        connection.connectTimeout = 8_000
        connection.readTimeout = 15_000
        connection.instanceFollowRedirects = false
        try {
            val code = connection.responseCode
            // 401, 403 and 404 all become LoginFailure, so callers can tell login problems from
            // other HTTP errors.
            if (code == 401 || code == 403 || code == 404) throw LoginFailure()
            if (code != 200) throw IOException("Filmo HTTP $code")
            return BufferedReader(InputStreamReader(connection.inputStream, Charsets.UTF_8)).use { input ->
                StringBuilder().apply {
                    val buffer = CharArray(4_096)
                    while (true) {
                        val bytes = input.read(buffer)
                        if (bytes == -1) break
                        if (length + bytes > 12_000_000) throw IOException("Catalog too large")
                        append(buffer, 0, bytes)
                    }
                }.toString()
            }
        } finally {
            connection.disconnect()
        }
    }

    fun catalog(): Catalog {
        // optInt gives 0 for a missing id, so rows without a positive id or without a name are
        // dropped. A missing container extension defaults to mkv.
        fun titles(action: String, series: Boolean): List<Title> = JSONArray(api(action)).objects()
            .mapNotNull { row ->
                val id = row.optInt(if (series) "series_id" else "stream_id")
                val name = row.clean("name")
                if (id <= 0 || name.isEmpty()) return@mapNotNull null
                Title(
                    id, name,
                    row.clean("original_title").ifEmpty { row.clean("o_name") }, image(row.clean(
                        if (series) "cover" else "stream_icon")
                    ), row.clean("category_id"), series,
                    row.clean("container_extension").ifEmpty { "mkv" }, row.clean("year")
                )
            }
        // If an id repeats, the last row's name wins.
        fun categories(action: String) = JSONArray(api(action)).objects().associate {
            it.optString("category_id") to it.optString("category_name")
        }
        // Runs before the four list requests. auth must be exactly "1" and status must be "active"
        // in any case; a missing user_info also fails.
        val account = JSONObject(api()).optJSONObject("user_info")
        if (account?.optString("auth") != "1" || account.optString("status").lowercase() != "active") {
            throw LoginFailure()
        }
        return Catalog(
            titles("get_vod_streams", false), titles("get_series", true),
            categories("get_vod_categories"), categories("get_series_categories")
        )
    }

    fun details(title: Title): Details {
        val root = JSONObject(api(if (title.series) "get_series_info" else "get_vod_info",
            (if (title.series) "series_id" else "vod_id") to title.id))
        val info = root.optJSONObject("info") ?: JSONObject()
        // Uses the first backdrop_path entry and falls back to movie_image when that entry is
        // missing or empty.
        val backdrop = info.optJSONArray("backdrop_path")?.optString(0).orEmpty()
            .ifEmpty { info.clean("movie_image") }
        val seasons = root.optJSONObject("episodes") ?: JSONObject()
        // Each key of episodes is used as the season when it parses as an integer; otherwise the
        // row's own season is used. Rows without a positive id and episode number are skipped.
        val episodes = seasons.keys().asSequence().flatMap { key ->
            val array = seasons.optJSONArray(key) ?: return@flatMap emptySequence()
            array.objects().asSequence().mapNotNull { row ->
                val id = row.optInt("id"); val number = row.optInt("episode_num")
                if (id <= 0 || number <= 0) return@mapNotNull null
                Episode(id, number, key.toIntOrNull() ?: row.optInt("season"),
                    row.clean("title"), row.clean("container_extension").ifEmpty { "mkv" })
            }
        }.sortedWith(compareBy(Episode::season, Episode::episode)).toList()
        return Details(info.clean("plot").ifEmpty { info.clean("description") },
            image(backdrop), episodes)
    }

    fun playback(title: Title, episode: Episode? = null): Playback {
        val requested = episode?.extension ?: title.extension
        // "MP4" becomes "mp4", while values such as "" or "m3u8?x" fall back to "mkv".
        val extension = requested.lowercase().takeIf { it.matches(Regex("[a-z0-9]{2,6}")) }
            ?: "mkv"
        val id = episode?.id ?: title.id
        val kind = if (episode == null) "movie" else "series"
        val uri = address.buildUpon().appendPath(kind).appendPath(login.username)
            .appendPath(login.password).appendPath("$id.$extension").build()
        // The "kind:id" key keeps a movie and an episode that share a numeric id apart; a nameless
        // episode takes the title's name.
        return Playback(
            "$kind:$id",
            title.key,
            episode?.id,
            episode?.name.orEmpty().ifEmpty { title.name },
            uri
        )
    }

    private fun image(value: String): String? {
        // A bare file path such as "/abc.jpg" gets the w1280 image base in front of it.
        val fixed = if (value.matches(Regex("/[a-zA-Z0-9_-]+\\.(jpg|jpeg|png|webp)"))) {
            "https://image.tmdb.org/t/p/w1280$value"
        } else {
            value
        }
        val uri = Uri.parse(fixed)
        // Images served by the server itself (or its local address) are re-pointed at the public address.
        return when (uri.host) {
            // These hosts keep their path and query. Any other image is kept only when it is
            // absolute https; otherwise it becomes null.
            address.host, "192.168.1.75" -> uri.buildUpon()
                .scheme(address.scheme).encodedAuthority(address.encodedAuthority)
                .build().toString()
            else -> fixed.takeIf { uri.scheme == "https" && !uri.host.isNullOrEmpty() }
        }
    }
}
