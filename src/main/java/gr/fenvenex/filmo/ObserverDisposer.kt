/*
 * Detaches a lifecycle observer from its owner when the disposable effect holding this result is
 * disposed.
 */
package gr.fenvenex.filmo

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner

internal class ObserverDisposer(
    private val owner: LifecycleOwner,
    private val observer: LifecycleObserver,
) : DisposableEffectResult {
    override fun dispose() {
        owner.lifecycle.removeObserver(observer)
    }
}
