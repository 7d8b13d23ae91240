/*
 * Holds the login state that screens observe, and updates it from two sources: session data stored
 * in UserManager and remote requests made through RestAuthService. Each action follows the same
 * steps on shared flows. isLoading is raised, error is cleared and authState moves to Loading. The
 * outcome then either sets currentUser with SignedIn, or sets error together with an Error state
 * carrying the same message, and isLoading drops again. Session restore runs once from the
 * initializer, and account and auto-login settings are passed straight to UserManager, with
 * exceptions printed and swallowed.
 */
package com.example.mydaba.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.mydaba.supabase.AuthResult
import com.example.mydaba.supabase.RestAuthService
import com.example.mydaba.supabase.UserInfo
import com.example.mydaba.supabase.UserManager
import com.example.mydaba.supabase.loginEmailRequest
import com.example.mydaba.supabase.signupEmailRequest
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonPrimitive
import java.net.URL

class AuthViewModel(application: Application) : AndroidViewModel(application) {
    
    // 使用 REST API 认证服务
    private val restAuth = RestAuthService()
    
    /**
     * Starts at Initial and keeps that value when neither a saved session nor auto-login applies.
     */
    private val _authState = MutableStateFlow<AuthState>(AuthState.Initial)
    val authState: StateFlow<AuthState> = _authState.asStateFlow()
    
    /**
     * Set only by a successful sign-in, sign-up or session restore, and reset to null by signOut.
     */
    private val _currentUser = MutableStateFlow<UserInfo?>(null)
    val currentUser: StateFlow<UserInfo?> = _currentUser.asStateFlow()
    
    /**
     * A single flag written by every long-running action, so it reflects the last write rather
     * than a count of pending calls.
     */
    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()
    
    /**
     * Mirrors the message inside AuthState.Error so a screen can show it without checking the
     * state type; null means there is no pending error.
     */
    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()
    
    /**
     * Runs the session check as soon as the view model is created, so authState may change before
     * the first collector subscribes; StateFlow hands the latest value to late collectors.
     */
    init {
        // 检查是否应该自动登录
        checkAutoLogin()
    }
    
    /**
     * An existing session is rebuilt from UserManager without touching isLoading. A stored
     * auto-login instead runs the suspending performAutoLogin between Loading and SignedIn or
     * SignedOut.
     */
    fun checkAutoLogin() {
        viewModelScope.launch {
            try {
                if (UserManager.isLoggedIn) {
                    // 用户已登录，恢复用户信息
                    val userId = UserManager.getUserId()
                    val userEmail = UserManager.getUserEmail()
                    val displayName = UserManager.getDisplayName()
                    
                    // Without a stored email no UserInfo is built and authState is left as it was;
                    // a missing display name becomes an empty string.
                    if (userEmail != null) {
                        _currentUser.value = UserInfo(
                            userId = userId,
                            email = userEmail,
                            displayName = displayName ?: ""
                        )
                        _authState.value = AuthState.SignedIn
                    }
                } else if (UserManager.canAutoLogin()) {
                    // 尝试自动登录
                    _isLoading.value = true
                    _authState.value = AuthState.Loading
                    
                    // Suspends inside viewModelScope; a false result moves the state to SignedOut.
                    val autoLoginSuccess = UserManager.performAutoLogin()
                    if (autoLoginSuccess) {
                        val userId = UserManager.getUserId()
                        val userEmail = UserManager.getUserEmail()
                        val displayName = UserManager.getDisplayName()
                        
                        if (userEmail != null) {
                            _currentUser.value = UserInfo(
                                userId = userId,
                                email = userEmail,
                                displayName = displayName ?: ""
                            )
                            _authState.value = AuthState.SignedIn
                        }
                    } else {
                        _authState.value = AuthState.SignedOut
                    }
                    _isLoading.value = false
                }
            } catch (e: Exception) {
                // A failure on either path ends signed out with loading off, so a broken saved
                // session does not leave the UI waiting.
                println("Error checking auto login: ${e.message}")
                e.printStackTrace()
                _authState.value = AuthState.SignedOut
                _isLoading.value = false
            }
        }
    }
    
    /**
     * Returns an empty list when UserManager throws, so callers cannot tell an empty account list
     * from a failed read.
     */
    fun getUserAccounts(): List<UserManager.UserAccount> {
        return try {
            UserManager.getAllUserAccounts()
        } catch (e: Exception) {
            println("Error getting user accounts: ${e.message}")
            e.printStackTrace()
            emptyList()
        }
    }
    
    fun updateAutoLoginSettings(enabled: Boolean, duration: Long? = null) {
        try {
            UserManager.setAutoLoginEnabled(enabled)
            // A null duration keeps whatever duration UserManager already stores; only the enabled
            // flag is always written.
            if (duration != null) {
                UserManager.setAutoLoginDuration(duration)
            }
        } catch (e: Exception) {
            println("Error updating auto login settings: ${e.message}")
            e.printStackTrace()
        }
    }
    
    fun updateAccountAutoLogin(email: String, enabled: Boolean) {
        try {
            // A blank email is dropped before it reaches UserManager, and the caller is not told.
            if (email.isBlank()) {
                println("Invalid email for updating auto login")
                return
            }
            UserManager.updateUserAccountAutoLogin(email, enabled)
        } catch (e: Exception) {
            println("Error updating account auto login: ${e.message}")
            e.printStackTrace()
        }
    }
    
    /**
     * Uses the same blank-email check as updateAccountAutoLogin; errors are only printed.
     */
    fun removeUserAccount(email: String) {
        try {
            if (email.isBlank()) {
                println("Invalid email for removing account")
                return
            }
            UserManager.removeUserAccount(email)
        } catch (e: Exception) {
            println("Error removing user account: ${e.message}")
            e.printStackTrace()
        }
    }
    
    /**
     * On success the user from the response is published with SignedIn; otherwise the server
     * message goes to both error and AuthState.Error.
     */
    fun signInWithEmail(email: String, password: String) {
        viewModelScope.launch {
            try {
                _isLoading.value = true
                _error.value = null
                _authState.value = AuthState.Loading
                
                // The early return@launch still passes through finally, so isLoading is cleared on
                // this path too.
                if (email.isBlank() || password.isBlank()) {
                    _error.value = "邮箱和密码不能为空"
                    _authState.value = AuthState.Error("邮箱和密码不能为空")
                    _isLoading.value = false
                    return@launch
                }
                
                // 使用 REST API 登录
                when (val result = restAuth.loginEmailRequest(email, password)) {
                    is AuthResult.Success -> {
                        _currentUser.value = result.user
                        _authState.value = AuthState.SignedIn
                    }
                    is AuthResult.Error -> {
                        _error.value = result.message
                        _authState.value = AuthState.Error(result.message)
                    }
                }
            } catch (e: Exception) {
                println("Error during sign in: ${e.message}")
                e.printStackTrace()
                _error.value = "登录时发生错误: ${e.message}"
                _authState.value = AuthState.Error("登录时发生错误: ${e.message}")
            } finally {
                // Runs after success, server error, validation return and exceptions alike.
                _isLoading.value = false
            }
        }
    }
    
    /**
     * Follows the same steps as signInWithEmail, but all three fields must be non-blank, and the
     * display name is sent with the signup request.
     */
    fun signUpWithEmail(email: String, password: String, displayName: String) {
        viewModelScope.launch {
            try {
                _isLoading.value = true
                _error.value = null
                _authState.value = AuthState.Loading
                
                if (email.isBlank() || password.isBlank() || displayName.isBlank()) {
                    _error.value = "邮箱、密码和姓名不能为空"
                    _authState.value = AuthState.Error("邮箱、密码和姓名不能为空")
                    _isLoading.value = false
                    return@launch
                }
                
                // 使用 REST API 注册
                when (val result = restAuth.signupEmailRequest(email, password, displayName)) {
                    is AuthResult.Success -> {
                        _currentUser.value = result.user
                        _authState.value = AuthState.SignedIn
                    }
                    is AuthResult.Error -> {
                        _error.value = result.message
                        _authState.value = AuthState.Error(result.message)
                    }
                }
            } catch (e: Exception) {
                println("Error during sign up: ${e.message}")
                e.printStackTrace()
                _error.value = "注册时发生错误: ${e.message}"
                _authState.value = AuthState.Error("注册时发生错误: ${e.message}")
            } finally {
                _isLoading.value = false
            }
        }
    }
    
    /**
     * 修改当前用户的密码（PUT /auth/v1/user，携带访问令牌）
     * @return null 表示成功，否则为错误信息
     */
    suspend fun changePassword(newPassword: String): String? {
        // Unlike the other actions, this one suspends in the caller's scope and reports through
        // its return value, leaving error and authState untouched.
        _isLoading.value = true
        return try {
            // Refreshes first so that getAccessToken on the next line reads the new token when the
            // stored one has expired.
            if (UserManager.isTokenExpired()) restAuth.refreshToken()
            // Returning from inside try still runs finally, so isLoading is reset when no one is
            // signed in.
            val token = UserManager.getAccessToken() ?: return "请先登录"
            // JsonPrimitive renders the password as a quoted, escaped JSON string, so input such
            // as a"b becomes {"password":"a\"b"} and keeps the body valid.
            val result = restAuth.makeRequest(
                URL("${restAuth.baseUrl}${restAuth.authPath}user"),
                """{"password":${JsonPrimitive(newPassword)}}""",
                method = "PUT",
                bearer = token
            )
            // null means success; on failure the response's error is used, or a fixed message when
            // that is null.
            if (result.isSuccess) null else result.error ?: "修改密码失败"
        } catch (e: Exception) {
            "修改密码时发生错误: ${e.message}"
        } finally {
            _isLoading.value = false
        }
    }
    
    fun signOut() {
        try {
            // 清除用户数据
            _currentUser.value = null
            _error.value = null
            
            // 清除UserManager中的登录状态
            UserManager.clearUser()
            
            // Set only after clearUser returns, so observers see SignedOut once the stored session
            // has been cleared.
            _authState.value = AuthState.SignedOut
        } catch (e: Exception) {
            println("Error during sign out: ${e.message}")
            e.printStackTrace()
        }
    }
    
    /**
     * Reads from UserManager rather than from currentUser, and gives an empty string if that read
     * throws.
     */
    fun getCurrentUserId(): String {
        return try {
            UserManager.getUserId()
        } catch (e: Exception) {
            println("Error getting current user id: ${e.message}")
            e.printStackTrace()
            ""
        }
    }
    
    /**
     * Blank messages are ignored; otherwise error and AuthState.Error receive the same text, as
     * the request handlers do.
     */
    fun setError(message: String) {
        try {
            if (message.isBlank()) {
                println("Invalid error message")
                return
            }
            _error.value = message
            _authState.value = AuthState.Error(message)
        } catch (e: Exception) {
            println("Error setting error message: ${e.message}")
            e.printStackTrace()
        }
    }
}
