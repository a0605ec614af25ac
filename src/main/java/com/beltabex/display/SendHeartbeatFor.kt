/*
 * Sends a heartbeat for the code together with the current session token.
 */
package com.beltabex.display

private suspend fun MainActivity.sendHeartbeatFor(code: String) {
    apiClient.sendHeartbeat(code, currentSessionToken)
}
