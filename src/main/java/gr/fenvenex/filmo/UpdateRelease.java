/*
 * Holds an immutable, validated copy of the update manifest; parse is its only constructor path.
 * Missing keys or wrong types throw JSONException from the getters, just as out-of-range values
 * do.
 */
package gr.fenvenex.filmo;

import org.json.JSONException;
import org.json.JSONObject;

final class UpdateRelease {
    final int code;
    final String version;
    final long bytes;
    final String sha256;

    private UpdateRelease(int code, String version, long bytes, String sha256) {
        this.code = code;
        this.version = version;
        this.bytes = bytes;
        this.sha256 = sha256;
    }

    static UpdateRelease parse(String raw, String packageName) throws JSONException {
        JSONObject object = new JSONObject(raw);
        int code = object.getInt("versionCode");
        String version = object.getString("versionName");
        long size = object.getLong("size");
        String checksum = object.getString("sha256");
        // Allowed ranges: code 1 to 999,999,999 (nine digits, the same as the APK file name
        // pattern), a version such as "2.10.3", a size from 1 to 33,554,432 bytes, and a checksum
        // of 64 lowercase hex characters.
        if (!packageName.equals(object.getString("applicationId"))
            || code < 1 || code > 999_999_999
            || !version.matches("[0-9]{1,6}\\.[0-9]{1,6}\\.[0-9]{1,6}")
            || size < 1 || size > 32L * 1024 * 1024
            || !checksum.matches("[0-9a-f]{64}")) {
            throw new JSONException("Invalid Filmo update metadata");
        }
        return new UpdateRelease(code, version, size, checksum);
    }
}
