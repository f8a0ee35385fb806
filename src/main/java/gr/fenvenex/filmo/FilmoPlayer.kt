/*
 * Shows a full-screen ExoPlayer for one Playback inside Compose, with remote-key shortcuts, a
 * settings dialog and an error button. A new player is built for each playback, and the caption
 * and audio language choices stored in SharedPreferences are applied to it. A DisposableEffect
 * attaches a PlaybackListener, a PlaybackLifecycleObserver and a ShortcutWindowCallback to the
 * player and undoes all of them on dispose. These helpers share the hasError, activeMenu and
 * playerView states with this composable. The position goes out through onPosition(positionMs,
 * ended) from four places: a 15-second timer, the end of playback, lifecycle stop, and disposal.
 */
package gr.fenvenex.filmo

import android.content.SharedPreferences
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.CaptionStyleCompat
import androidx.media3.ui.PlayerView
import kotlinx.coroutines.delay

/**
 * Both seekBack and seekForward use this step, so one left or right shortcut press jumps 10 000
 * ms.
 */
private const val SEEK_STEP_MS = 10_000L
/**
 * White caption text with a black outline and transparent background and window colors, reapplied
 * on every view update.
 */
private val TRANSPARENT_CAPTIONS = CaptionStyleCompat(
    android.graphics.Color.WHITE,
    android.graphics.Color.TRANSPARENT,
    android.graphics.Color.TRANSPARENT,
    CaptionStyleCompat.EDGE_TYPE_OUTLINE,
    android.graphics.Color.BLACK,
    null,
)

/**
 * onPosition receives the position in ms and whether playback has ended; onClose is only invoked
 * from the error button.
 */
@Composable
fun FilmoPlayer(
    playback: Playback,
    initialPosition: Long,
    preferences: SharedPreferences,
    onPosition: (Long, Boolean) -> Unit,
    onClose: () -> Unit,
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on playback, so an error from an earlier item does not carry over to a new one.
    val hasError = remember(playback) { mutableStateOf(false) }
    // With no stored name, or a name that matches no entry, this falls back to Fit; caption size
    // below falls back to Medium the same way.
    val framing = remember(preferences) {
        mutableStateOf(
            VideoFraming.entries.firstOrNull { it.name == preferences.getString("framing", null) }
                ?: VideoFraming.Fit,
        )
    }
    val captionSize = remember(preferences) {
        mutableStateOf(
            CaptionSize.entries.firstOrNull { it.name == preferences.getString("caption_size", null) }
                ?: CaptionSize.Medium,
        )
    }
    val activeMenu = remember(playback) { mutableStateOf<PlaybackMenu?>(null) }
    val playerView = remember { mutableStateOf<PlayerView?>(null) }
    val preferredCaption = remember(playback) { preferences.getString("caption_language", null) }
    val preferredAudio = remember(playback) { preferences.getString("audio_language", null) }
    // Captions count as automatic only when no language is stored and captions were not switched
    // off, so a stored disabled=true gives automatic=false, disabled=true.
    val captionChoice = remember(playback) {
        val disabled = preferences.getBoolean("caption_disabled", false)
        mutableStateOf(TrackChoice(preferredCaption == null && !disabled, disabled))
    }
    val audioChoice = remember(playback) { mutableStateOf(TrackChoice(preferredAudio == null)) }
    // The DisposableEffect keyed on this player releases the old player when playback changes.
    // Languages and the caption-off flag are set before prepare, so the first track selection
    // already follows them.
    val player = remember(playback) {
        ExoPlayer.Builder(context)
            .setSeekBackIncrementMs(SEEK_STEP_MS)
            .setSeekForwardIncrementMs(SEEK_STEP_MS)
            .build()
            .also { exoPlayer ->
                exoPlayer.trackSelectionParameters = exoPlayer.trackSelectionParameters.buildUpon()
                    .setPreferredTextLanguages(*preferredLanguages(C.TRACK_TYPE_TEXT, preferredCaption))
                    .setPreferredAudioLanguages(*preferredLanguages(C.TRACK_TYPE_AUDIO, preferredAudio))
                    .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, captionChoice.value.disabled)
                    .build()
                Log.i(
                    "FilmoPlayback",
                    "Opening ${if (playback.episodeId == null) "movie" else "episode"} " +
                        "at $initialPosition ms",
                )
                // Playback starts at initialPosition ms and begins as soon as the player is
                // prepared.
                exoPlayer.setMediaItem(MediaItem.fromUri(playback.uri), initialPosition)
                exoPlayer.playWhenReady = true
                exoPlayer.prepare()
            }
    }
    // PlaybackListener.onTracksChanged writes this state, and each new Tracks value recomputes the
    // caption and audio lists below.
    val playerTracks = remember(player) { mutableStateOf(player.currentTracks) }
    val tracks = playerTracks.value
    val captionTracks = remember(tracks) { tracks.playbackTracks(C.TRACK_TYPE_TEXT) }
    val audioTracks = remember(tracks) { tracks.playbackTracks(C.TRACK_TYPE_AUDIO) }
    // Saves the position every 15 s while playing. The loop is cancelled when the player key
    // changes or the composable leaves.
    LaunchedEffect(player) {
        while (true) {
            delay(15_000)
            if (player.isPlaying) savePosition(onPosition, player, hasError)
        }
    }
    // Runs again when the player or lifecycle owner changes, and the previous setup is disposed
    // first.
    DisposableEffect(player, lifecycleOwner) {
        // Outside MainActivity there is no window, so neither the key shortcuts nor keep-screen-on
        // are installed.
        val activity = context as? MainActivity
        val window = activity?.window
        val originalCallback = window?.callback
        // Wraps the activity's window callback so remote keys can seek and open the settings menu.
        val shortcutCallback = originalCallback?.let {
            ShortcutWindowCallback(
                original = it,
                player = player,
                activeMenu = activeMenu,
                hasError = hasError,
                playerView = playerView,
            )
        }
        if (window != null && shortcutCallback != null) window.callback = shortcutCallback
        window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        val listener = PlaybackListener(
            onPosition = onPosition,
            player = player,
            hasError = hasError,
            currentTracks = playerTracks,
        )
        val lifecycleObserver = PlaybackLifecycleObserver(player, onPosition, hasError)
        player.addListener(listener)
        lifecycleOwner.lifecycle.addObserver(lifecycleObserver)
        // Order matters here. The observer is removed first so onStop cannot reach a released
        // player. The window callback is restored only if nothing has replaced it since. The last
        // position is saved before release, while the player is still live.
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(lifecycleObserver)
            if (window != null && window.callback === shortcutCallback) window.callback = originalCallback
            savePosition(onPosition, player, hasError)
            player.release()
            window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }

    Box(modifier = Modifier
        .fillMaxSize()
        .background(Color.Black)) {
        // factory runs once per view. update runs again whenever framing, captionSize or the
        // playback change, and reapplies the resize mode, caption style, player and settings button.
        AndroidView(
            modifier = Modifier.fillMaxSize(),
            factory = { viewContext ->
                FilmoPlayerView(viewContext).apply {
                layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT,
                )
                setBackgroundColor(android.graphics.Color.BLACK)
                setShutterBackgroundColor(android.graphics.Color.BLACK)
                setPlayer(player)
                setControllerShowTimeoutMs(4_500)
                isFocusable = true
                findViewById<View>(androidx.media3.ui.R.id.exo_settings)?.apply {
                    contentDescription = "Ρυθμίσεις αναπαραγωγής"
                }
                playerView.value = this
                // post defers the focus request until after the view is attached, so D-pad keys
                // reach it.
                post { requestFocus() }
            }
            },
            update = { view ->
                view.player = player
                // The controller's settings button is rerouted to openSettings, which opens the
                // dialog below for this playback's menu state.
                view.findViewById<View>(androidx.media3.ui.R.id.exo_settings)
                    ?.setOnClickListener { openSettings(playerView, activeMenu) }
                view.resizeMode = framing.value.media3Mode
                view.subtitleView?.apply {
                    setStyle(TRANSPARENT_CAPTIONS)
                    // Embedded caption styles are ignored so the fixed style and the chosen size
                    // always apply.
                    setApplyEmbeddedStyles(false)
                    setFractionalTextSize(captionSize.value.fraction)
                }
            },
        )
        val menu = activeMenu.value
        // activeMenu picks the dialog page to show; null means no dialog.
        if (menu != null) PlaybackSettingsDialog(
            menu = menu,
            framing = framing.value,
            captionSize = captionSize.value,
            captionChoice = captionChoice.value,
            audioChoice = audioChoice.value,
            textTracks = captionTracks,
            audioTracks = audioTracks,
            open = { activeMenu.value = it },
            back = {
                closeSettings(activeMenu, playerView)
            },
            onFraming = {
                framing.value = it
                preferences.edit().putString("framing", it.name).apply()
            },
            onSize = {
                captionSize.value = it
                preferences.edit().putString("caption_size", it.name).apply()
            },
            onTrack = { type, track, disabled ->
                val builder = player.trackSelectionParameters.buildUpon()
                    .clearOverridesOfType(type)
                    .setTrackTypeDisabled(type, disabled)
                if (track != null) builder.setOverrideForType(track.override)
                val preferredLanguages = preferredLanguages(type, track?.language)
                val choice = TrackChoice(automatic = track == null && !disabled, disabled = disabled)
                if (type == C.TRACK_TYPE_TEXT) {
                    // Earlier overrides of this type were cleared above. A chosen track becomes an
                    // override and its language goes first in the list. No track with
                    // disabled=false returns to automatic selection.
                    builder.setPreferredTextLanguages(*preferredLanguages)
                    // The caption language and the off flag are stored so the next playback starts
                    // with them.
                    preferences.edit()
                        .putString("caption_language", track?.language)
                        .putBoolean("caption_disabled", disabled)
                        .apply()
                    captionChoice.value = choice
                } else {
                    builder.setPreferredAudioLanguages(*preferredLanguages)
                    // For audio only the language is stored, since there is no off flag.
                    preferences.edit().putString("audio_language", track?.language).apply()
                    audioChoice.value = choice
                }
                player.trackSelectionParameters = builder.build()
                Log.i(
                    "FilmoPlayback",
                    "Track preference type=$type automatic=${choice.automatic} disabled=$disabled",
                )
            },
        )
        // Appears once a player error sets hasError; the button leaves through onClose.
        if (hasError.value) Surface(modifier = Modifier.align(Alignment.Center), color = MaterialTheme.colorScheme.surface) {
            TextButton(onClick = onClose) { Text("Το βίντεο δεν ανοίγει") }
        }
    }
}

/**
 * Skipped after an error, so a failed playback never reports a position. The ended flag is true
 * only once the player is in STATE_ENDED.
 */
internal fun savePosition(
    onPosition: (Long, Boolean) -> Unit,
    player: ExoPlayer,
    hasError: MutableState<Boolean>,
) {
    if (!hasError.value) onPosition(player.currentPosition, player.playbackState == Player.STATE_ENDED)
}

/**
 * Hides the controller so it does not stay on screen under the dialog, then opens the main page.
 */
internal fun openSettings(
    playerView: MutableState<PlayerView?>,
    activeMenu: MutableState<PlaybackMenu?>,
) {
    playerView.value?.hideController()
    activeMenu.value = PlaybackMenu.Main
}

private fun closeSettings(
    activeMenu: MutableState<PlaybackMenu?>,
    playerView: MutableState<PlayerView?>,
) {
    // A submenu steps back to the main menu; the main menu closes and returns focus to the settings button.
    if (activeMenu.value != PlaybackMenu.Main) {
        activeMenu.value = PlaybackMenu.Main
        return
    }
    activeMenu.value = null
    // post defers this until after the dialog is gone, then the controller reappears and the
    // settings button takes focus; playerView is read again inside the post.
    playerView.value?.apply {
        post {
            playerView.value?.showController()
            playerView.value?.findViewById<View>(androidx.media3.ui.R.id.exo_settings)?.requestFocus()
        }
    }
}

/**
 * Puts the selected language first, then fixed defaults for the type, with duplicates removed.
 * Text with "fr" gives [fr, el, ell, gre], text with "el" gives [el, ell, gre], and audio with
 * null gives [en, eng].
 */
private fun preferredLanguages(type: Int, selected: String?): Array<String> {
    val defaults = if (type == C.TRACK_TYPE_TEXT) listOf("el", "ell", "gre") else listOf("en", "eng")
    return listOfNotNull(selected).plus(defaults).distinct().toTypedArray()
}
