/*
 * Serializable user record in which only id is required; the other fields default to null when
 * absent, and metadata stays as raw JSON elements.
 */
package com.example.mydaba.supabase

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
data class SupabaseUser(
    val id: String,
    val email: String? = null,
    val created_at: String? = null,
    val updated_at: String? = null,
    val user_metadata: Map<String, JsonElement>? = null
)
