/*
 * Logs network changes: on availability it checks the currently active network, not the one passed
 * in, and logs only when that uses Wi-Fi; every loss is logged.
 */
package br.com.brarovio.lib

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.util.Log

class ConnectivityCallback(
    private val manager: ConnectivityManager,
) : ConnectivityManager.NetworkCallback() {


    override fun onAvailable(network: Network) {
        val caps = manager.getNetworkCapabilities(manager.activeNetwork)
        if (caps?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true) {
            Log.d("GRYFOLIB", "Connection >>> on")
        }
    }

    override fun onLost(network: Network) {
        Log.d("GRYFOLIB", "Connection >>> off")
    }
}
