/*
 * Reports whether a network is connected right now, and turns connectivity callbacks into a Flow
 * of booleans that starts with the current state and drops repeated values.
 */
package com.example.mydaba.utils

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.distinctUntilChanged

object NetworkUtils {

    @Suppress("DEPRECATION")
    fun isNetworkAvailable(context: Context): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // A null activeNetworkInfo counts as offline, because only an exact true passes the ==
        // true comparison.
        return cm.activeNetworkInfo?.isConnected == true
    }

    /**
     * 先发出当前网络状态，之后每次连上或断开时发出新状态
     */
    fun observeNetworkState(context: Context): Flow<Boolean> = callbackFlow {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                trySend(true)
            }

            override fun onLost(network: Network) {
                // Losing one network does not mean losing all of them, so the state is read again
                // instead of sending false.
                trySend(isNetworkAvailable(context))
            }
        }
        trySend(isNetworkAvailable(context))
        cm.registerDefaultNetworkCallback(callback)
        // Keeps the flow open until the collector cancels, then unregisters so the callback does
        // not outlive collection.
        awaitClose { cm.unregisterNetworkCallback(callback) }
    }.distinctUntilChanged()
}
