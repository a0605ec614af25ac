package com.beltabex.display

import android.util.Log
import android.webkit.ConsoleMessage
import android.webkit.WebChromeClient

/**
 * Custom WebChromeClient for WebView
 */
private class WebConsoleClient : WebChromeClient() {
    override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
        // Log for debugging and mark the message as handled
        Log.d("BeltabexDisplay", "WebView Console: ${consoleMessage?.message()}")
        // Returning true tells WebView the message is handled; a null message logs as null.
        return true
    }
}
