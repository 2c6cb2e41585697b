/*
 * Answers whether the device's active network claims internet access, for callers that gate
 * back-end work on it.
 */
package utils

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject

class ConnectivityChecker @Inject constructor(@ApplicationContext private val context: Context) {
    /** True when the active network has internet. */
    fun isConnected(): Boolean {
        val manager = context.getSystemService(ConnectivityManager::class.java)
        // With no active network, the capabilities are null and the answer is false. The internet
        // capability is the network's claim, not a tested connection.
        val capabilities = manager.getNetworkCapabilities(manager.activeNetwork) ?: return false
        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }
}
