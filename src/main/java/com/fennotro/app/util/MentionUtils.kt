/*
 * Turns "@name" handles in message text into group member user ids, and wraps those ids as a JSON
 * array request body.
 */
package com.fennotro.app.util

import com.fennotro.app.data.api.GroupMember
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

/** Extrai handles "@nome" do texto (aceita letras acentuadas), sem repetição. */
fun extractAtHandles(text: String): List<String> =
    Regex("@([\\w\\u00C0-\\u024F]+)").findAll(text).map { it.groupValues[1] }.distinct().toList()

/** Resolve handles para os user_ids dos membros do grupo. */
fun resolveMentionIds(text: String, members: List<GroupMember>): List<Int> {
    val handles = extractAtHandles(text)
    if (handles.isEmpty()) return emptyList()
    // Each handle maps to the first member whose first name, full name, name prefix or space-free
    // name matches it case-insensitively. Handles with no match are dropped. For example, "@ana"
    // matches "Ana Lima".
    return handles.mapNotNull { handle ->
        members.firstOrNull { m ->
            val first = m.display_name.split(" ").firstOrNull().orEmpty()
            first.equals(handle, ignoreCase = true) ||
                m.display_name.equals(handle, ignoreCase = true) ||
                m.display_name.startsWith(handle, ignoreCase = true) ||
                m.display_name.replace(" ", "").equals(handle, ignoreCase = true)
        }?.user_id
    }.distinct()
}

/**
 * Returns null when there are no ids; otherwise ids 3 and 7 become the body "[3,7]".
 */
fun mentionsRequestBody(ids: List<Int>): RequestBody? =
    if (ids.isEmpty()) null
    else "[${ids.joinToString(",")}]".toRequestBody("application/json".toMediaTypeOrNull())
