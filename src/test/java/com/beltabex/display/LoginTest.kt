/*
 * Tests the login flow: first start, manual login through to display mode with content cached,
 * automatic login with saved credentials, portal refusals, an unreachable server, offline playback
 * from cache, and retrying when the network returns or after five minutes. Tests seed state
 * through CredentialManager and MediaCacheManager before launch, and replace activity.apiClient
 * with a client aimed at a closed port to force network errors.
 */
package com.beltabex.display

import android.webkit.ValueCallback
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test

class LoginTest : AppTestBase() {

    @Test
    fun startWithoutScreenShowsLoginScreen() {
        launch()
        assertTrue(shown(R.id.loginContainer))
        assertFalse(shown(R.id.loadingOverlay))
        assertEquals(R.drawable.beltabex_logo, imageOf(R.id.logoImage))
        assertTrue(shown(R.id.usernameInput) && shown(R.id.passcodeInput))
        assertEquals("Login", text(R.id.loginButton))
        assertEquals("Auto-start on boot: OFF", text(R.id.autoStartLabelLogin))
        assertEquals(R.drawable.ic_autostart, imageOf(R.id.autoStartIconLogin))
    }

    @Test
    fun loginReachesDisplayModeWithContentCached() {
        val start = System.currentTimeMillis()
        loginToDisplay()
        val credentials = CredentialManager(app)
        assertEquals("lobby", credentials.username)
        assertEquals("LOBBY-01", credentials.deviceCode)
        assertEquals("Lobby Screen", credentials.deviceName)
        // The session token saved on the device is the one the portal issued for LOBBY-01.
        assertEquals("LOBBY-01", portal.sessions[credentials.sessionToken])
        val cache = MediaCacheManager(app).apply { loadManifest() }
        assertTrue(cache.loadCachedConfig()!!.contains("Lobby Screen"))
        // Media from the config was downloaded during login, so welcome.png can be served from the
        // cache.
        assertNotNull(cache.serveCachedResponse(mediaUrl("welcome.png")))
        assertTrue(shown(R.id.controlBar) && shown(R.id.displayWebView))
        assertFalse(shown(R.id.loginContainer))
        // The loading overlay stays up until the page reports that it has finished loading.
        assertTrue(shown(R.id.loadingOverlay))
        web.webViewClient.onPageFinished(view(R.id.displayWebView), displayUrl("LOBBY-01"))
        assertFalse(shown(R.id.loadingOverlay))
        waitUntil("a heartbeat") { (portal.heartbeats["LOBBY-01"] ?: 0) >= start }
    }

    @Test
    fun savedScreenIsTypedOnlyIntoThePortalsPages() {
        loginToDisplay()
        val scripts = mutableListOf<String>()
        // This WebView records scripts instead of running them, which shows what onPageFinished
        // would inject.
        val page = object : WebView(activity) {
            override fun evaluateJavascript(script: String, resultCallback: ValueCallback<String>?) {
                scripts += script
            }
        }
        // A page on another host must not get the saved passcode, while the portal's display page
        // does.
        web.webViewClient.onPageFinished(page, "https://elsewhere.example/login")
        assertFalse(scripts.any { it.contains("\"1234\"") })
        web.webViewClient.onPageFinished(page, displayUrl("LOBBY-01"))
        assertTrue(scripts.any { it.contains("nativeInputValueSetter2.call(passcodeInput, \"1234\")") })
    }

    @Test
    fun loginErrorsAreShown() {
        launch()
        login("", "1234")
        assertEquals("Please enter your screen username", text(R.id.loginError))
        // A passcode of only spaces counts as missing.
        login("lobby", " ")
        assertEquals("Please enter your screen passcode", text(R.id.loginError))
        // A wrong passcode reaches the portal: its error text is shown as is, the button is
        // enabled again, and nothing is saved.
        login("lobby", "0000")
        waitUntil("the portal's refusal") { text(R.id.loginError) == "Invalid passcode" }
        assertTrue(view<android.widget.Button>(R.id.loginButton).isEnabled)
        assertFalse(CredentialManager(app).hasCredentials())

        activity.apiClient = unreachablePortal()
        login("lobby", "1234")
        waitUntil("the network error") { text(R.id.loginError) == "No internet connection. Please check your network." }
    }

    @Test
    fun loginWithoutNetworkPlaysTheCache() {
        // This cached config is enough to play offline, and its content url ends up as an img in
        // HTML loaded through loadDataWithBaseURL.
        cacheConfig("""{"device":{"name":"Lobby"},"campaign":{"campaignType":"image"},"content":{"url":"x.png"}}""")
        launch()
        activity.apiClient = unreachablePortal()
        login("lobby", "1234")
        waitUntil("the network error") { text(R.id.loginError) == "No internet. Loading cached content..." }
        // Moves the looper 1.5 s past the error so the switch to cached content has run.
        idle(1500)
        assertTrue(offlineHtml()!!.contains("<img src='x.png'"))
        assertTrue(shown(R.id.offlineBanner))
    }

    @Test
    fun savedScreenLogsInByItselfAtStart() {
        saveScreen("cafe", "5678")
        // Launching with created = true lets the test see the "Connecting..." state before the
        // saved login completes.
        launch(created = true)
        assertEquals("Connecting...", text(R.id.loadingText))
        assertTrue(shown(R.id.loadingOverlay))
        waitUntil("display of CAFE-02") { web.lastLoadedUrl == displayUrl("CAFE-02") }
        assertEquals("Cafe Menu", CredentialManager(app).deviceName)
    }

    @Test
    fun refusedAutoLoginClearsCredentialsAndCache() {
        // The portal refuses the saved passcode, which must clear both the credentials and the
        // cached content.
        saveScreen("cafe", "wrong")
        cacheConfig("""{"campaign":{"campaignType":"image"},"content":{"url":"x.png"}}""")
        launch()
        waitUntil("the refusal") { text(R.id.loginError) == "Authentication failed. Please login again." }
        assertTrue(shown(R.id.loginContainer))
        assertFalse(CredentialManager(app).hasCredentials())
        assertFalse(MediaCacheManager(app).hasCachedContent())
    }

    @Test
    fun autoLoginRunsWhenTheNetworkReturns() {
        saveScreen("lobby", "1234")
        // The device is offline before launch, so the saved login cannot run and there is no cache
        // to fall back on.
        setOnline(false)
        launch()
        assertEquals("No internet and no cached content available.", text(R.id.loginError))
        // Only the network callback reporting the network back triggers the login here.
        setOnline(true)
        waitUntil("display after the network returned") { web.lastLoadedUrl == displayUrl("LOBBY-01") }
    }

    @Test
    fun autoLoginRetriesEveryFiveMinutes() {
        saveScreen("lobby", "1234")
        setOnline(false)
        launch()
        // The device goes online without telling the callbacks, so only the five-minute retry can
        // start the login: nothing at 299 s, and the display by 300 s.
        setOnline(true, notify = false)
        idle(299_000)
        assertFalse(shown(R.id.displayWebView))
        idle(1_000)
        waitUntil("display after five minutes") { web.lastLoadedUrl == displayUrl("LOBBY-01") }
    }
}
