/*
 * Passes each connectivity value from NetworkUtils to onNetworkStateChanged.
 */
package com.example.mydaba.supabase

import android.content.Context

import com.example.mydaba.utils.NetworkUtils

import kotlinx.coroutines.flow.collectLatest

/**
 * 观察网络状态变化
 */
suspend fun observeNetworkChanges(context: Context) {
    // collectLatest cancels a handler still in its delay or sync when a newer state arrives.
    NetworkUtils.observeNetworkState(context).collectLatest { isConnected ->
        onNetworkStateChanged(context, isConnected)
    }
}
