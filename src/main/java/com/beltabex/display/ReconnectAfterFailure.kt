/*
 * Retries the display download for a device code, and offline mode ends only if it succeeds.
 */
package com.beltabex.display

import android.util.Log

private suspend fun MainActivity.reconnectAfterFailure(deviceCode: String) {
    try {
        downloadAndShowDisplay(deviceCode)
        isOfflineMode = false
    } catch (e: Exception) {
        Log.e("BeltabexDisplay", "Reconnect failed", e)
    } finally {
        // Reset whether the download succeeded or failed.
        isReconnecting = false
    }
}
