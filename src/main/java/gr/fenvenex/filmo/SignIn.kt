/*
 * Signs in off the main thread: loads the catalog (which checks the account), stores the login,
 * opens the account's family profiles with the username saved before, and shows the profile picker.
 * A refused account and any other failure each leave their own message on the login screen.
 */
package gr.fenvenex.filmo

import android.content.Context
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal fun login(
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    context: Context,
    savedLogin: SavedLogin,
    family: MutableState<FamilyProfiles?>,
    profiles: MutableState<List<FamilyProfile>>,
    activeProfile: MutableState<FamilyProfile?>,
    showProfiles: MutableState<Boolean>,
    service: MutableState<FilmoClient?>,
    catalog: MutableState<Catalog?>,
    page: MutableState<Page>,
    user: Login,
) {
    loading.value = true
    error.value = null
    scope.launch {
        try {
            val client = FilmoClient(user)
            val data = withContext(Dispatchers.IO) { client.catalog() }
            val previous = savedLogin.read()?.username
            savedLogin.save(user)
            val accounts = withContext(Dispatchers.IO) { FamilyProfiles(context, user.username, previous) }
            family.value = accounts
            profiles.value = accounts.profiles()
            activeProfile.value = null
            showProfiles.value = true
            service.value = client
            catalog.value = data
            page.value = Page.Home
        } catch (e: CancellationException) {
            throw e
        } catch (e: FilmoClient.LoginFailure) {
            error.value = "Λάθος όνομα χρήστη ή κωδικός."
        } catch (e: Exception) {
            error.value = "Ο διακομιστής δεν είναι διαθέσιμος. Ελέγξτε τη σύνδεση και δοκιμάστε ξανά."
        } finally {
            loading.value = false
        }
    }
}
