/*
 * Lists a player's audio or subtitle tracks and shows a modal settings menu for picture framing,
 * caption size and track choice. `playbackTracks` turns media3 `Tracks` into numbered
 * `PlaybackTrack` entries. `PlaybackSettingsDialog` builds a flat list of `SettingRow`s for the
 * current `PlaybackMenu` page, adding track rows through `playbackTrackRows`, and draws each row
 * with `PlayerSettingRow`. The dialog holds no menu or selection state itself: every change goes
 * out through the `open`, `back`, `onFraming`, `onSize` and `onTrack` callbacks, and the caller
 * must recompose it with new values.
 */
package gr.fenvenex.filmo

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.media3.common.C
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks

import java.util.Locale
import kotlinx.coroutines.flow.first

/**
 * Numbering runs across every group of the given type, counting only supported tracks, so the
 * label prefix is a track's 1-based position in this list rather than its index inside its group.
 */
internal fun Tracks.playbackTracks(type: Int): List<PlaybackTrack> {
    val greek = Locale.forLanguageTag("el")
    return groups.filter { it.type == type }
        .flatMap { group ->
            (0 until group.length)
                .filter(group::isTrackSupported)
                .map { index -> group to index }
        }
        .mapIndexed { order, (group, index) ->
            val format = group.getTrackFormat(index)
            // A missing language becomes an empty tag, so it takes the same branch as an explicit
            // `"und"`.
            val languageTag = format.language.orEmpty()
            // Common two- and three-letter codes for English and Greek map to fixed Greek names;
            // any other tag is named through `Locale` in Greek, which may give an empty or raw
            // name for tags the JVM does not know.
            val language = when (languageTag.lowercase()) {
                "", "und" -> ""
                "en", "eng" -> "Αγγλικά"
                "el", "ell", "gre" -> "Ελληνικά"
                else -> Locale.forLanguageTag(languageTag).getDisplayLanguage(greek)
            }
            // The track label is trimmed and cut to 80 characters so a long container label cannot
            // take over the row.
            val description = format.label.orEmpty().trim().take(80)
            // Language and label are joined only when they differ case-insensitively, e.g.
            // language `"en"` with label `"Αγγλικά"` gives just `"Αγγλικά"`, while label
            // `"English"` gives `"Αγγλικά · English"`; if both are blank, a generic subtitle or
            // audio word is used, so `details` is never empty.
            val details = listOf(language, description)
                .filter(String::isNotBlank)
                .distinctBy { it.lowercase() }
                .joinToString(" · ")
                .ifEmpty { if (type == C.TRACK_TYPE_TEXT) "Υπότιτλοι" else "Ήχος" }
            // The override points at the exact group and track index, so applying it selects this
            // track; `language` is null when the tag is blank or `"und"` in any case.
            PlaybackTrack(
                label = "${order + 1}. $details",
                override = TrackSelectionOverride(group.mediaTrackGroup, index),
                selected = group.isTrackSelected(index),
                language = languageTag.takeUnless { it.isBlank() || it.equals("und", true) },
            )
        }
}

@Composable
internal fun PlaybackSettingsDialog(
    menu: PlaybackMenu,
    framing: VideoFraming,
    captionSize: CaptionSize,
    captionChoice: TrackChoice,
    audioChoice: TrackChoice,
    textTracks: List<PlaybackTrack>,
    audioTracks: List<PlaybackTrack>,
    open: (PlaybackMenu) -> Unit,
    back: () -> Unit,
    onFraming: (VideoFraming) -> Unit,
    onSize: (CaptionSize) -> Unit,
    onTrack: (type: Int, track: PlaybackTrack?, disabled: Boolean) -> Unit,
) {
    // Rows are rebuilt on every recomposition from the current arguments, so selection marks
    // always follow the state the caller passes in.
    val rows = buildList {
        when (menu) {
            // The main page shows one summary row per submenu; each row's action only asks the
            // caller to open that page.
            PlaybackMenu.Main -> {
                add(
                    SettingRow(
                        "Αναλογία εικόνας",
                        framing.label,
                        action = { open(PlaybackMenu.Picture) },
                    ),
                )
                add(
                    SettingRow(
                        "Υπότιτλοι",
                        when {
                            // Disabled is checked before automatic, so a choice flagged as both
                            // shows as off; with neither flag and no selected track, the detail is
                            // null and no second line is drawn.
                            captionChoice.disabled -> "Κλειστοί"
                            captionChoice.automatic -> "Αυτόματα"
                            else -> textTracks.firstOrNull { it.selected }?.label
                        },
                        action = { open(PlaybackMenu.Subtitles) },
                    ),
                )
                add(
                    SettingRow(
                        "Μέγεθος υποτίτλων",
                        captionSize.label,
                        action = { open(PlaybackMenu.Size) },
                    ),
                )
                // Audio has no disabled state here, only automatic or the label of the first
                // selected track.
                add(
                    SettingRow(
                        "Ήχος",
                        if (audioChoice.automatic) "Αυτόματα" else audioTracks.firstOrNull { it.selected }?.label,
                        action = { open(PlaybackMenu.Audio) },
                    ),
                )
            }

            // Iterating `entries` gives one row per framing value in declaration order; the `when`
            // has no `else`, so adding a `VideoFraming` value forces a description here.
            PlaybackMenu.Picture -> VideoFraming.entries.forEach {
                add(
                    SettingRow(
                        it.label,
                        when (it) {
                            VideoFraming.Fit -> "Πλήρες κάδρο με τις αρχικές αναλογίες"
                            VideoFraming.Zoom -> "Γεμίζει την οθόνη κόβοντας μέρος του κάδρου"
                            VideoFraming.Fill -> "Τεντώνει την εικόνα ώστε να γεμίσει την οθόνη"
                        },
                        framing == it,
                    ) { onFraming(it) },
                )
            }

            // Size rows carry no detail text, only a selection mark.
            PlaybackMenu.Size -> CaptionSize.entries.forEach {
                add(SettingRow(it.label, selected = captionSize == it) { onSize(it) })
            }

            // Subtitle and audio pages share one builder, which differs only by track type.
            PlaybackMenu.Subtitles -> playbackTrackRows(
                type = C.TRACK_TYPE_TEXT,
                tracks = textTracks,
                choice = captionChoice,
                select = onTrack,
            )

            PlaybackMenu.Audio -> playbackTrackRows(
                type = C.TRACK_TYPE_AUDIO,
                tracks = audioTracks,
                choice = audioChoice,
                select = onTrack,
            )
        }
        // Every page ends with the `back` row, labelled as close on the main page and as back
        // elsewhere.
        add(SettingRow(if (menu == PlaybackMenu.Main) "Κλείσιμο" else "Πίσω", action = back))
    }

    // Dismissing the dialog calls the same `back` callback as the last row; platform default width
    // is off, so the surface's own padding and 520 dp cap set its width.
    Dialog(onDismissRequest = back, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(
            modifier = Modifier
                .padding(24.dp)
                .widthIn(max = 520.dp)
                .fillMaxWidth(),
            shape = RoundedCornerShape(14.dp),
            color = Color(0xFF171718),
            contentColor = Color(0xFFF7F5F2),
        ) {
            Column(
                modifier = Modifier.padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Text(
                    menu.title,
                    style = MaterialTheme.typography.headlineSmall,
                )
                // Each menu page gets fresh scroll position, focus target and initial focus request.
                key(menu) {
                    // The index is remembered once per menu page, so it stays fixed while that
                    // page is shown even if `rows` changes; with no selected row it falls back to
                    // 0, the first row.
                    val selectedIndex = remember { rows.indexOfFirst(SettingRow::selected).coerceAtLeast(0) }
                    // The list opens one row above the selected one so the row before it is
                    // visible, e.g. selected index 3 starts at item 2, and index 0 stays at 0.
                    val list = rememberLazyListState(
                        initialFirstVisibleItemIndex = (selectedIndex - 1).coerceAtLeast(0),
                    )
                    // Only the row at `selectedIndex` gets this requester; it must be attached
                    // before `requestFocus` runs.
                    val selectedFocus = remember { FocusRequester() }
                    LazyColumn(
                        modifier = Modifier.heightIn(max = 372.dp),
                        state = list,
                        verticalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        itemsIndexed(rows) { index, row ->
                            PlayerSettingRow(
                                row = row,
                                modifier = if (index == selectedIndex) Modifier.focusRequester(selectedFocus) else Modifier,
                            )
                        }
                    }
                    // Keyed on `Unit` inside `key(menu)`, this runs once each time a page is
                    // entered and moves focus to the selected row once the list's first layout has
                    // attached it.
                    LaunchedEffect(Unit) {
                        snapshotFlow { list.layoutInfo.visibleItemsInfo.isNotEmpty() }.first { it }
                        selectedFocus.requestFocus()
                    }
                }
            }
        }
    }
}

/**
 * Each row's action calls `select` with the track type; `(null, false)` means automatic, `(null,
 * true)` means subtitles off, and `(track, false)` means that explicit track.
 */
private fun MutableList<SettingRow>.playbackTrackRows(
    type: Int,
    tracks: List<PlaybackTrack>,
    choice: TrackChoice,
    select: (Int, PlaybackTrack?, Boolean) -> Unit,
) {
    // While automatic is active, the automatic row's detail shows which track the player picked;
    // otherwise it has no detail.
    add(
        SettingRow(
            text = if (type == C.TRACK_TYPE_TEXT) "Αυτόματα · Ελληνικά κατά προτίμηση" else "Αυτόματα · Αγγλικά κατά προτίμηση",
            detail = tracks.firstOrNull { it.selected }?.label.takeIf { choice.automatic },
            selected = choice.automatic,
            action = { select(type, null, false) },
        ),
    )
    // Only subtitles get an off row; audio pages offer automatic and the explicit tracks.
    if (type == C.TRACK_TYPE_TEXT) {
        add(SettingRow("Απενεργοποίηση υποτίτλων", selected = choice.disabled) { select(type, null, true) })
    }
    // A track row is marked only for an explicit choice, so the player's own pick under automatic
    // or a leftover selection while disabled is not shown as chosen.
    tracks.forEach { track ->
        add(
            SettingRow(
                text = track.label,
                selected = !choice.automatic && !choice.disabled && track.selected,
            ) { select(type, track, false) },
        )
    }
}

/**
 * Draws one focusable, clickable menu row whose colours invert when it has focus.
 */
@Composable
private fun PlayerSettingRow(
    row: SettingRow,
    modifier: Modifier,
) {
    // Focus is tracked per row in local state, so the highlight follows D-pad or keyboard focus
    // without going through the caller.
    var focused by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(8.dp)
    // The caller's modifier comes first so its focus requester and the `onFocusChanged` observer
    // both see the focus target that `clickable` creates later in the chain.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .onFocusChanged { focused = it.isFocused }
            .clip(shape)
            .background(Color(if (focused) 0xFFF3EFE7 else 0xFF272728))
            .border(
                width = if (!focused && row.selected) 1.dp else 0.dp,
                color = if (!focused && row.selected) Color(0xFF8F8B84) else Color.Transparent,
                shape = shape,
            )
            .semantics { selected = row.selected }
            .clickable(role = Role.Button, onClick = row.action)
            .heightIn(min = 45.dp)
            .padding(horizontal = 13.dp, vertical = 7.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The text column takes all width left after the check mark, so long text wraps or is cut
        // off there instead of pushing the mark out.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                row.text,
                color = Color(if (focused) 0xFF131313 else 0xFFF7F5F2),
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.titleSmall,
            )
            // The detail line is left out entirely when null, so rows without detail stay one line
            // tall.
            row.detail?.let {
                Text(
                    it,
                    color = Color(if (focused) 0xFF3D3B39 else 0xFFBDB9B3),
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
        // The check mark repeats the selected state that `semantics` already exposes to
        // accessibility services.
        if (row.selected) {
            Text("✓", color = Color(if (focused) 0xFF131313 else 0xFFF7F5F2), modifier = Modifier.padding(start = 10.dp))
        }
    }
}
