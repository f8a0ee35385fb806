/*
 * Shows the Compose UI and provides two platform actions for it: installing an APK and requesting
 * notification permission. When package installs are not yet allowed, install() stores the URI and
 * opens the settings screen for that permission. The callback then finishes the install only if
 * permission was granted.
 */
package gr.fenvenex.filmo

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.MaterialTheme

class MainActivity : ComponentActivity() {
    private val installPermission = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) {
        // The stored URI is cleared first, so it is used at most once.
        val uri = installerUri
        installerUri = null
        if (uri != null && packageManager.canRequestPackageInstalls()) openInstaller(uri)
    }
    private val notificationPermission = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { }
    private var installerUri: Uri? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { MaterialTheme(colorScheme = FilmoColors) { FilmoApp(this) } }
    }

    internal fun install(uri: Uri) {
        if (packageManager.canRequestPackageInstalls()) {
            openInstaller(uri); return
        }
        installerUri = uri
        installPermission.launch(
            Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.fromParts("package", packageName, null))
        )
    }

    private fun openInstaller(uri: Uri) {
        // The URI is also set as ClipData so that the read grant reaches the installer. If no
        // activity handles the install action, a view intent with the APK type is tried.
        val clip = ClipData.newRawUri("Filmo APK", uri)
        try {
            startActivity(Intent(Intent.ACTION_INSTALL_PACKAGE, uri)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION).apply { clipData = clip })
        } catch (_: ActivityNotFoundException) {
            startActivity(Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION).apply { clipData = clip })
        }
    }

    internal fun allowNotifications() {
        // Nothing is requested below Android 13, and the answer is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }
}
