/*
 * Runs the supplied callback on each broadcast, ignoring the intent and the Boolean it returns.
 */
package org.calrofen.androidtv.download

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

internal class ConnectionReceiver(
    private val callback: () -> Boolean
) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        callback.invoke()
    }
}
