package gr.fenvenex.filmo

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Button content shown when playback is unavailable.
@JvmField
val playbackUnavailableLabel: @Composable RowScope.() -> Unit = {
    Text("Η αναπαραγωγή δεν είναι διαθέσιμη. Επιστροφή", modifier = Modifier.padding(12.dp))
}
