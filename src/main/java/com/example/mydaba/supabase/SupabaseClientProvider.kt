/*
 * Thin facade that forwards login status, user id, email and sign-out to UserManager; signOut is
 * suspend but calls only UserManager.clearUser.
 */
package com.example.mydaba.supabase

/**
 * Exposes the signed-in user's status from UserManager.
 */
object SupabaseClientProvider {

    fun isLoggedIn(): Boolean {
        return UserManager.isLoggedIn
    }

    fun getCurrentUserId(): String? {
        return UserManager.getUserId()
    }

    fun getCurrentUserEmail(): String? {
        return UserManager.getUserEmail()
    }

    suspend fun signOut() {
        UserManager.clearUser()
    }
}
