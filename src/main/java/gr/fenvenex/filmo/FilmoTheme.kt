/*
 * The app's dark colours and the small pieces shared by its screens: the wordmark and Action, a
 * button whose colours show whether it is selected.
 */
package gr.fenvenex.filmo

import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

val FilmoColors = darkColorScheme(
    primary = Color(0xFFE8A33D),
    onPrimary = Color(0xFF1B1409),
    secondaryContainer = Color(0xFF393633),
    onSecondaryContainer = Color(0xFFF7F5F2),
    background = Color(0xFF121212),
    onBackground = Color(0xFFF7F5F2),
    surface = Color(0xFF1E1D1C),
    onSurface = Color(0xFFF7F5F2),
)

/** Secondary text, such as the empty-list notes. */
val Muted = Color(0xFFA8A39C)

@Composable
fun Wordmark() {
    Text("Filmo", color = MaterialTheme.colorScheme.primary, fontSize = 28.sp, fontWeight = FontWeight.Bold)
}

@Composable
fun Action(
    text: String,
    modifier: Modifier = Modifier,
    selected: Boolean = false,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    Button(
        onClick,
        modifier.semantics { this.selected = selected },
        enabled,
        colors = if (selected) ButtonDefaults.buttonColors() else ButtonDefaults.buttonColors(
            containerColor = MaterialTheme.colorScheme.secondaryContainer,
            contentColor = MaterialTheme.colorScheme.onSecondaryContainer,
        ),
    ) { Text(text) }
}
