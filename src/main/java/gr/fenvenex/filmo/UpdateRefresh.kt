/*
 * Forwards to the channel's refresh, passing force through unchanged.
 */
package gr.fenvenex.filmo

internal suspend fun refreshUpdate(updates: UpdateChannel, force: Boolean) = updates.refresh(force)
