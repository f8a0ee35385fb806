/*
 * Shows a full-screen grid of family profiles and switches between choosing a profile and managing
 * profiles. ProfilePicker owns three pieces of state: manage mode, whether the editor is open, and
 * which profile the editor is for. A tile tap either hands the profile to onSelect or opens
 * ProfileEditor for it. ProfileEditor keeps its own draft of name, icon and colour and reports
 * back only through its save, close and delete lambdas. ProfilePicker then closes the editor
 * itself, so every editor outcome resets editing to false.
 */
package gr.fenvenex.filmo

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun ProfilePicker(
    profiles: List<FamilyProfile>,
    tv: Boolean,
    onSelect: (FamilyProfile) -> Unit,
    onSave: (FamilyProfile?, String, Int, ProfileIcon) -> Unit,
    onDelete: (FamilyProfile) -> Unit,
    onCancel: (() -> Unit)?,
) {
    // manage only changes what a tile tap does, the heading, and the action labels; the profiles
    // list itself is never changed here.
    var manage by remember { mutableStateOf(false) }
    var editing by remember { mutableStateOf(false) }
    // Stays null for a new profile, so onSave receives null to mean create and a profile to mean
    // update.
    var selected by remember { mutableStateOf<FamilyProfile?>(null) }
    // Attached to the first tile only and used to place TV focus there.
    val firstTile = remember { FocusRequester() }

    // Back leaves manage mode only while no editor is open; when the editor is open, its own
    // dialog handles dismissal instead.
    BackHandler(enabled = manage && !editing) { manage = false }
    Column(
        Modifier.fillMaxSize().safeDrawingPadding().verticalScroll(rememberScrollState()).padding(26.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("Filmo", color = MaterialTheme.colorScheme.primary, fontSize = 32.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(18.dp))
        Text(if (manage) "Διαχείριση προφίλ" else "Ποιος βλέπει;", style = MaterialTheme.typography.headlineLarge)
        Spacer(Modifier.height(24.dp))
        // Splits the profiles into rows of 4 on TV and 2 otherwise; for example, 5 profiles give
        // rows of 4 and 1 on TV and 2, 2 and 1 on other devices.
        val rows = profiles.chunked(if (tv) 4 else 2)
        rows.forEachIndexed { rowIndex, row ->
            Row(horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.Top) {
                row.forEachIndexed { i, profile ->
                    key(profile.id) {
                        ProfileTile(
                            profile,
                            if (rowIndex == 0 && i == 0) Modifier.focusRequester(firstTile) else Modifier,
                        ) {
                            // In manage mode a tap opens the editor on that profile instead of
                            // selecting it.
                            if (manage) { selected = profile; editing = true } else onSelect(profile)
                        }
                    }
                }
            }
            Spacer(Modifier.height(14.dp))
        }
        Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            // Adding is offered only while fewer than 4 profiles exist.
            if (profiles.size < MAX_PROFILES) {
                Action("Προσθήκη προφίλ") { selected = null; editing = true }
            }
            Action(if (manage) "Τέλος διαχείρισης" else "Διαχείριση προφίλ") { manage = !manage }
            // The return action is hidden in manage mode and whenever the caller passes no
            // onCancel.
            if (!manage && onCancel != null) {
                Action("Επιστροφή", onClick = onCancel)
            }
        }
    }
    // Keyed on manage and editing, so on TV focus goes back to the first tile after either
    // toggles, including when the editor closes.
    LaunchedEffect(tv, manage, editing) { if (tv && !editing) firstTile.requestFocus() }
    // Deleting is allowed only when more than one profile exists. Both the save and delete
    // callbacks set editing to false after reporting, which removes the editor from composition.
    if (editing) ProfileEditor(selected, canDelete = profiles.size > 1, { editing = false }, { name, color, icon ->
        onSave(selected, name, color, icon); editing = false
    }) {
        onDelete(it); editing = false
    }
}

@Composable
private fun ProfileTile(profile: FamilyProfile, modifier: Modifier, onClick: () -> Unit) {
    // Local focus flag that drives the highlighted background and border.
    val focused = remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(14.dp)
    Column(
        modifier
            .width(122.dp)
            .onFocusChanged { focused.value = it.isFocused }
            .clip(shape)
            .background(if (focused.value) Color(0xFF393633) else MaterialTheme.colorScheme.surface)
            .border(2.dp, if (focused.value) MaterialTheme.colorScheme.primary else Color.Transparent, shape)
            .clickable(onClick = onClick)
            .padding(horizontal = 8.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            Modifier.size(62.dp).clip(RoundedCornerShape(14.dp)).background(avatarColors[profile.color]),
            contentAlignment = Alignment.Center,
        ) {
            // The Initial icon shows the name's first character in upper case, and every other
            // icon shows its own symbol.
            val symbol = if (profile.icon == ProfileIcon.Initial) profile.name.first().uppercase() else profile.icon.symbol
            Text(symbol, color = Color.White, fontSize = 30.sp, fontWeight = FontWeight.Bold)
        }
        Spacer(Modifier.height(8.dp))
        Text(profile.name, color = MaterialTheme.colorScheme.onSurface, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

@Composable
private fun ProfileEditor(
    profile: FamilyProfile?,
    canDelete: Boolean,
    close: () -> Unit,
    save: (String, Int, ProfileIcon) -> Unit,
    delete: (FamilyProfile) -> Unit,
) {
    // Drafts are seeded from the profile when the editor enters composition. Since the editor
    // leaves composition on close, each opening starts from fresh values.
    var name by remember { mutableStateOf(profile?.name.orEmpty()) }
    var icon by remember { mutableStateOf(profile?.icon ?: ProfileIcon.Initial) }
    var color by remember { mutableIntStateOf(profile?.color ?: 0) }
    // These remembers come before the early return below, so a cancelled delete returns to the
    // edit dialog with the unsaved edits still in place.
    var deleting by remember { mutableStateOf(false) }
    // The confirmation replaces the edit dialog rather than stacking on top of it.
    if (deleting && profile != null) {
        AlertDialog(
            onDismissRequest = { deleting = false },
            title = { Text("Διαγραφή προφίλ;") },
            text = { Text("Θα διαγραφούν η πρόοδος και οι ρυθμίσεις του προφίλ «${profile.name}».") },
            confirmButton = { Action("Διαγραφή") { delete(profile) } },
            dismissButton = { Action("Άκυρο") { deleting = false } },
        )
        return
    }
    AlertDialog(
        onDismissRequest = close,
        title = { Text(if (profile == null) "Νέο προφίλ" else "Επεξεργασία προφίλ") },
        text = {
            Column(
                Modifier.heightIn(max = 350.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(7.dp),
            ) {
                OutlinedTextField(name, {
                    // Any change longer than 18 characters is rejected as a whole, so pasting 20
                    // characters leaves the previous name unchanged.
                    if (it.length <= PROFILE_NAME_LIMIT) name = it
                }, label = { Text("Όνομα") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                Text("Εικονίδιο")
                // Lays out every ProfileIcon entry in rows of three, with the title as the
                // accessibility description.
                ProfileIcon.entries.chunked(3).forEach { row ->
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                        row.forEach { option ->
                            FilterChip(icon == option, { icon = option }, { Text(option.symbol, fontSize = 23.sp) }, modifier = Modifier.semantics { contentDescription = option.title })
                        }
                    }
                }
                Text("Χρώμα εικονιδίου")
                // Colour chips are built from avatarColors indices and use colorNames at the same
                // index, so the two lists must stay the same length and in the same order.
                avatarColors.indices.chunked(3).forEach { row ->
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                        row.forEach { index ->
                            FilterChip(color == index, { color = index }, { Text(colorNames[index]) }, leadingIcon = {
                                Box(Modifier.size(12.dp).clip(RoundedCornerShape(4.dp)).background(avatarColors[index]))
                            })
                        }
                    }
                }
                // Delete is shown only when editing an existing profile.
                if (canDelete && profile != null) {
                    Action("Διαγραφή προφίλ") { deleting = true }
                }
            }
        },
        confirmButton = { Action("Αποθήκευση", enabled = name.isNotBlank()) { save(name.trim(), color, icon) } },
        dismissButton = { Action("Άκυρο", onClick = close) },
    )
}

/**
 * The position of each entry is the colour value stored on a profile.
 */
private val avatarColors = listOf(
    Color(0xFF3B626D),
    Color(0xFF845349),
    Color(0xFF635280),
    Color(0xFF446A46),
    Color(0xFF355D8B),
    Color(0xFF77592F),
)

/**
 * Display names paired by index with avatarColors.
 */
private val colorNames = listOf("Πετρόλ", "Κεραμιδί", "Μοβ", "Πράσινο", "Μπλε", "Ώχρα")
