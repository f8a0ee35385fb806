/*
 * Plays titles from the media StandIn server and checks what playback keeps. That covers resume
 * positions per profile, episode positions and the home page's recent list, the error shown for a
 * stream that won't open, and player settings that carry over to the next playback. The media3
 * PlayerView is not a Compose node, so tests find it by walking the window's view tree. They then
 * drive its player directly with seekTo and read back its positions and track parameters.
 * Remote-control keys go straight to the window callback as down and up events.
 */
package gr.fenvenex.filmo

import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import androidx.test.espresso.Espresso
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit
import androidx.media3.common.C
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w1280dp-h900dp")
class PlaybackTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    companion object {
        @get:ClassRule @JvmStatic
        val media = StandInRule("media")
    }

    /**
     * Searches depth-first from [view] for a PlayerView. A match returns itself, a ViewGroup
     * returns the first hit among its children in order, and any other view gives null.
     */
    private fun find(view: View): PlayerView? = view as? PlayerView
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it)) } }

    /**
     * Waits up to 15 seconds for a PlayerView to be attached, then looks it up again; the !! holds
     * because the wait has just found one.
     */
    private fun playerView(): PlayerView {
        compose.waitUntil(15_000) { find(compose.activity.window.decorView) != null }
        return find(compose.activity.window.decorView)!!
    }

    /**
     * Opens [name] from the movie list and starts it. A page with the movies button must be
     * showing when this is called.
     */
    private fun playMovie(name: String): PlayerView {
        compose.onNodeWithText("Ταινίες").performClick()
        compose.onNodeWithText(name).performClick()
        compose.onNodeWithText("Αναπαραγωγή").performClick()
        return playerView()
    }

    /**
     * Sends one key press as a down and then an up event through the window callback, so the
     * activity's own key handling sees both.
     */
    private fun key(code: Int) {
        compose.activity.window.callback.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
        compose.activity.window.callback.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
    }

    @Test
    fun aMovieResumesWhereThisProfileLeftIt() {
        compose.signInAndChoose()
        // The player is moved to 42 s, and leaving with back must store that position.
        playMovie("Ο Φύλακας του Φάρου").player!!.seekTo(42_000)
        Espresso.pressBack()
        compose.waitForText("Αναπαραγωγή")
        compose.onNodeWithText("Αναπαραγωγή").performClick()
        // The same movie resumes between 42 s and 44 s, which leaves room for the player to move
        // on before the read.
        assertTrue(playerView().player!!.currentPosition in 42_000L..44_000L)
        Espresso.pressBack()
        // Clicking the current profile's name opens the picker, where a new profile is added and
        // chosen.
        compose.onNodeWithText("Κύριο προφίλ").performClick()
        compose.onNodeWithText("Προσθήκη προφίλ").performClick()
        compose.onNodeWithText("Όνομα").performTextInput("Μικρός")
        compose.onNodeWithText("Αποθήκευση").performClick()
        compose.onNodeWithText("Μικρός").performClick()
        // Under the new profile the same movie starts near zero, so positions are kept per
        // profile.
        assertTrue(playMovie("Ο Φύλακας του Φάρου").player!!.currentPosition < 1_000L)
    }

    @Test
    fun anEpisodeKeepsItsOwnPositionAndShowsInHomesRecentList() {
        compose.signInAndChoose()
        compose.onNodeWithText("Σειρές").performClick()
        compose.onNodeWithText("Νυχτερινή Βάρδια").performClick()
        // This is the first episode of season 2; BrowseTest's order check lists it after the
        // season 2 header.
        compose.waitForText("Επεισόδιο 1  ·  Νέα αρχή")
        compose.onNodeWithText("Επεισόδιο 1  ·  Νέα αρχή").performClick()
        playerView().player!!.seekTo(30_000)
        Espresso.pressBack()
        compose.onNodeWithText("Αρχική").performClick()
        compose.waitForText("Συνέχεια παρακολούθησης")
        assertTrue(compose.shows("Νυχτερινή Βάρδια"))
        // Reads back what the app stored for the demo account, taking the first profile as the one
        // that played.
        val family = FamilyProfiles(compose.activity, "demo", null)
        val profile = family.profiles().first()
        // The position is stored under a series: key with the episode id 2101, not the series id.
        assertTrue(family.preferences(profile).getLong("series:2101", 0L) in 30_000L..32_000L)
        // The recent list holds exactly one entry: the key of a Title built with 201 and blank
        // fields, paired with the episode id.
        assertEquals(listOf(RecentViewing(Title(201, "", "", null, "", true, "", "").key, 2101)), family.recent(profile))
    }

    @Test
    fun aStreamThatFailsShowsTheErrorButtonWhichLeavesThePlayer() {
        compose.signInAndChoose()
        compose.onNodeWithText("Ταινίες").performClick()
        compose.onNodeWithText("Κωμωδία").performClick()
        compose.onNodeWithText("Καλοκαίρι στην Ύδρα").performClick()
        compose.onNodeWithText("Αναπαραγωγή").performClick()
        playerView()
        // The missing file is retried with growing pauses on the player's clock before it fails.
        compose.waitUntil(15_000) {
            // Each poll moves the main looper's clock on by two seconds, so the retry pauses pass
            // without real waiting.
            ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
            compose.shows("Το βίντεο δεν ανοίγει")
        }
        // The error button closes the player and returns to the page with the play button.
        compose.onNodeWithText("Το βίντεο δεν ανοίγει").performClick()
        compose.waitForText("Αναπαραγωγή")
    }

    @Test
    fun theSettingsDialogChangesFramingCaptionsAndKeepsThemForTheNextPlayback() {
        compose.signInAndChoose()
        val view = playMovie("Ο Φύλακας του Φάρου")
        // The menu key opens the playback settings dialog.
        key(KeyEvent.KEYCODE_MENU)
        compose.waitForText("Ρυθμίσεις αναπαραγωγής")
        compose.onNodeWithText("Αναλογία εικόνας").performClick()
        compose.onNodeWithText("Γέμισμα").performClick()
        compose.waitForIdle()
        // Fill framing must reach the PlayerView itself, not only the dialog's text.
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_FILL, view.resizeMode)
        compose.onNodeWithText("Πίσω").performClick()
        compose.onNodeWithText("Μέγεθος υποτίτλων").performClick()
        compose.onNodeWithText("Μεγάλο").performClick()
        compose.onNodeWithText("Πίσω").performClick()
        compose.onNodeWithText("Υπότιτλοι").performClick()
        compose.onNodeWithText("Απενεργοποίηση υποτίτλων").performClick()
        compose.onNodeWithText("Πίσω").performClick()
        compose.waitForText("Κλειστοί")
        compose.onNodeWithText("Κλείσιμο").performClick()
        compose.waitUntil { !compose.shows("Ρυθμίσεις αναπαραγωγής") }
        Espresso.pressBack()
        compose.onNodeWithText("Αναπαραγωγή").performClick()
        // A new playback must start with fill framing and with text tracks disabled, so those
        // choices are stored rather than held on the old view.
        val next = playerView()
        compose.waitForIdle()
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_FILL, next.resizeMode)
        assertTrue(next.player!!.trackSelectionParameters.disabledTrackTypes.contains(C.TRACK_TYPE_TEXT))
        // The player's own settings button opens the same dialog, which must show the large
        // caption size and captions off.
        next.findViewById<View>(androidx.media3.ui.R.id.exo_settings)!!.performClick()
        compose.waitForText("Μεγάλο")
        assertTrue(compose.shows("Κλειστοί"))
    }
}
