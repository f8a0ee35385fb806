/*
 * Keeps up to four family profiles per signed-in account in a SharedPreferences registry keyed by
 * a hash of the username, and gives each profile its own preferences file for resume positions,
 * recent history and player settings. Construction adds a default profile when the registry is
 * empty. Once per account, it also copies legacy single-user playback data into that profile, but
 * only for the account that owns the migration. Edits and deletes rewrite the whole JSON profile
 * list with synchronous commits, while record updates a profile's recent list and resume position.
 */
package gr.fenvenex.filmo

import android.content.Context
import android.content.SharedPreferences
import java.security.MessageDigest
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/** Maximum profiles, including the initial profile. */
const val MAX_PROFILES = 4

/** Number of palette keys a profile color can take. */
const val PROFILE_COLORS = 6

/**
 * Upper bound on profile name length, enforced by edit.
 */
const val PROFILE_NAME_LIMIT = 18

/**
 * One profile: each gets its own resume points, recents and
 * player chrome settings.
 */
data class FamilyProfile(
    val id: String,
    val name: String,
    val color: Int,
    val icon: ProfileIcon = ProfileIcon.Initial,
)

/**
 * Hex SHA-256 of the username; keys the per-account SharedPreferences files
 * that hold an account's profiles.
 */
internal fun accountKey(username: String): String {
    val digest = MessageDigest.getInstance("SHA-256")
        .digest(username.toByteArray())
    /**
     * Each byte is masked to 0..255 and printed as two lowercase hex digits, so the key is always
     * 64 characters long.
     */
    return digest.joinToString("") { "%02x".format(it.toInt() and 0xff) }
}

class FamilyProfiles(
    private val context: Context,
    username: String,
    previousUsername: String?,
) {
    private val account = accountKey(username)
    /**
     * The registry holds the JSON profile list and this account's migrated flag.
     */
    private val registry = context.getSharedPreferences("family_$account", Context.MODE_PRIVATE)

    init {
        if (profiles().isEmpty()) {
            // Seeds the fixed id "primary", which the migration below writes into.
            save(listOf(FamilyProfile("primary", "Κύριο προφίλ", 0)))
        }
        // Storage transition, not a fresh install: until now `resume`/`recent`/
        // player settings lived in global single-user files. The account that
        // was signed in before the upgrade inherits them — but only that one.
        // Any other account must start clean, since inheriting these globals
        // would smear a different account's viewing history into its library.
        val migration = context.getSharedPreferences("family_migration", Context.MODE_PRIVATE)
        // The owner is chosen once, on the first construction on the device: the previous
        // username's hash if there was one, otherwise a blank value. Later accounts read the
        // stored choice, so no other account can claim the legacy data; check throws if the commit
        // fails.
        val owner = migration.getString("owner", null)
            ?: if (previousUsername != null) accountKey(previousUsername).also { first ->
                check(migration.edit().putString("owner", first).commit())
            } else "".also { blank ->
                check(migration.edit().putString("owner", blank).commit())
            }
        // The migrated flag limits the copy to at most once per account.
        if (owner == account && !registry.getBoolean("migrated", false)) {
            val old = context.getSharedPreferences("playback", Context.MODE_PRIVATE)
            val chrome = context.getSharedPreferences("player_settings", Context.MODE_PRIVATE)
            val primary = preferences("primary")
            val editor = primary.edit()
            // Only Long entries, the resume positions keyed by playback key, are copied; other
            // types in the legacy file are dropped.
            old.all.forEach { (key, value) -> if (value is Long) editor.putLong(key, value) }
            old.getString("recent_title", null)?.let {
                // The single legacy title becomes a one-item recent list with no episode.
                editor.putString("recent", encode(listOf(RecentViewing(it, null))))
            }
            listOf("framing", "caption_size").forEach { key ->
                chrome.getString(key, null)?.let { editor.putString(key, it) }
            }
            // Data is committed before the flag, so a failed commit leaves the flag unset and the
            // copy is retried on the next construction.
            check(editor.commit())
            check(registry.edit().putBoolean("migrated", true).commit())
        }
    }

    fun profiles(): List<FamilyProfile> {
        val arr = JSONArray(registry.getString("profiles", "[]"))
        // A missing registry entry reads as an empty list; a missing or unknown icon name falls
        // back to Initial.
        return List(arr.length()) { i ->
            val obj = arr.getJSONObject(i)
            FamilyProfile(
                id = obj.getString("id"),
                name = obj.getString("name"),
                color = obj.getInt("color"),
                icon = ProfileIcon.entries
                    .firstOrNull { it.name == obj.optString("icon") }
                    ?: ProfileIcon.Initial,
            )
        }
    }

    private fun save(list: List<FamilyProfile>) {
        val arr = JSONArray()
        list.forEach {
            arr.put(
                JSONObject().put("id", it.id).put("name", it.name)
                    .put("color", it.color).put("icon", it.icon.name)
            )
        }
        // commit writes synchronously, and check throws IllegalStateException if the write fails.
        check(registry.edit().putString("profiles", arr.toString()).commit())
    }

    /** Insert (profile == null) or update a profile; returns the new list. */
    fun edit(profile: FamilyProfile?, name: String, color: Int, icon: ProfileIcon): List<FamilyProfile> {
        // Throws IllegalArgumentException for a blank name, a name over 18 characters, or a color
        // outside 0..5.
        require(name.isNotBlank() && name.length <= PROFILE_NAME_LIMIT && color in 0 until PROFILE_COLORS)
        val list = profiles()
        val updated = if (profile == null) {
            // Adding is allowed only below MAX_PROFILES: with three profiles a fourth is accepted,
            // but a fifth is rejected.
            require(list.size < MAX_PROFILES)
            list + FamilyProfile(UUID.randomUUID().toString(), name, color, icon)
        } else {
            // An id that matches nothing leaves the list unchanged, but it is still saved.
            list.map {
                if (it.id == profile.id) it.copy(name = name, color = color, icon = icon) else it
            }
        }
        save(updated)
        return updated
    }

    /** Remove a profile and all its preferences; returns the new list. */
    fun delete(profile: FamilyProfile): List<FamilyProfile> {
        val list = profiles()
        // The last remaining profile cannot be deleted.
        require(list.size > 1)
        val updated = list.filterNot { it.id == profile.id }
        save(updated)
        // Removes the profile's own preferences file, including its resume points and recents.
        context.deleteSharedPreferences("family_${account}_${profile.id}")
        return updated
    }

    private fun preferences(id: String): SharedPreferences =
        context.getSharedPreferences("family_${account}_$id", Context.MODE_PRIVATE)

    fun preferences(profile: FamilyProfile): SharedPreferences = preferences(profile.id)

    // --- per-profile recent history ---

    fun recent(profile: FamilyProfile): List<RecentViewing> {
        val raw = preferences(profile).getString("recent", "[]")
        val arr = JSONArray(raw)
        return List(arr.length()) { i ->
            val obj = arr.getJSONObject(i)
            RecentViewing(
                titleKey = obj.getString("title"),
                episodeId = obj.optInt("episode").takeIf { it > 0 },
                completed = obj.optBoolean("completed"),
            )
        }
    }

    /**
     * Remember a finished or in-progress viewing for this profile. Completed
     * items without an episode drop out of the recent list; episodes stay at
     * the front, marked completed when finished.
     */
    fun record(
        profile: FamilyProfile,
        playback: Playback,
        position: Long,
        completed: Boolean,
    ): Boolean {
        // Nothing is recorded for an unfinished viewing whose position has not passed zero.
        if (!completed && position <= 0L) return false
        // Ignores profiles deleted since the caller obtained them, so their preferences file is
        // not written to again.
        if (profiles().none { it.id == profile.id }) return false
        // Drops any earlier entry for the same title, so each title appears once: recording
        // episode 5 of a series replaces its episode 4 entry.
        val previous = recent(profile).filterNot { it.titleKey == playback.titleKey }
        val updated = if (completed && playback.episodeId == null) {
            previous
        } else {
            listOf(RecentViewing(playback.titleKey, playback.episodeId, completed)) + previous
        }
        preferences(profile).edit()
            // Finished items start fresh if replayed.
            .putLong(playback.key, if (completed) 0L else position)
            .putString("recent", encode(updated.take(32)))
            .apply()
        return true
    }

    private fun encode(list: List<RecentViewing>): String {
        val arr = JSONArray()
        list.forEach {
            arr.put(
                JSONObject().put("title", it.titleKey).put("episode", it.episodeId)
                    .put("completed", it.completed)
            )
        }
        return arr.toString()
    }
}
