/*
 * Suspends and returns what the saved-login store's read yields, which may be null.
 */
package gr.fenvenex.filmo

internal suspend fun readSavedLogin(savedLogin: SavedLogin): Login? = savedLogin.read()
