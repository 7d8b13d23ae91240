package com.example.mydaba.viewmodel

/**
 * 认证状态密封类
 * 定义了认证系统的各种状态
 */
sealed class AuthState {
    object Initial : AuthState()      // 初始状态
    object Loading : AuthState()      // 加载状态
    object SignedIn : AuthState()     // 已登录状态
    object SignedOut : AuthState()    // 未登录状态
    /**
     * Only Error carries data. The other states are singletons.
     */
    data class Error(val message: String) : AuthState()  // 错误状态，包含错误信息
}
