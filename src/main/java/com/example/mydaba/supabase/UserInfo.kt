/*
 * Serializable user record: userId required, email and displayName default null.
 */
package com.example.mydaba.supabase

import kotlinx.serialization.Serializable

@Serializable
data class UserInfo(
    val userId: String,
    val email: String? = null,
    val displayName: String? = null
)
