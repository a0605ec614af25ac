/*
 * Tests how the display behaves without a network. A display that starts offline with a cached
 * config renders HTML built from the cache and shows the offline banner. One that starts offline
 * with no cache shows the login screen with an error. On a logged-in display, a page load error,
 * an offline console message or a network loss each switch to cached HTML, and a lasting return of
 * the network reloads the live display. offlineHtmlAtStart rebuilds the cache and saved device for
 * each case and tears the activity down so the next case can launch fresh.
 */
package com.beltabex.display

import android.webkit.ConsoleMessage
import android.webkit.WebSettings
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File

class OfflineTest : AppTestBase() {

    /**
     * Launches offline with the given config cached, or with none when configJson is null, and
     * returns the HTML the web view was given. The `also` captures that HTML before the activity
     * is destroyed.
     */
    private fun offlineHtmlAtStart(configJson: String?): String {
        // The cache is cleared first so that each call in a test sees only its own config and not
        // the one from the call before.
        MediaCacheManager(app).clearMediaCache()
        if (configJson != null) cacheConfig(configJson)
        // This saved device name is what the page falls back to when the cached config can't be
        // read (see the "not json" case).
        CredentialManager(app).saveDeviceInfo("LOBBY-01", "Lobby Screen")
        saveScreen("lobby", "1234")
        setOnline(false)
        launch()
        assertTrue(shown(R.id.offlineBanner) && shown(R.id.displayWebView))
        // `!!` fails the test here if no HTML was loaded into the web view.
        return offlineHtml()!!.also { destroyActivity() }
    }

    @Test
    fun startWithoutNetworkPlaysTheCachedCampaign() {
        val image = offlineHtmlAtStart("""{"campaign":{"campaignType":"image"},"content":{"url":"a.png"}}""")
        assertTrue(image.contains("<img src='a.png'"))
        val video = offlineHtmlAtStart("""{"campaign":{"campaignType":"video"},"content":{"url":"v.mp4"}}""")
        assertTrue(video.contains("<video src='v.mp4' autoplay loop muted"))
        val slideshow = offlineHtmlAtStart("""{"campaign":{"campaignType":"slideshow"},"content":{"interval":7,
            "items":[{"media":{"url":"s1.png"}},{"media":{"url":"s2.png"}}]}}""")
        // The slideshow interval is given in seconds in the config and appears in milliseconds in
        // the script, so 7 becomes 7000.
        assertTrue(slideshow.contains("var urls=[\"s1.png\",\"s2.png\"]") && slideshow.contains("},7000);"))
        val multi = offlineHtmlAtStart("""{"campaign":{"campaignType":"multi_content"},"content":{"blocks":[
            {"x":"10","contentType":"image","settings":{"mediaUrl":"m.png"}},
            {"contentType":"scrolling_text","settings":{"text":"Hello <hall>"}}]}}""")
        // The block's x of "10" becomes left:10%, and the text is HTML-escaped, so <hall> becomes
        // &lt;hall&gt;.
        assertTrue(multi.contains("left:10%") && multi.contains("<img src='m.png'") && multi.contains("Hello &lt;hall&gt;"))
        val online = offlineHtmlAtStart("""{"device":{"name":"Hall"},"campaign":{"campaignType":"web_link"},"content":{}}""")
        // A web_link campaign has nothing to play offline, so the page shows the device name from
        // the config and an escaped message instead.
        assertTrue(online.contains("Hall") && online.contains("Content type &#39;web_link&#39; requires internet connection"))
        val broken = offlineHtmlAtStart("not json")
        assertTrue(broken.contains("Lobby Screen") && broken.contains("Error loading cached content"))
    }

    @Test
    fun startWithoutNetworkOrCacheShowsTheLoginScreen() {
        saveScreen("lobby", "1234")
        setOnline(false)
        launch()
        assertTrue(shown(R.id.loginContainer))
        assertEquals("No internet and no cached content available.", text(R.id.loginError))
    }

    @Test
    fun cacheIsReadBackAfterRestartAndServedToThePage() {
        loginToDisplay("hall", "9012", "HALL-03")
        destroyActivity()
        setOnline(false)
        launch()
        val html = offlineHtml()!!
        assertTrue(html.contains(mediaUrl("welcome.png")) && html.contains("menu-2.png"))
        // A cached media URL is answered from the cache with the same bytes and MIME type as the
        // portal's media file.
        val response = web.webViewClient.shouldInterceptRequest(view(R.id.displayWebView), request(mediaUrl("menu-2.png")))
        assertEquals("image/png", response.mimeType)
        assertTrue(response.data.readBytes().contentEquals(File("stubs/portal/media/menu-2.png").readBytes()))
        // An uncached URL gives null, which leaves the WebView to load it itself.
        assertNull(web.webViewClient.shouldInterceptRequest(view(R.id.displayWebView), request(mediaUrl("other.png"))))
    }

    @Test
    fun pageErrorSwitchesToTheCache() {
        loginToDisplay()
        // The error is reported for the display URL itself, with a null error object.
        web.webViewClient.onReceivedError(view(R.id.displayWebView), request(displayUrl("LOBBY-01")), null)
        assertTrue(offlineHtml()!!.contains("<img src='${mediaUrl("welcome.png")}'"))
        assertTrue(shown(R.id.offlineBanner))
    }

    @Test
    fun offlineMessageOfThePageSwitchesToTheCache() {
        loginToDisplay()
        web.webChromeClient.onConsoleMessage(ConsoleMessage("BELTABEX_OFFLINE_DETECTED", "", 1, ConsoleMessage.MessageLevel.LOG))
        // The switch is checked only after the main looper has run its queued work.
        idle()
        assertTrue(offlineHtml()!!.contains(mediaUrl("welcome.png")))
        assertTrue(shown(R.id.offlineBanner))
    }

    @Test
    fun networkLossSwitchesToCacheAndReturnReconnects() {
        loginToDisplay()
        setOnline(false)
        assertTrue(shown(R.id.offlineBanner))
        assertTrue(offlineHtml()!!.contains(mediaUrl("welcome.png")))
        // Kept to check by identity whether the display has reconnected.
        val offlineClient = web.webViewClient

        // A brief return of the network that is lost again within the 3 s wait leaves the offline
        // client and banner in place.
        setOnline(true)
        setOnline(false)
        idle(3_000)
        assertTrue(web.webViewClient === offlineClient && shown(R.id.offlineBanner))

        // Once the network stays up, a new client loads the live URL, the banner hides and the
        // cache mode is back to LOAD_DEFAULT.
        setOnline(true)
        idle(3_000)
        waitUntil("the live display") { web.webViewClient !== offlineClient }
        assertEquals(displayUrl("LOBBY-01"), web.lastLoadedUrl)
        assertFalse(shown(R.id.offlineBanner))
        assertEquals(WebSettings.LOAD_DEFAULT, view<WebView>(R.id.displayWebView).settings.cacheMode)
    }
}
