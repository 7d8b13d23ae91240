package com.example.mydaba.supabase

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import java.util.UUID
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * Helper object to manage user information and persistent identity
 * Stores user data in SharedPreferences for persistence across app launches
 */
object UserManager {

    // SharedPreferences instance
    private var sharedPreferences: SharedPreferences? = null

    private const val PREFS_NAME = "user_prefs"

    private const val KEY_USER_ID = "user_id"
    private const val KEY_USER_EMAIL = "user_email"
    private const val KEY_DISPLAY_NAME = "display_name"
    private const val KEY_ACCESS_TOKEN = "access_token"
    private const val KEY_REFRESH_TOKEN = "refresh_token"
    private const val KEY_TOKEN_EXPIRES_AT = "token_expires_at"
    private const val KEY_IS_LOGGED_IN = "is_logged_in"
    private const val KEY_AUTO_LOGIN_ENABLED = "auto_login_enabled"
    private const val KEY_LAST_LOGIN_EMAIL = "last_login_email"
    private const val KEY_AUTO_LOGIN_DURATION = "auto_login_duration"
    private const val KEY_USER_ACCOUNTS = "user_accounts"

    private var isInitialized = false

    /**
     * Initialize UserManager with application context
     * Call this once during app startup
     */
    fun init(context: Context) {
        // Calling init again replaces the prefs instance. MODE_PRIVATE limits the file to this
        // app.
        sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        isInitialized = true
        println("UserManager initialized successfully")
    }

    /**
     * Check if UserManager is initialized
     */
    private fun checkInitialized() {
        // This only logs. Every access below goes through sharedPreferences?., so before init
        // reads return null or defaults and writes are silently dropped.
        if (!isInitialized) {
            println("Warning: UserManager not initialized")
            // 不抛出异常
        }
    }

    /**
     * Save user information after login
     */
    fun setUser(userInfo: UserInfo, accessToken: String, refreshToken: String, expiresIn: Int) {
        checkInitialized()
        // The seconds are widened to Long before multiplying, so a large expiresIn cannot overflow
        // Int. For example, 3600 gives now + 3,600,000 ms.
        val expiresAt = System.currentTimeMillis() + (expiresIn * 1000L)
        val lastLoginTime = System.currentTimeMillis()
        
        // 保存基本用户信息
        sharedPreferences?.edit {
            // With the SharedPreferences editor, putting a null string removes that key. A null
            // email or display name therefore clears the old value.
            putString(KEY_USER_ID, userInfo.userId)
            putString(KEY_USER_EMAIL, userInfo.email)
            putString(KEY_DISPLAY_NAME, userInfo.displayName)
            putString(KEY_ACCESS_TOKEN, accessToken)
            putString(KEY_REFRESH_TOKEN, refreshToken)
            putLong(KEY_TOKEN_EXPIRES_AT, expiresAt)
            putBoolean(KEY_IS_LOGGED_IN, true)
            putString(KEY_LAST_LOGIN_EMAIL, userInfo.email)
        }
        
        // 更新用户账号列表
        val accounts = getUserAccounts().toMutableList()
        // Accounts are keyed by email, so logging in again with the same email replaces that entry
        // instead of adding a duplicate.
        val existingIndex = accounts.indexOfFirst { it.email == userInfo.email }
        // The account copies the global auto-login setting as it is at login time. Later changes
        // to the global flag do not alter it.
        val account = UserAccount(
            userId = userInfo.userId,
            email = userInfo.email ?: "",
            displayName = userInfo.displayName ?: "",
            accessToken = accessToken,
            refreshToken = refreshToken,
            tokenExpiresAt = expiresAt,
            lastLoginTime = lastLoginTime,
            autoLoginEnabled = isAutoLoginEnabled()
        )
        
        if (existingIndex != -1) {
            // 更新现有账号信息
            accounts[existingIndex] = account
        } else {
            // 添加新账号
            accounts.add(account)
        }
        
        // The session keys and the accounts list are written in two separate edits, so the two
        // updates are not atomic.
        saveUserAccounts(accounts)
    }

    /**
     * Get the user ID
     * Always returns a valid user ID (generates anonymous ID if none is stored)
     * @return user ID string
     */
    fun getUserId(): String {
        checkInitialized()
        
        var userId = sharedPreferences?.getString(KEY_USER_ID, null)
        
        // If no user ID exists, generate an anonymous ID
        if (userId.isNullOrEmpty()) {
            // The generated ID is persisted, so later calls return the same one until clearUser.
            // Without prefs a new UUID is returned on every call.
            userId = UUID.randomUUID().toString()
            sharedPreferences?.edit {
                putString(KEY_USER_ID, userId)
            }
        }
        
        return userId
    }

    /**
     * Get the user email
     * @return user email string or null
     */
    fun getUserEmail(): String? {
        checkInitialized()
        return sharedPreferences?.getString(KEY_USER_EMAIL, null)
    }

    /**
     * Get the display name
     * @return display name string or null
     */
    fun getDisplayName(): String? {
        checkInitialized()
        return sharedPreferences?.getString(KEY_DISPLAY_NAME, null)
    }

    /**
     * Get the access token
     * @return access token string or null
     */
    fun getAccessToken(): String? {
        checkInitialized()
        return sharedPreferences?.getString(KEY_ACCESS_TOKEN, null)
    }

    /**
     * Get the refresh token
     * @return refresh token string or null
     */
    fun getRefreshToken(): String? {
        checkInitialized()
        return sharedPreferences?.getString(KEY_REFRESH_TOKEN, null)
    }

    /**
     * Get the token expiration timestamp
     * @return expiration timestamp in milliseconds or null
     */
    fun getTokenExpiresAt(): Long? {
        checkInitialized()
        // Zero is treated as "not stored", so any non-positive value also comes back as null.
        return sharedPreferences?.getLong(KEY_TOKEN_EXPIRES_AT, 0)?.takeIf { it > 0 }
    }

    /**
     * Check if the token is expired or will expire soon (within 5 minutes)
     * @return true if token should be refreshed
     */
    fun isTokenExpired(): Boolean {
        checkInitialized()
        val expiresAt = getTokenExpiresAt() ?: return true
        // 300000 ms is 5 minutes. With expiresAt = T, this turns true once the clock passes T -
        // 300000. A missing expiry counts as expired.
        return System.currentTimeMillis() > (expiresAt - 300000) // 5 minutes buffer
    }

    /**
     * Update tokens after refresh
     */
    fun updateToken(accessToken: String, refreshToken: String, expiresIn: Int) {
        checkInitialized()
        val expiresAt = System.currentTimeMillis() + (expiresIn * 1000L)
        // The email is read first because the matching account is found by the current session's
        // email. If no account matches, only the session keys change.
        val userEmail = getUserEmail()
        
        // 更新当前使用的token信息
        sharedPreferences?.edit {
            putString(KEY_ACCESS_TOKEN, accessToken)
            putString(KEY_REFRESH_TOKEN, refreshToken)
            putLong(KEY_TOKEN_EXPIRES_AT, expiresAt)
        }
        
        // 如果有用户邮箱，同时更新用户账号列表中的信息
        if (userEmail != null) {
            val accounts = getUserAccounts().toMutableList()
            val existingIndex = accounts.indexOfFirst { it.email == userEmail }
            
            if (existingIndex != -1) {
                val account = accounts[existingIndex]
                accounts[existingIndex] = account.copy(
                    accessToken = accessToken,
                    refreshToken = refreshToken,
                    tokenExpiresAt = expiresAt
                )
                
                saveUserAccounts(accounts)
            }
        }
    }

    /**
     * Clear user data on logout
     */
    fun clearUser() {
        checkInitialized()
        // This clears only the active session. The accounts list, the last login email, the
        // duration and the auto-login flag all stay, so canAutoLogin can still be true after
        // logout. KEY_USER_ID is removed, so the next getUserId call generates a fresh anonymous
        // ID.
        sharedPreferences?.edit {
            remove(KEY_USER_ID)
            remove(KEY_USER_EMAIL)
            remove(KEY_DISPLAY_NAME)
            remove(KEY_ACCESS_TOKEN)
            remove(KEY_REFRESH_TOKEN)
            remove(KEY_TOKEN_EXPIRES_AT)
            remove(KEY_IS_LOGGED_IN)
            // 不清除auto_login_enabled设置
        }
    }

    /**
     * Check if a user is logged in
     * @return true if logged in
     */
    val isLoggedIn: Boolean get() {
        checkInitialized()
        return sharedPreferences?.getBoolean(KEY_IS_LOGGED_IN, false) ?: false
    }

    /**
     * Set auto-login preference
     */
    fun setAutoLoginEnabled(enabled: Boolean) {
        checkInitialized()
        sharedPreferences?.edit {
            putBoolean(KEY_AUTO_LOGIN_ENABLED, enabled)
        }
    }

    /**
     * Get auto-login preference
     * @return true if auto-login is enabled (default)
     */
    fun isAutoLoginEnabled(): Boolean {
        checkInitialized()
        // The setting defaults to true when it was never set or prefs are unavailable.
        return sharedPreferences?.getBoolean(KEY_AUTO_LOGIN_ENABLED, true) ?: true
    }

    /**
     * Set maximum auto-login duration in milliseconds
     * Default: 7 days (7 * 24 * 60 * 60 * 1000)
     */
    fun setAutoLoginDuration(duration: Long) {
        checkInitialized()
        sharedPreferences?.edit {
            putLong(KEY_AUTO_LOGIN_DURATION, duration)
        }
    }

    /**
     * Get maximum auto-login duration in milliseconds
     * @return duration in milliseconds
     */
    fun getAutoLoginDuration(): Long {
        checkInitialized()
        // The default is 7 days: 7 * 24 * 60 * 60 * 1000 = 604,800,000 ms.
        return sharedPreferences?.getLong(KEY_AUTO_LOGIN_DURATION, 7 * 24 * 60 * 60 * 1000L) ?: (7 * 24 * 60 * 60 * 1000L)
    }

    /**
     * Get all user accounts
     * @return List of UserAccount
     */
    private fun getUserAccounts(): List<UserAccount> {
        checkInitialized()
        val json = sharedPreferences?.getString(KEY_USER_ACCOUNTS, null) ?: return emptyList()
        return try {
            // If the JSON cannot be decoded, this returns an empty list. The next saveUserAccounts
            // then overwrites the stored list, so every earlier account is lost.
            Json.decodeFromString<List<UserAccount>>(ListSerializer(UserAccount.serializer()), json)
        } catch (e: Exception) {
            e.printStackTrace()
            emptyList()
        }
    }

    /**
     * Save user accounts list
     * @param accounts List of UserAccount
     */
    private fun saveUserAccounts(accounts: List<UserAccount>) {
        checkInitialized()
        val json = Json.encodeToString(ListSerializer(UserAccount.serializer()), accounts)
        sharedPreferences?.edit {
            putString(KEY_USER_ACCOUNTS, json)
        }
    }

    /**
     * Get the last logged in user account
     * @return UserAccount or null
     */
    fun getLastLoginAccount(): UserAccount? {
        checkInitialized()
        val lastEmail = sharedPreferences?.getString(KEY_LAST_LOGIN_EMAIL, null) ?: return null
        return getUserAccounts().firstOrNull { it.email == lastEmail }
    }

    /**
     * Get all user accounts for account management
     * @return List of UserAccount
     */
    fun getAllUserAccounts(): List<UserAccount> {
        checkInitialized()
        // Newest login comes first. Ties keep their stored order, because the sort is stable.
        return getUserAccounts()
            .sortedByDescending { it.lastLoginTime }
    }

    /**
     * Remove a user account
     * @param email User email to remove
     */
    fun removeUserAccount(email: String) {
        checkInitialized()
        val accounts = getUserAccounts()
            .toMutableList()
            .filter { it.email != email }
        // KEY_LAST_LOGIN_EMAIL is left as is. If it named the removed account, getLastLoginAccount
        // returns null afterwards.
        saveUserAccounts(accounts)
    }

    /**
     * Update user account auto-login preference
     * @param email User email
     * @param autoLoginEnabled Whether auto-login is enabled for this account
     */
    fun updateUserAccountAutoLogin(email: String, autoLoginEnabled: Boolean) {
        checkInitialized()
        val accounts = getUserAccounts().toMutableList()
        val index = accounts.indexOfFirst { it.email == email }
        
        if (index != -1) {
            val account = accounts[index]
            accounts[index] = account.copy(autoLoginEnabled = autoLoginEnabled)
            saveUserAccounts(accounts)
        }
    }

    /**
     * Check if auto-login is possible
     * @return true if auto-login can be performed
     */
    fun canAutoLogin(): Boolean {
        checkInitialized()
        
        // Check global auto-login setting
        if (!isAutoLoginEnabled()) {
            return false
        }
        
        // Check if there's a last logged in account
        val lastAccount = getLastLoginAccount() ?: return false
        
        // Check if auto-login is enabled for this account
        if (!lastAccount.autoLoginEnabled) {
            return false
        }
        
        // Check if the account was logged in within the allowed duration
        val maxDuration = getAutoLoginDuration()
        // If the clock moved back since login, this is negative and still passes the check.
        val timeSinceLastLogin = System.currentTimeMillis() - lastAccount.lastLoginTime
        
        return timeSinceLastLogin <= maxDuration
    }

    /**
     * Perform auto-login with the last logged in account
     * @return true if auto-login was successful
     */
    fun performAutoLogin(): Boolean {
        checkInitialized()
        
        if (!canAutoLogin()) {
            return false
        }
        
        // This expiry check uses the exact timestamp with no 5-minute buffer. A token that
        // isTokenExpired already reports as expired can still be restored here.
        val lastAccount = getLastLoginAccount() ?: return false
        
        // Check if token is still valid
        if (System.currentTimeMillis() > lastAccount.tokenExpiresAt) {
            return false
        }
        
        // Set the user as logged in
        sharedPreferences?.edit {
            // KEY_LAST_LOGIN_EMAIL and lastLoginTime are not touched. The auto-login window keeps
            // counting from the last setUser, not from this restore.
            putString(KEY_USER_ID, lastAccount.userId)
            putString(KEY_USER_EMAIL, lastAccount.email)
            putString(KEY_DISPLAY_NAME, lastAccount.displayName)
            putString(KEY_ACCESS_TOKEN, lastAccount.accessToken)
            putString(KEY_REFRESH_TOKEN, lastAccount.refreshToken)
            putLong(KEY_TOKEN_EXPIRES_AT, lastAccount.tokenExpiresAt)
            putBoolean(KEY_IS_LOGGED_IN, true)
        }
        
        return true
    }

    /**
     * Data class representing a user account
     */
    @Serializable
    data class UserAccount(
        val userId: String,
        val email: String,
        val displayName: String,
        val accessToken: String,
        val refreshToken: String,
        val tokenExpiresAt: Long,
        val lastLoginTime: Long,
        val autoLoginEnabled: Boolean = true
    )

}
