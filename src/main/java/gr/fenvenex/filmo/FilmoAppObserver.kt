/*
 * Lifecycle observer whose only added work happens on resume. On resume it schedules the update
 * job, and when the auto setting is on it starts an update check in the supplied scope. The other
 * callbacks defer to the default implementations. The state holders are shared with the caller and
 * passed unchanged to checkUpdate.
 */
package gr.fenvenex.filmo

import android.content.Context

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

import kotlinx.coroutines.CoroutineScope

internal class FilmoAppObserver(
    private val context: Context,
    private val autoState: State<Boolean>,
    private val scope: CoroutineScope,
    private val updateBusy: MutableState<Boolean>,
    private val updates: UpdateChannel,
    private val update: MutableState<UpdateRelease?>,
    private val updateStatus: MutableState<String?>
) : DefaultLifecycleObserver {
    override fun onResume(owner: LifecycleOwner) {
        // Scheduling runs on every resume whatever the setting. Only the check depends on
        // autoState, which is read again at each resume, so a changed setting applies from the
        // next resume.
        UpdateJobService.schedule(context)
        if (autoState.value) checkUpdate(scope, updateBusy, updates, update, updateStatus, context, showNotice = false)
    }
}
