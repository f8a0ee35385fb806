/*
 * Exercises the profile picker shown after sign-in: adding, renaming and deleting profiles, the
 * limit on their number, and switching from home. Each test starts its own media StandIn server
 * through use, which stops it when the test body ends. Tests sign in without choosing a profile,
 * so they work on the picker itself. The add and manage helpers need the picker's buttons to be on
 * screen.
 */
package gr.fenvenex.filmo

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w1280dp-h900dp")
class ProfilesTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Fills the add form and saves it. It then waits for the new name so that the next step sees
     * the entry.
     */
    private fun add(name: String) {
        compose.onNodeWithText("Προσθήκη προφίλ").performClick()
        compose.onNodeWithText("Όνομα").performTextInput(name)
        compose.onNodeWithText("Αποθήκευση").performClick()
        compose.waitForText(name)
    }

    /**
     * Enters manage mode and opens the edit form of the profile named [name].
     */
    private fun manage(name: String) {
        compose.onNodeWithText("Διαχείριση προφίλ").performClick()
        compose.onNodeWithText(name).performClick()
    }

    @Test
    fun aProfileIsAddedRenamedAndDeletedButNeverTheLast() = StandIn("media").use {
        compose.signIn("demo", "filmo-demo")
        compose.waitForText("Ποιος βλέπει;")
        add("Μικρός")
        manage("Μικρός")
        compose.onNodeWithText("Όνομα").performTextReplacement("Μικρή")
        compose.onNodeWithText("Αποθήκευση").performClick()
        compose.waitForText("Μικρή")
        compose.onNodeWithText("Μικρή").performClick()
        // The delete button lies below the form and is scrolled to first. Its confirmation dialog
        // must then be accepted.
        compose.onNodeWithText("Διαγραφή προφίλ").performScrollTo().performClick()
        compose.waitForText("Διαγραφή προφίλ;")
        compose.onNodeWithText("Διαγραφή").performClick()
        compose.waitUntil { !compose.shows("Μικρή") }
        // The remaining main profile can still be edited, but it offers no delete button once it
        // is the only one left.
        compose.onNodeWithText("Κύριο προφίλ").performClick()
        assertTrue(compose.shows("Επεξεργασία προφίλ"))
        assertFalse(compose.shows("Διαγραφή προφίλ"))
    }

    @Test
    fun atMostFourProfilesCanBeAdded() = StandIn("media").use {
        compose.signIn("demo", "filmo-demo")
        compose.waitForText("Ποιος βλέπει;")
        // The main profile plus three added ones make four, after which the add button is gone.
        listOf("Δεύτερο", "Τρίτο", "Τέταρτο").forEach(::add)
        assertFalse(compose.shows("Προσθήκη προφίλ"))
    }

    @Test
    fun theChosenProfileWatchesAndThePickerComesBackToSwitch() = StandIn("media").use {
        compose.signIn("demo", "filmo-demo")
        compose.waitForText("Ποιος βλέπει;")
        add("Μικρός")
        compose.onNodeWithText("Μικρός").performClick()
        compose.waitForText("Αρχική")
        // Clicking the chosen profile's name on home brings the picker back. The return button
        // then goes home without switching.
        compose.onNodeWithText("Μικρός").performClick()
        compose.waitForText("Ποιος βλέπει;")
        compose.onNodeWithText("Επιστροφή").performClick()
        compose.waitForText("Αρχική")
        // Choosing the main profile from the picker switches to it, and home then shows its name.
        compose.onNodeWithText("Μικρός").performClick()
        compose.onNodeWithText("Κύριο προφίλ").performClick()
        compose.waitForText("Αρχική")
        assertTrue(compose.shows("Κύριο προφίλ"))
    }
}
