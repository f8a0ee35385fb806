/*
 * Checks sign-in against the media StandIn server. Wrong and inactive accounts get the same
 * refusal, and an unreachable server gets its own message and stores nothing. A saved login signs
 * in again after the activity is recreated. Preferences written under the shared playback name go
 * to the account whose login was saved before. SavedLogin and FamilyProfiles are read directly to
 * see what the app stored.
 */
package gr.fenvenex.filmo

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w1280dp-h900dp")
class SignInTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun aWrongPasswordIsRefusedAndTheRightOneOpensThePicker() = StandIn("media").use {
        compose.signIn("demo", "wrong")
        compose.waitForText("Λάθος όνομα χρήστη ή κωδικός.")
        compose.onNodeWithText("Κωδικός").performTextReplacement("filmo-demo")
        compose.onNodeWithText("Σύνδεση").performClick()
        compose.waitForText("Ποιος βλέπει;")
        // After the correct password, the login read back through SavedLogin equals the typed
        // pair.
        assertEquals(Login("demo", "filmo-demo"), runBlocking { SavedLogin(compose.activity).read() })
    }

    @Test
    fun anAccountThatIsNotActiveIsRefused() = StandIn("media").use {
        // This account is expected to get the same message as a wrong password and must not reach
        // the picker.
        compose.signIn("expired", "filmo-expired")
        compose.waitForText("Λάθος όνομα χρήστη ή κωδικός.")
        assertFalse(compose.shows("Ποιος βλέπει;"))
    }

    @Test
    fun anUnreachableServerHasItsOwnMessageAndSavesNothing() {
        compose.signIn("demo", "filmo-demo")
        compose.waitForText("Ο διακομιστής δεν είναι διαθέσιμος", substring = true)
        assertEquals(null, runBlocking { SavedLogin(compose.activity).read() })
    }

    @Test
    fun aRestartSignsInByItselfWithTheSavedLogin() = StandIn("media").use {
        compose.signIn("demo", "filmo-demo")
        compose.waitForText("Ποιος βλέπει;")
        // Recreating the activity must reach the picker from the saved login alone, with nothing
        // typed.
        compose.activityRule.scenario.recreate()
        compose.waitForText("Ποιος βλέπει;")
        assertTrue(compose.shows("Κύριο προφίλ"))
    }

    @Test
    fun theLegacyDataGoesOnlyToTheAccountSavedBefore() = StandIn("media").use {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        // A position under the shared playback preferences and a saved login for the family
        // account are written before anyone signs in.
        context.getSharedPreferences("playback", 0).edit().putLong("movie:101", 4_000L).commit()
        runBlocking { SavedLogin(context).save(Login("family", "filmo-family")) }
        compose.signIn("demo", "filmo-demo")
        compose.waitForText("Ποιος βλέπει;")
        val primary = FamilyProfile("primary", "Κύριο προφίλ", 0)
        // The old position ends up under the family account, not under the demo account signing in
        // now.
        assertEquals(0L, FamilyProfiles(context, "demo", null).preferences(primary).getLong("movie:101", 0L))
        assertEquals(4_000L, FamilyProfiles(context, "family", null).preferences(primary).getLong("movie:101", 0L))
    }
}
