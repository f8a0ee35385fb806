/*
 * Wraps the login flow as a (Login) -> Unit callback. It captures the scope, context, saved-login
 * store and every shared state holder once, then forwards them to login on each call. Since it
 * passes the holders rather than their values, login sees whatever they hold at call time.
 */
package gr.fenvenex.filmo

import android.content.Context

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

internal class FilmoAppLoginHandler(
    private val scope: CoroutineScope,
    private val loading: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val context: Context,
    private val savedLogin: SavedLogin,
    private val family: MutableState<FamilyProfiles?>,
    private val profiles: MutableState<List<FamilyProfile>>,
    private val activeProfile: MutableState<FamilyProfile?>,
    private val showProfiles: MutableState<Boolean>,
    private val service: MutableState<FilmoClient?>,
    private val catalog: MutableState<Catalog?>,
    private val page: MutableState<Page>
) : (Login) -> Unit {
    /**
     * The argument order must match login's parameter list, with the chosen Login passed last.
     */
    override fun invoke(user: Login) {
        login(scope, loading, error, context, savedLogin, family, profiles, activeProfile, showProfiles, service, catalog, page, user)
    }
}
