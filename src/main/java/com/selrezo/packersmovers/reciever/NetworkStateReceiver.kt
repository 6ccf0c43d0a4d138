/*
 * Checks the active network on each broadcast it receives and calls one of two listener methods:
 * removeToast when connected, showNetworkToast otherwise. Broadcasts that arrive before
 * setListener do nothing.
 */
package com.selrezo.packersmovers.reciever

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager

/**
 * Tells its listener when connectivity goes and when it comes back.
 */
class NetworkStateReceiver : BroadcastReceiver() {
    private var listener: NetworkStateListener? = null

    fun setListener(listener: NetworkStateListener) {
        this.listener = listener
    }

    override fun onReceive(context: Context, intent: Intent) {
        val network = (context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo
        // A null active network counts as disconnected.
        if (network?.isConnected == true) listener?.removeToast() else listener?.showNetworkToast()
    }

    interface NetworkStateListener {
        fun showNetworkToast()
        fun removeToast()
    }
}
