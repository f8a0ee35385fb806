/*
 * Renders one page entry as an Action, marked selected when it equals the current page state.
 */
package gr.fenvenex.filmo

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
internal fun LazyItemScope.FilmoPageItem(
    items: List<Page>,
    index: Int,
    pageState: MutableState<Page>,
    changePage: (Page) -> Unit,
) {
    val page = items[index]
    // The click lambda is remembered per page ordinal, so recompositions reuse it while the
    // ordinal stays the same.
    Action(page.label, selected = page == pageState.value, onClick = remember(page.ordinal) { { changePage(page) } })
}
