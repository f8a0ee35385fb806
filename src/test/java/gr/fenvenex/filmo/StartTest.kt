/*
 * Launches MainActivity with no saved login and checks that the login screen's title and both
 * fields are displayed. No server runs for this test.
 */
package gr.fenvenex.filmo

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class StartTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun withoutASavedLoginTheLoginScreenShows() {
        compose.onNodeWithText("Σύνδεση στο Filmo").assertIsDisplayed()
        compose.onNodeWithText("Όνομα χρήστη").assertIsDisplayed()
        compose.onNodeWithText("Κωδικός").assertIsDisplayed()
    }
}
