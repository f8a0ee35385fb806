/*
 * Asks the current client for a title's details, or yields null when the state holds no client.
 */
package gr.fenvenex.filmo

import androidx.compose.runtime.MutableState

internal suspend fun loadDetails(title: Title, serviceState: MutableState<FilmoClient?>): Details? = serviceState.value?.details(title)
