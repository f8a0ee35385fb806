package gr.fenvenex.filmo

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/**
 * The README's start command: launches MainActivity under Robolectric, the app's host here, and
 * prints what its first screen shows. Not part of the test run (surefire includes *Test only).
 */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w1280dp-h900dp")
class StartFilmo {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        compose.waitForIdle()
        println(compose.onRoot().printToString(maxDepth = 30))
    }
}
