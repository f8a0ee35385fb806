/*
 * Checks a remote JSON manifest for a newer build of the running package, caches that manifest in
 * private preferences, and downloads and verifies the APK it describes. refresh contacts the
 * server at most once per 30-minute window unless forced, and it stores the raw manifest so that
 * pending can re-read it later without network. download streams the APK into a temporary file
 * under files/updates while hashing it. It then checks size, SHA-256, package name, version and
 * signer set against the installed package, moves the file to "<code>.apk" and returns a content
 * URI that UpdateFileProvider resolves. Every request ends in an IOException unless the reply is
 * 200.
 */
package gr.fenvenex.filmo;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashSet;

import org.json.JSONException;

final class UpdateChannel {
    private static final String BASE = "https://updates.example/app/releases/";
    /**
     * Preference key for the raw manifest text; refresh writes it and pending reads it back.
     */
    private static final String CACHE = "version_manifest";
    /**
     * 30 × 60 × 1000 = 1,800,000 ms between server checks.
     */
    private static final long CHECK_WINDOW_MS = 30L * 60L * 1000L;
    /**
     * Lowercase digits so that hex output can be compared with the checksum, which UpdateRelease
     * only accepts as lowercase.
     */
    private static final char[] HEX = "0123456789abcdef".toCharArray();

    private final Context context;

    UpdateChannel(Context context) {
        // The application context is kept so this object does not hold on to the activity or
        // service that created it.
        this.context = context.getApplicationContext();
    }

    synchronized UpdateRelease refresh(boolean force) throws IOException, JSONException {
        SharedPreferences prefs = preferences();
        long now = System.currentTimeMillis();
        // Because "checked" defaults to 0, the first call sees a huge elapsed time and always
        // fetches. If the clock went back, elapsed is negative and the check also runs. Example: a
        // check 10 minutes ago gives 600,000 < 1,800,000, so the cached result is returned.
        long elapsed = now - prefs.getLong("checked", 0L);
        if (!force && elapsed >= 0 && elapsed < CHECK_WINDOW_MS) {
            return pending();
        }
        // The manifest is capped at 8192 bytes; a longer body throws before parsing.
        String raw = new String(readSmall("manifest.json", 8192), StandardCharsets.UTF_8);
        UpdateRelease release = UpdateRelease.parse(raw, context.getPackageName());
        // The cache and timestamp are written only after parse succeeds, so a bad manifest leaves
        // the previous cache in place and the next call tries again. A manifest that is not newer
        // is still cached.
        prefs.edit().putString(CACHE, raw).putLong("checked", now).apply();
        return release.code > currentCode() ? release : null;
    }

    /**
     * Works offline from the cached manifest. It returns null when nothing is cached, when the
     * cache fails to parse, or once the installed version has caught up with it.
     */
    UpdateRelease pending() {
        String raw = preferences().getString(CACHE, null);
        if (raw == null) {
            return null;
        }
        try {
            UpdateRelease release = UpdateRelease.parse(raw, context.getPackageName());
            return release.code > currentCode() ? release : null;
        } catch (JSONException ignored) {
            return null;
        }
    }

    String currentName() {
        return installedPackage(0).versionName;
    }

    /**
     * Precondition: release comes from parse, so its code, size and checksum are already in range.
     */
    Uri download(UpdateRelease release) throws Exception {
        if (release.code <= currentCode()) {
            throw new IOException("Version not newer than installed package");
        }
        File root = new File(context.getFilesDir(), "updates");
        // isDirectory is checked again after a failed mkdirs, in case the folder appeared in the
        // meantime.
        if (!root.isDirectory() && !root.mkdirs() && !root.isDirectory()) {
            throw new IOException("Unable to create update folder");
        }
        File destination = new File(root, release.code + ".apk");
        // The temporary file goes in the same folder so that the move below can be atomic.
        File temporary = File.createTempFile("download-", ".apk", root);
        try {
            HttpURLConnection connection = connect("apk/" + release.code + ".apk");
            try {
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                long received = 0;
                requireOk(connection);
                try (InputStream input = connection.getInputStream();
                    OutputStream output = Files.newOutputStream(temporary.toPath())) {
                    byte[] buffer = new byte[16 * 1024];
                    int read;
                    while ((read = input.read(buffer)) != -1) {
                        // Interrupting the calling thread stops the download between reads.
                        if (Thread.currentThread().isInterrupted()) {
                            throw new IOException("Download cancelled");
                        }
                        received += read;
                        // The size is checked before writing, so the file on disk never exceeds
                        // the size in the manifest, which is at most 32 MiB.
                        if (received > release.bytes) {
                            throw new IOException("APK larger than expected");
                        }
                        digest.update(buffer, 0, read);
                        output.write(buffer, 0, read);
                    }
                }
                // Both the exact length and the digest must match; a truncated stream fails the
                // length test.
                if (received != release.bytes
                    || !release.sha256.equals(hex(digest.digest()))) {
                    throw new IOException("Downloaded APK checksum mismatch");
                }
                verifyPackage(temporary, release);
                Log.i("FilmoUpdate", "APK digest and signer verified for version " + release.code);
                // Other numeric APKs are deleted before the move, using the same name pattern as
                // UpdateFileProvider. Temporary "download-" files don't match that pattern, and
                // the destination is skipped because REPLACE_EXISTING overwrites it.
                File[] old = root.listFiles((directory, name) ->
                    name.matches("[1-9][0-9]{0,8}\\.apk")
                        && !name.equals(destination.getName()));
                if (old != null) {
                    for (File file : old) Files.deleteIfExists(file.toPath());
                }
                Files.move(temporary.toPath(), destination.toPath(),
                    StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
                return new Uri.Builder().scheme("content")
                    .authority(context.getPackageName() + ".updates")
                    .appendPath(destination.getName())
                    .build();
            } finally {
                connection.disconnect();
            }
        } finally {
            // After a successful move the temporary path no longer exists, so this only removes
            // partial or rejected downloads.
            Files.deleteIfExists(temporary.toPath());
        }
    }

    /**
     * Both flags are requested on P and later so that signers() can fall back to the legacy
     * signatures field.
     */
    private void verifyPackage(File file, UpdateRelease release) throws IOException {
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
            ? PackageManager.GET_SIGNING_CERTIFICATES | PackageManager.GET_SIGNATURES
            : PackageManager.GET_SIGNATURES;
        PackageManager packages = context.getPackageManager();
        PackageInfo downloaded = packages.getPackageArchiveInfo(file.getPath(), flags);
        if (downloaded == null
            || !context.getPackageName().equals(downloaded.packageName)
            || versionCode(downloaded) != release.code
            || !release.version.equals(downloaded.versionName)) {
            throw new IOException("APK does not match the listed update");
        }
        PackageInfo installed = installedPackage(flags);
        Signature[] current = signers(installed);
        Signature[] next = signers(downloaded);
        // An empty installed signer list rejects the APK outright. Set equality ignores order but
        // requires exactly the same certificates, not a subset.
        if (current.length == 0 || !new HashSet<>(Arrays.asList(current))
            .equals(new HashSet<>(Arrays.asList(next)))) {
            throw new IOException("APK signing certificate mismatch");
        }
    }

    /**
     * Prefers the P+ signing info and falls back to the signatures array, or to an empty array
     * when that is null.
     */
    private static Signature[] signers(PackageInfo info) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
            && info.signingInfo != null) {
            Signature[] signers = info.signingInfo.getApkContentsSigners();
            if (signers != null && signers.length > 0) {
                return signers;
            }
        }
        return info.signatures == null ? new Signature[0] : info.signatures;
    }

    /**
     * A missing entry for our own package is turned into an unchecked exception.
     */
    private PackageInfo installedPackage(int flags) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), flags);
        } catch (PackageManager.NameNotFoundException error) {
            throw new IllegalStateException(error);
        }
    }

    /**
     * On P and later, the long version code is used and compared directly with the manifest's int
     * code.
     */
    private static long versionCode(PackageInfo info) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
            ? info.getLongVersionCode()
            : info.versionCode;
    }

    private long currentCode() {
        return versionCode(installedPackage(0));
    }

    /**
     * Redirects are not followed, so a 3xx reply fails requireOk. The read timeout limits each
     * read, not the whole transfer.
     */
    private HttpURLConnection connect(String path) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(BASE + path).openConnection();
        connection.setConnectTimeout(7_000);
        connection.setReadTimeout(10_000);
        connection.setInstanceFollowRedirects(false);
        connection.setUseCaches(false);
        return connection;
    }

    private byte[] readSmall(String path, int max) throws IOException {
        HttpURLConnection connection = connect(path);
        try {
            requireOk(connection);
            try (InputStream input = connection.getInputStream()) {
                return readBounded(input, max);
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * The check runs before each write, so at most max bytes are kept. Example with max 8192:
     * holding 8000 bytes and reading 1024 gives 9024 > 8192, which throws; a body of exactly 8192
     * bytes passes.
     */
    private static byte[] readBounded(InputStream input, int max) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int read;
        while ((read = input.read(buffer)) != -1) {
            if (output.size() + read > max) {
                throw new IOException("Response is too large");
            }
            output.write(buffer, 0, read);
        }
        return output.toByteArray();
    }

    private static void requireOk(HttpURLConnection connection) throws IOException {
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            throw new IOException("Update endpoint unavailable");
        }
    }

    /**
     * Each byte becomes two characters, high nibble first. & 0xFF undoes sign extension: byte -85
     * becomes 171, 171 >>> 4 = 10 gives 'a', and 171 & 0x0F = 11 gives 'b'.
     */
    static String hex(byte[] input) {
        char[] output = new char[input.length * 2];
        for (int i = 0; i < input.length; i++) {
            int value = input[i] & 0xFF;
            output[i * 2] = HEX[value >>> 4];
            output[i * 2 + 1] = HEX[value & 0x0F];
        }
        return new String(output);
    }

    /**
     * The "updates" file also holds the "automatic", "notifications" and "notified" keys read by
     * UpdateJobService.
     */
    SharedPreferences preferences() {
        return context.getSharedPreferences("updates", Context.MODE_PRIVATE);
    }
}
