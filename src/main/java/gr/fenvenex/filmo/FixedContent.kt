/*
 * Top-level composable lambdas serve as fixed content for the app's screens. The ones with a
 * LazyItemScope receiver fill lazy list items, and the ones without a receiver fill plain
 * composable slots. @JvmField exposes each one as a plain static field with no getter, so every
 * reference returns the same lambda instance.
 */
package gr.fenvenex.filmo

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

// Login screen header: wordmark and title.
@JvmField
val loginHeader: @Composable LazyItemScope.() -> Unit = {
    Wordmark()
    Text("Σύνδεση στο Filmo", Modifier.padding(top = 8.dp), style = MaterialTheme.typography.headlineSmall)
}

/**
 * This lambda has no receiver, unlike the list-item fields, so it fits a plain composable slot
 * rather than a lazy list item.
 */
@JvmField
val usernameLabel: @Composable () -> Unit = {
    Text("Όνομα χρήστη")
}

@JvmField
val passwordLabel: @Composable () -> Unit = {
    Text("Κωδικός")
}

/**
 * This and the other empty-state items share the Muted color.
 */
@JvmField
val emptyListItem: @Composable LazyItemScope.() -> Unit = {
    Text("Ο κατάλογος είναι κενός.", color = Muted)
}

@JvmField
val searchPlaceholder: @Composable () -> Unit = {
    Text("Τίτλος ταινίας ή σειράς")
}

@JvmField
val noResultsItem: @Composable LazyItemScope.() -> Unit = {
    Text("Δεν βρέθηκαν τίτλοι.", color = Muted)
}

@JvmField
val noEpisodesItem: @Composable LazyItemScope.() -> Unit = {
    Text("Δεν υπάρχουν διαθέσιμα επεισόδια.", color = Muted)
}

@JvmField
val updatesHeader: @Composable LazyItemScope.() -> Unit = {
    Text("Ενημερώσεις", style = MaterialTheme.typography.headlineMedium)
}

// About section with the TMDB attribution.
@JvmField
val aboutSection: @Composable LazyItemScope.() -> Unit = {
    Column(Modifier.padding(top = 16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Column's spacedBy(8.dp) puts 8dp between these three children, and its 16dp top padding
        // separates the section from the items above.
        Text("Σχετικά με το Filmo", style = MaterialTheme.typography.titleMedium)
        // The image width is fixed at 80dp, and contentDescription gives accessibility services a
        // name for it.
        Image(painter = painterResource(R.drawable.tmdb_attribution), contentDescription = "The Movie Database", modifier = Modifier.width(80.dp))
        Text("This product uses the TMDB API but is not endorsed or certified by TMDB.", color = Muted, style = MaterialTheme.typography.bodySmall)
    }
}
