/*
 * JSON helpers: list an array's object elements, skipping any others, and read trimmed strings,
 * treating a literal null as empty.
 */
package gr.fenvenex.filmo

import org.json.JSONArray
import org.json.JSONObject

internal fun JSONArray.objects(): List<JSONObject> =
    List(length()) { index -> optJSONObject(index) }.filterNotNull()

internal fun JSONObject.clean(key: String): String =
    optString(key).takeUnless { it.equals("null", ignoreCase = true) }.orEmpty().trim()
