package gr.fenvenex.filmo

/** One row of the playback settings dialog, with an optional second line. */
data class SettingRow(
    val text: String,
    val detail: String? = null,
    val selected: Boolean = false,
    val action: () -> Unit
)
