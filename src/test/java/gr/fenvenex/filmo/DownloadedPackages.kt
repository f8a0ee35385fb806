package gr.fenvenex.filmo

import android.content.pm.PackageInfo
import java.io.File
import java.security.MessageDigest
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowApplicationPackageManager

/**
 * The device's reading of a downloaded APK, which Robolectric can't do: the package that a test
 * names for an APK's content (its SHA-256) is what getPackageArchiveInfo finds in a file with it.
 */
@Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
class DownloadedPackages : ShadowApplicationPackageManager() {
    companion object {
        val byContent = mutableMapOf<String, PackageInfo>()
    }

    @Implementation
    override fun getPackageArchiveInfo(path: String, flags: Int): PackageInfo? =
        byContent[UpdateChannel.hex(MessageDigest.getInstance("SHA-256").digest(File(path).readBytes()))]
}
