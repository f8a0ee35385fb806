/*
 * Checks for a newer release off the main thread while updateBusy is set. A manual check
 * (showNotice) skips the 30-minute window and tells its outcome in updateStatus.
 */
package gr.fenvenex.filmo

import android.content.Context
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal fun checkUpdate(
    scope: CoroutineScope,
    updateBusy: MutableState<Boolean>,
    updates: UpdateChannel,
    update: MutableState<UpdateRelease?>,
    updateStatus: MutableState<String?>,
    context: Context,
    showNotice: Boolean,
) {
    if (updateBusy.value) return
    updateBusy.value = true
    scope.launch {
        try {
            val release = withContext(Dispatchers.IO) { refreshUpdate(updates, showNotice) }
            update.value = release
            if (showNotice) updateStatus.value = if (release == null) "Έχετε την πιο πρόσφατη έκδοση." else null
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            if (showNotice) updateStatus.value = "Ο έλεγχος για ενημερώσεις απέτυχε."
        } finally {
            updateBusy.value = false
        }
    }
}
