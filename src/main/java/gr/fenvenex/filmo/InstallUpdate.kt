/*
 * Downloads the release on the IO dispatcher, passes its URI to the activity to install, and
 * reports the outcome through the shared Compose states; the busy flag is cleared on every exit
 * path.
 */
package gr.fenvenex.filmo

import android.util.Log
import androidx.compose.runtime.MutableState
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun installUpdate(
    activity: MainActivity,
    updates: UpdateChannel,
    release: UpdateRelease,
    updateStatus: MutableState<String?>,
    updateBusy: MutableState<Boolean>,
) = try {
    val packageUri = withContext(Dispatchers.IO) { updates.download(release) }
    activity.install(packageUri!!)
    updateStatus.value = null
} catch (e: CancellationException) {
    // Rethrown so cancellation stops the coroutine rather than showing a failure message.
    throw e
} catch (e: Exception) {
    Log.w("FilmoUpdate", "Install preparation failed: ${if (e is IOException) e.message else e.javaClass.simpleName}")
    updateStatus.value = "Η ενημέρωση δεν μπόρεσε να επαληθευτεί ή να ανοίξει."
} finally {
    updateBusy.value = false
}
