/*
 * Drives MainActivity under Robolectric through the catalogue: category and genre lists, search,
 * movie and series detail pages, and the home page's featured title. BrowseTest's tests share one
 * media StandIn server, started once for the class. Each test signs in with signInAndChoose,
 * clicks by visible text and waits with waitForText for content that comes over the network.
 * EmptyCatalogTest instead starts its own StandIn on a temporary folder whose four catalogue
 * replies are empty arrays. The app must then say the catalogue is empty, both on home and in the
 * movie list.
 */
package gr.fenvenex.filmo

import androidx.compose.ui.test.getUnclippedBoundsInRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.espresso.Espresso
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/**
 * Every test here runs on the same 1280 by 900 dp screen, so the positions compared in
 * aSeriesListsItsEpisodesBySeasonAndNumber come from that one layout.
 */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w1280dp-h900dp")
class BrowseTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    companion object {
        // JUnit needs a @ClassRule to be static, which @JvmStatic gives the getter. StandInRule
        // starts the server before the first test and closes it after the last.
        @get:ClassRule @JvmStatic
        val media = StandInRule("media")
    }

    /**
     * Gives the top edge, in root coordinates, of the node whose text contains [text]. Unclipped
     * bounds give a position even for a node scrolled out of view. onNodeWithText needs exactly
     * one match, so a text shown twice fails here.
     */
    private fun top(text: String) = compose.onNodeWithText(text, substring = true).getUnclippedBoundsInRoot().top

    @Test
    fun moviesAndSeriesListTheTitlesOfTheChosenCategory() {
        compose.signInAndChoose()
        compose.onNodeWithText("Ταινίες").performClick()
        compose.waitForText("Ο Φύλακας του Φάρου")
        assertTrue(compose.shows("Ο Τελευταίος Σταθμός"))
        assertFalse(compose.shows("Καλοκαίρι στην Ύδρα"))
        // Choosing the comedy genre narrows the movie list, so a title outside that genre must
        // disappear.
        compose.onNodeWithText("Κωμωδία").performClick()
        compose.waitForText("Καλοκαίρι στην Ύδρα")
        assertTrue(compose.shows("Γέλια στο Λιμάνι"))
        assertFalse(compose.shows("Ο Φύλακας του Φάρου"))
        compose.onNodeWithText("Καλοκαίρι στην Ύδρα").performClick()
        // Going back from a title's page must return to the same genre's list, not to the
        // unfiltered one.
        compose.onNodeWithText("Πίσω").performClick()
        compose.waitForText("Γέλια στο Λιμάνι")
        assertFalse(compose.shows("Ο Φύλακας του Φάρου"))
        compose.onNodeWithText("Σειρές").performClick()
        compose.waitForText("Νυχτερινή Βάρδια")
        assertTrue(compose.shows("Οι Γείτονες του Λιμανιού"))
        assertFalse(compose.shows("Άγρια Φύση"))
        compose.onNodeWithText("Ντοκιμαντέρ").performClick()
        compose.onNodeWithText("Άγρια Φύση").performClick()
        compose.waitForText("Πίσω")
        // This is the system back key, not the on-screen back button. The wait for the back text
        // to vanish shows the detail page has closed, and the documentary list must then still be
        // chosen.
        Espresso.pressBack()
        compose.waitUntil(15_000) { !compose.shows("Πίσω") }
        assertTrue(compose.shows("Άγρια Φύση"))
        assertFalse(compose.shows("Νυχτερινή Βάρδια"))
    }

    @Test
    fun searchFindsMoviesAndSeriesByNameOrSaysNothingMatches() {
        compose.signInAndChoose()
        compose.onNodeWithText("Αναζήτηση").performClick()
        // A lowercase fragment finds titles that contain it with a capital letter, so matching
        // ignores case.
        compose.onNodeWithText("Τίτλος ταινίας ή σειράς").performTextInput("λιμ")
        compose.waitForText("Γέλια στο Λιμάνι")
        assertTrue(compose.shows("Οι Γείτονες του Λιμανιού"))
        assertFalse(compose.shows("Καλοκαίρι στην Ύδρα"))
        compose.onNodeWithText("Γέλια στο Λιμάνι").performClick()
        compose.onNodeWithText("Πίσω").performClick()
        compose.waitForText("Οι Γείτονες του Λιμανιού")
        // The field is found by the text it holds now, so each replacement's text is the handle
        // for the next step. A query in Latin letters finds a title shown in Greek, so matching is
        // not on the displayed name alone.
        compose.onNodeWithText("λιμ").performTextReplacement("night shift")
        compose.waitForText("Νυχτερινή Βάρδια")
        compose.onNodeWithText("night shift").performTextReplacement("ζζζ")
        // A query with no match shows the empty-result message in place of a list.
        compose.waitForText("Δεν βρέθηκαν τίτλοι.")
    }

    @Test
    fun aMovieShowsItsPlotAndCreditsWithThePeoplesOtherMovies() {
        compose.signInAndChoose()
        compose.onNodeWithText("Ταινίες").performClick()
        compose.onNodeWithText("Ο Φύλακας του Φάρου").performClick()
        // The plot arrives with the movie's info request, so the wait matches only its start.
        compose.waitForText("Ένας φύλακας φάρου", substring = true)
        compose.waitForText("Ελένη Μαυρίδου")
        assertTrue(compose.shows("Πέτρος Αλεξίου"))
        // The linked title can appear more than once on the page, so the first match is scrolled
        // into view before the click. That opens the linked movie with its own plot.
        compose.onAllNodesWithText("Ο Τελευταίος Σταθμός")[0].performScrollTo().performClick()
        compose.waitForText("Ο σταθμάρχης", substring = true)
        compose.onNodeWithText("Πίσω").performClick()
        compose.waitForText("Κωμωδία")
    }

    @Test
    fun aSeriesListsItsEpisodesBySeasonAndNumber() {
        compose.signInAndChoose()
        compose.onNodeWithText("Σειρές").performClick()
        compose.onNodeWithText("Νυχτερινή Βάρδια").performClick()
        compose.waitForText("Επεισόδιο 1  ·  Πρώτη νύχτα")
        // These are the top edges of the season headers and episode names, in the order they are
        // expected. The list must already be ascending, so season 1 sits above its two episodes,
        // and those sit above season 2.
        val order = listOf("Σεζόν 1", "Πρώτη νύχτα", "Ο μάρτυρας", "Σεζόν 2", "Νέα αρχή", "Η επιστροφή").map(::top)
        assertEquals(order.sorted(), order)
        // No episode falls back to the label for a missing episode number.
        assertFalse(compose.shows("Χωρίς αριθμό", substring = true))
        compose.onNodeWithText("Πίσω").performScrollTo().performClick()
        compose.onNodeWithText("Ντοκιμαντέρ").performClick()
        compose.onNodeWithText("Άγρια Φύση").performClick()
        // A series with no episodes shows the no-episodes message instead of a list.
        compose.waitForText("Δεν υπάρχουν διαθέσιμα επεισόδια.")
    }

    @Test
    fun homeShowsTheFeaturedTitleWithItsDetails() {
        compose.signInAndChoose()
        // Home shows the featured title's plot with no navigation needed. Its details button must
        // lead to a page with the play button.
        compose.waitForText("Ένας φύλακας φάρου", substring = true)
        compose.onNodeWithText("Λεπτομέρειες").performClick()
        compose.waitForText("Αναπαραγωγή")
    }
}

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w1280dp-h900dp")
class EmptyCatalogTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun anEmptyCatalogSaysSo() {
        // The folder copies the accounts file so the demo login still works. It writes empty
        // arrays for the four list actions that the media server serves as ACTION.json.
        val folder = Files.createTempDirectory("filmo-empty").toFile()
        File("stubs/media/accounts.properties").copyTo(File(folder, "accounts.properties"))
        listOf("get_vod_streams", "get_series", "get_vod_categories", "get_series_categories").forEach {
            File(folder, "$it.json").writeText("[]")
        }
        // This class has no class rule, so this is the only media server during the test. use
        // closes it even when an assertion fails.
        StandIn("media", folder).use {
            compose.signInAndChoose()
            compose.waitForText("Ο κατάλογος είναι κενός.")
            compose.onNodeWithText("Ταινίες").performClick()
            compose.waitForText("Ο κατάλογος είναι κενός.")
        }
    }
}
