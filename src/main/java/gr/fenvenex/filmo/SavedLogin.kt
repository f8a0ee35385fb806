/*
 * Keeps the last successful login in private preferences, so the next start signs in by itself.
 */
package gr.fenvenex.filmo

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class SavedLogin(context: Context) {
    private val preferences = context.getSharedPreferences("login", Context.MODE_PRIVATE)

    suspend fun read(): Login? = withContext(Dispatchers.IO) {
        val username = preferences.getString("username", null)
        val password = preferences.getString("password", null)
        if (username == null || password == null) null else Login(username, password)
    }

    suspend fun save(login: Login) = withContext(Dispatchers.IO) {
        check(preferences.edit().putString("username", login.username).putString("password", login.password).commit())
    }
}
