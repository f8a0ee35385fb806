/*
 * Fills the produced state with credits for a non-series title, fetched on the IO dispatcher; when
 * the client or catalog is still null, the value is left untouched.
 */
package gr.fenvenex.filmo

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ProduceStateScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ProduceStateScope<MovieCredits?>.loadCredits(
    title: Title,
    service: MutableState<FilmoClient?>,
    catalog: MutableState<Catalog?>,
) {
    val client = service.value
    val data = catalog.value
    if (!title.series && client != null && data != null) {
        value = withContext(Dispatchers.IO) {
            try {
                client.movieCredits(title, data)
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                // Any other failure yields null credits instead of propagating.
                null
            }
        }
    }
}
