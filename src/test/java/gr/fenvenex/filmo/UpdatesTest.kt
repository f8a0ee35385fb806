/*
 * Tests update checks from the settings page and from the background job. A StandIn updates server
 * serves a manifest and an APK. The DownloadedPackages shadow reports a package for the downloaded
 * APK's SHA-256, and signers fills that map and sets the installed signature. release writes a
 * temporary copy of the updates data with another versionCode, so a check can find nothing newer.
 * The tests cover the check-now messages, and installing through the unknown-sources permission
 * into the installer. They also cover refusing an APK from another signer, and a job notification
 * sent once per version.
 */
package gr.fenvenex.filmo

import android.app.NotificationManager
import android.app.job.JobScheduler
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.Manifest
import android.app.Activity
import androidx.lifecycle.Lifecycle
import android.provider.Settings
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import java.nio.file.Files
import java.security.cert.CertificateFactory
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper

/**
 * The shadows list puts DownloadedPackages in place of the package manager's implementation, for
 * this class only.
 */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w1280dp-h900dp", shadows = [DownloadedPackages::class])
class UpdatesTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Opens the update channel's preferences anew from the current activity on each use.
     */
    private val updates get() = UpdateChannel(compose.activity).preferences()

    /**
     * Reads the certificate in the [pem] file and wraps its DER encoding as a package Signature.
     */
    private fun signer(pem: String) = Signature(File(pem).inputStream().use {
        CertificateFactory.getInstance("X.509").generateCertificate(it).encoded
    })

    /** The installed package is signed by [installed]; the stand-in's APK by its release signer. */
    private fun signers(installed: Signature) {
        val packages = shadowOf(compose.activity.packageManager)
        packages.getInternalMutablePackageInfo(compose.activity.packageName).signatures = arrayOf(installed)
        // The map key is cut from the manifest text just after its sha256 key. The first 64
        // characters are taken, the length of a SHA-256 hex digest.
        DownloadedPackages.byContent[File("stubs/updates/manifest.json").readText().substringAfter("\"sha256\": \"").take(64)] =
            PackageInfo().apply {
                packageName = compose.activity.packageName
                // Version code 2 and name 1.1.0 match the release that the other tests expect to
                // be offered.
                longVersionCode = 2
                versionName = "1.1.0"
                signatures = arrayOf(signer("stubs/updates/release-signer.pem"))
            }
    }

    /** The stand-in's data with its manifest naming [versionCode]. */
    private fun release(versionCode: Int): File {
        val folder = Files.createTempDirectory("filmo-updates").toFile()
        File("stubs/updates/apk").copyRecursively(File(folder, "apk"))
        // Each call makes a fresh folder. The replacement only changes the manifest if it spells
        // the field exactly as "versionCode": 2.
        File(folder, "manifest.json").writeText(
            File("stubs/updates/manifest.json").readText().replace("\"versionCode\": 2", "\"versionCode\": $versionCode")
        )
        return folder
    }

    private fun openSettings() {
        compose.signInAndChoose()
        compose.onNodeWithText("Ρυθμίσεις").performClick()
        // Waiting for the installed-version line ensures the settings page has loaded before any
        // click.
        compose.waitForText("Εγκατεστημένη έκδοση 1.0.0")
    }

    private fun checkNow(expected: String) {
        compose.onNodeWithText("Έλεγχος τώρα").performClick()
        compose.waitForText(expected)
    }

    @Test
    fun checkNowOffersANewerReleaseSaysWhenThereIsNoneAndWhenTheCheckFails() = StandIn("media").use {
        // Automatic checks are off, so the only checks are the ones this test starts.
        updates.edit().putBoolean("automatic", false).commit()
        openSettings()
        // With no updates server running, the first check fails. A manifest with versionCode 1
        // then gives the up-to-date message, and the default data offers 1.1.0.
        checkNow("Ο έλεγχος για ενημερώσεις απέτυχε.")
        StandIn("updates", release(1)).use { checkNow("Έχετε την πιο πρόσφατη έκδοση.") }
        StandIn("updates").use { checkNow("Εγκατάσταση της έκδοσης 1.1.0") }
    }

    @Test
    fun installDownloadsVerifiesAsksForThePermissionAndHandsTheApkToTheInstaller() = StandIn("media").use {
        StandIn("updates").use {
            // The installed package and the downloaded APK share the release signer, so
            // verification passes.
            signers(signer("stubs/updates/release-signer.pem"))
            val packages = shadowOf(compose.activity.packageManager)
            // With installs not allowed, the app must first open the unknown-sources settings for
            // a result.
            packages.setCanRequestPackageInstalls(false)
            openSettings()
            checkNow("Εγκατάσταση της έκδοσης 1.1.0")
            compose.onNodeWithText("Εγκατάσταση της έκδοσης 1.1.0").performClick()
            val activity = shadowOf(compose.activity)
            compose.waitUntil(15_000) { activity.peekNextStartedActivityForResult() != null }
            val request = activity.nextStartedActivityForResult.intent
            assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, request.action)
            packages.setCanRequestPackageInstalls(true)
            // Allowing installs and returning RESULT_OK lets the app go on to start the installer.
            activity.receiveResult(request, Activity.RESULT_OK, null)
            val intent = activity.nextStartedActivity
            assertEquals(Intent.ACTION_INSTALL_PACKAGE, intent.action)
            // The installer gets a content URI under the app's updates authority. Reading it back
            // must give exactly the served APK's bytes.
            assertEquals("content://gr.fenvenex.filmo.updates/2.apk", intent.data.toString())
            val served = compose.activity.contentResolver.openInputStream(intent.data!!)!!.use { it.readBytes() }
            assertArrayEquals(File("stubs/updates/apk/2.apk").readBytes(), served)
        }
    }

    @Test
    fun aResumeChecksByItselfWhileAutomaticIsOn() = StandIn("media").use {
        StandIn("updates").use {
            // Moving through STARTED to RESUMED causes a resume while automatic checks are on.
            // Settings then show the offer without check now being pressed.
            compose.activityRule.scenario.moveToState(Lifecycle.State.STARTED)
            compose.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
            openSettings()
            compose.waitForText("Εγκατάσταση της έκδοσης 1.1.0")
        }
    }

    @Test
    fun anApkFromAnotherSignerIsRefused() = StandIn("media").use {
        StandIn("updates").use {
            // The installed package claims the CA certificate from res/raw as its signer, which
            // differs from the APK's signer. The install must therefore fail with a message and
            // start no activity.
            signers(signer("src/main/res/raw/filmo_updates_ca.pem"))
            openSettings()
            checkNow("Εγκατάσταση της έκδοσης 1.1.0")
            compose.onNodeWithText("Εγκατάσταση της έκδοσης 1.1.0").performClick()
            compose.waitForText("Η ενημέρωση δεν μπόρεσε να επαληθευτεί ή να ανοίξει.")
            assertNull(shadowOf(compose.activity).nextStartedActivity)
        }
    }

    @Test
    fun theSettingsTurnAutomaticChecksAndNotificationsOnAndOff() = StandIn("media").use {
        val jobs = compose.activity.getSystemService(JobScheduler::class.java)!!
        // A job for UpdateJobService is pending from app start, and turning automatic checks off
        // must leave no pending jobs.
        assertTrue(jobs.allPendingJobs.any { it.service.className == UpdateJobService::class.java.name })
        openSettings()
        compose.onNodeWithText("Αυτόματος έλεγχος: ναι").performClick()
        compose.waitForText("Αυτόματος έλεγχος: όχι")
        assertEquals(false, updates.getBoolean("automatic", true))
        assertTrue(jobs.allPendingJobs.isEmpty())
        compose.onNodeWithText("Ειδοποιήσεις: όχι").performClick()
        compose.waitForText("Ειδοποιήσεις: ναι")
        assertEquals(true, updates.getBoolean("notifications", false))
        // Turning notifications on stores the setting and requests POST_NOTIFICATIONS.
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS),
            shadowOf(compose.activity).lastRequestedPermission?.requestedPermissions?.toList())
        compose.onNodeWithContentDescription("The Movie Database").assertExists()
        compose.onNodeWithText("Δοκιμαστική έκδοση σε ανάπτυξη.").assertExists()
        // JUnit needs a test method that returns nothing, and use returns its block's last value,
        // so the block ends with Unit.
        Unit
    }

    @Test
    fun theBackgroundJobNotifiesOncePerNewVersion() = StandIn("updates").use {
        // The permission is granted and notifications are turned on before the job runs.
        shadowOf(compose.activity.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        updates.edit().putBoolean("notifications", true).commit()
        val notifications = compose.activity.getSystemService(NotificationManager::class.java)!!
        // The job runs twice against the same release, with notifications cleared and the checked
        // key removed each time. The first run must post one notification and the second none.
        repeat(2) { run ->
            notifications.cancelAll()
            updates.edit().remove("checked").commit()
            // The service is built and started directly with null parameters. The wait idles the
            // main looper until the shadow reports the job finished.
            val service = Robolectric.buildService(UpdateJobService::class.java).create().get()
            service.onStartJob(null)
            compose.waitUntil(15_000) {
                ShadowLooper.idleMainLooper()
                shadowOf(service).isJobFinished
            }
            assertEquals(if (run == 0) 1 else 0, shadowOf(notifications).allNotifications.size)
        }
    }
}
