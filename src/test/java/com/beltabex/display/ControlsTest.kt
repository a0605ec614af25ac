/*
 * Tests the display-mode controls of a logged-in MainActivity: heartbeat timing, rotation,
 * fullscreen auto-hide, volume and mute, reload, cache clearing, auto-start toggles, logout, the
 * page's logout call and lifecycle cleanup. Timers are driven by moving the main looper's clock
 * with idle. Portal replies come from other threads, so those results are polled with waitUntil.
 */
package com.beltabex.display

import android.app.AlertDialog
import android.content.DialogInterface
import android.media.AudioManager
import android.view.KeyEvent
import android.view.MotionEvent
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

class ControlsTest : AppTestBase() {

    /**
     * Calls onKeyDown directly, bypassing key dispatch, so only the activity's own key handling is
     * tested.
     */
    private fun key(code: Int) = activity.onKeyDown(code, KeyEvent(KeyEvent.ACTION_DOWN, code))

    /**
     * Reads the message of the latest dialog, presses its positive button, then idles so the
     * confirmed action has run before this returns.
     */
    private fun confirm(): String {
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        val message = shadowOf(dialog).message.toString()
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        return message
    }

    @Test
    fun heartbeatRepeatsEveryThirtySeconds() {
        val start = System.currentTimeMillis()
        loginToDisplay()
        // The portal records a time per device, and comparing it with start ignores heartbeats
        // left over from earlier tests, since the portal lives for the whole JVM.
        waitUntil("the first heartbeat") { (portal.heartbeats["LOBBY-01"] ?: 0) >= start }
        portal.heartbeats.remove("LOBBY-01")
        // With the entry removed, 29 s of looper time must bring no heartbeat; the 300 ms real
        // sleep gives any request already sent time to reach the portal before the check.
        idle(29_000)
        Thread.sleep(300)
        assertNull(portal.heartbeats["LOBBY-01"])
        // The 30th second triggers the next heartbeat.
        idle(1_000)
        waitUntil("the next heartbeat") { portal.heartbeats.containsKey("LOBBY-01") }
    }

    @Test
    fun rotateButtonsTurnTheDisplay() {
        loginToDisplay()
        click(R.id.btnRotateCW)
        // Each clockwise click adds 90 degrees and each counterclockwise click subtracts 90, so 90
        // − 90 − 90 = −90.
        assertEquals(90f, view<WebView>(R.id.displayWebView).rotation)
        click(R.id.btnRotateCCW)
        click(R.id.btnRotateCCW)
        assertEquals(-90f, view<WebView>(R.id.displayWebView).rotation)
    }

    @Test
    fun fullscreenTogglesAutoHidesAndLeavesOnTouchOrKey() {
        loginToDisplay()
        click(R.id.btnFullscreen)
        assertFalse(shown(R.id.controlBar))
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0f, 0f, 0))
        assertTrue(shown(R.id.controlBar))
        // After the touch the bar is still shown at 14 s and is hidden by 15 s.
        idle(14_000)
        assertTrue(shown(R.id.controlBar))
        idle(1_000)
        assertFalse(shown(R.id.controlBar))
        // DPAD_CENTER brings the bar back, and BACK hides it again.
        key(KeyEvent.KEYCODE_DPAD_CENTER)
        assertTrue(shown(R.id.controlBar))
        key(KeyEvent.KEYCODE_BACK)
        assertFalse(shown(R.id.controlBar))
    }

    @Test
    fun soundButtonsAndKeysMuteAndSetVolume() {
        loginToDisplay()
        val audio = app.getSystemService(AudioManager::class.java)
        // The volume is set to 5 first so that one step up and one step down are both possible.
        val volume = 5
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0)
        click(R.id.btnVolumeUp)
        assertEquals(volume + 1, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
        click(R.id.btnVolumeDown)
        assertEquals(volume, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
        // Muting affects both the music stream and the page's media elements, and the button's
        // icon changes to match.
        click(R.id.btnMute)
        assertTrue(audio.isStreamMute(AudioManager.STREAM_MUSIC))
        assertEquals(R.drawable.ic_volume_off, imageOf(R.id.btnMute))
        assertTrue(web.lastEvaluatedJavascript.contains("el.muted = true"))
        // A volume key raises the volume by one step, unmutes, and restores the normal icon.
        key(KeyEvent.KEYCODE_VOLUME_UP)
        assertEquals(volume + 1, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
        assertEquals(R.drawable.ic_volume, imageOf(R.id.btnMute))
        // The first click mutes again and the second unmutes, so the stream ends up unmuted and
        // the page is told muted = false.
        click(R.id.btnMute)
        click(R.id.btnMute)
        assertFalse(audio.isStreamMute(AudioManager.STREAM_MUSIC))
        assertTrue(web.lastEvaluatedJavascript.contains("el.muted = false"))
    }

    @Test
    fun reloadFetchesTheDisplayAgain() {
        loginToDisplay()
        // A new WebViewClient shows that the display was loaded again.
        val client = web.webViewClient
        click(R.id.btnReload)
        assertEquals("Reloading content...", text(R.id.loadingText))
        waitUntil("the reloaded display") { web.webViewClient !== client }
        setOnline(false)
        // Offline, reload is refused with a toast.
        click(R.id.btnReload)
        assertEquals("No internet connection", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun reloadWithoutDeviceSaysSo() {
        launch()
        click(R.id.btnReload)
        assertEquals("No device configured", ShadowToast.getTextOfLatestToast())
        assertFalse(shown(R.id.loadingOverlay))
    }

    @Test
    fun clearCacheShowsItsSizeAndEmptiesIt() {
        loginToDisplay()
        click(R.id.btnClearCache)
        // The message ends with the size from getFormattedCacheSize, for example "(1.2 MB)".
        assertTrue(confirm().matches(Regex("Clear all cached media files\\? \\([0-9.,]+ [kKM]?B\\)")))
        assertEquals("Cache cleared", ShadowToast.getTextOfLatestToast())
        // A fresh instance with its manifest reloaded shows what is on disk, not what the
        // activity's instance holds in memory.
        val cache = MediaCacheManager(app).apply { loadManifest() }
        assertFalse(cache.hasCachedContent())
        assertNull(cache.serveCachedResponse(mediaUrl("welcome.png")))
        assertEquals("0 B", cache.getFormattedCacheSize())
    }

    @Test
    fun autoStartTogglesPersistAndShowTheirState() {
        launch()
        // The login-screen toggle and the display bar's button change the same stored flag, so
        // each shows the other's change.
        click(R.id.autoStartToggleLogin)
        assertTrue(BootReceiver.isAutoStartEnabled(app))
        assertEquals("Auto-start on boot: ON", text(R.id.autoStartLabelLogin))
        assertEquals(R.drawable.ic_autostart_on, imageOf(R.id.btnAutoStart))
        click(R.id.btnAutoStart)
        assertFalse(BootReceiver.isAutoStartEnabled(app))
        assertEquals(R.drawable.ic_autostart, imageOf(R.id.autoStartIconLogin))
        assertEquals("Auto-start on boot: OFF", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun logoutEndsTheSessionAndReturnsToLogin() {
        loginToDisplay()
        val token = CredentialManager(app).sessionToken
        // Rotating first lets the test check that logout resets the rotation to 0.
        click(R.id.btnRotateCW)
        click(R.id.btnLogout)
        assertEquals("Logout and return to login screen?", confirm())
        // The portal removes the session once the logout request reaches it.
        waitUntil("the portal's logout") { !portal.sessions.containsKey(token) }
        assertTrue(shown(R.id.loginContainer))
        assertFalse(shown(R.id.displayWebView) || shown(R.id.controlBar))
        assertFalse(CredentialManager(app).hasCredentials())
        assertFalse(MediaCacheManager(app).hasCachedContent())
        assertEquals("about:blank", web.lastLoadedUrl)
        assertEquals(0f, view<WebView>(R.id.displayWebView).rotation)
    }

    @Test
    fun pageCanAskForLogout() {
        loginToDisplay()
        (web.getJavascriptInterface("BeltabexApp") as MainActivity.BeltabexJSInterface).goToLogin()
        idle()
        assertTrue(shown(R.id.loginContainer))
        assertFalse(CredentialManager(app).hasCredentials())
    }

    @Test
    fun lifecyclePausesResumesAndCleansUp() {
        loginToDisplay()
        val webView = web
        controller!!.pause()
        assertTrue(webView.wasOnPauseCalled())
        controller!!.resume()
        // Resuming runs script that restarts playback; 500 ms of looper time lets it run before
        // the check.
        idle(500)
        assertTrue(webView.wasOnResumeCalled() && webView.lastEvaluatedJavascript.contains("el.play()"))
        destroyActivity()
        assertTrue(webView.wasDestroyCalled())
        // Destroying the activity also unregisters its network callback.
        assertTrue(connectivity.networkCallbacks.isEmpty())
    }
}
