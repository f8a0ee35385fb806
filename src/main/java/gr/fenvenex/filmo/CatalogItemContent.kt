/*
 * Renders the catalog row at an index. The entry's value is the label, and the row is marked
 * selected when its key equals the shared category state.
 */
package gr.fenvenex.filmo

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
fun LazyItemScope.CatalogItemContent(
    index: Int,
    items: List<Map.Entry<String, String>>,
    categoryState: MutableState<String>
) {
    val item = items[index]
    val key = item.key
    // The lambda is remembered per state and key, so it is rebuilt only when either changes.
    // Clicking stores this row's key.
    val onClick: () -> Unit = remember(categoryState, key) { { categoryState.value = key } }
    Action(item.value, selected = key == categoryState.value, onClick = onClick)
}
