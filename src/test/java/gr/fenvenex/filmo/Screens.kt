package gr.fenvenex.filmo

import androidx.compose.ui.test.SemanticsNodeInteractionsProvider
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput

/** Waits, with the app's network calls under way, until [text] shows. */
fun ComposeTestRule.waitForText(text: String, substring: Boolean = false) =
    waitUntil(15_000) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

fun SemanticsNodeInteractionsProvider.shows(text: String, substring: Boolean = false) =
    onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()

/** Types an account into the login screen and signs in. */
fun ComposeTestRule.signIn(username: String, password: String) {
    onNodeWithText("Όνομα χρήστη").performTextInput(username)
    onNodeWithText("Κωδικός").performTextInput(password)
    onNodeWithText("Σύνδεση").performClick()
}

/** Signs in as the stand-in's demo account and picks the profile named [profile]. */
fun ComposeTestRule.signInAndChoose(profile: String = "Κύριο προφίλ") {
    signIn("demo", "filmo-demo")
    waitForText("Ποιος βλέπει;")
    onNodeWithText(profile).performClick()
    waitForText("Αρχική")
}
