/*
 * Fetches a title's details; coroutine cancellation is rethrown, and any other exception becomes
 * null.
 */
package gr.fenvenex.filmo

import java.util.concurrent.CancellationException

internal suspend fun loadFeaturedDetails(
    service: FilmoClient,
    featured: Title,
): Details? =
    try {
        service.details(featured)
    } catch (cause: CancellationException) {
        throw cause
    } catch (error: Exception) {
        null
    }
