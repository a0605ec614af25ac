/*
 * Shared setup for the Robolectric tests. It lazily starts one PortalServer per JVM and puts its
 * base URL in the beltabex.portal system property, drives MainActivity through an
 * ActivityController, and offers helpers to read views, advance the main looper's clock, poll for
 * work finished on other threads, and switch the shadow network on or off. Tests call launch or
 * loginToDisplay first, and the activity is torn down after each test.
 */
package com.beltabex.display

import android.app.Application
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Looper
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowWebView
import portal.PortalServer
import java.io.File
import java.net.ServerSocket
import java.time.Duration

/** Runs MainActivity under Robolectric against the stand-in portal on a free local port. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTestBase {

    companion object {
        /**
         * Being lazy in the companion, the server starts once for all test classes in the JVM, and
         * the system property is set before any activity is built.
         */
        val portal: PortalServer by lazy {
            PortalServer(File("stubs/portal/sample.json")).start()
                .also { System.setProperty("beltabex.portal", it.baseUrl) }
        }
    }

    val app: Application get() = RuntimeEnvironment.getApplication()
    var controller: ActivityController<MainActivity>? = null
    /**
     * Throws until launch has run.
     */
    val activity: MainActivity get() = controller!!.get()
    val web: ShadowWebView get() = shadowOf(view<WebView>(R.id.displayWebView))
    val connectivity get() = shadowOf(app.getSystemService(ConnectivityManager::class.java))
    private val network = ShadowNetwork.newInstance(1)
    /**
     * Captured while the device still reports a network, so setOnline(true) can restore the same
     * info after a test has set it to null.
     */
    private val onlineInfo = app.getSystemService(ConnectivityManager::class.java).activeNetworkInfo

    @Before
    fun startPortal() {
        // Touching the lazy property is enough to start the server on first use.
        portal
    }

    @After
    fun destroyActivity() {
        // Takes the activity down through pause, stop and destroy, so onDestroy runs; ControlsTest
        // relies on this to check that the WebView is destroyed and the network callbacks are
        // removed.
        controller?.pause()?.stop()?.destroy()
        controller = null
    }

    /** Starts MainActivity; with created = true only onCreate runs, so the looper has run once. */
    fun launch(created: Boolean = false): MainActivity {
        val build = Robolectric.buildActivity(MainActivity::class.java)
        controller = if (created) build.create() else build.setup()
        return activity
    }

    fun <T : View> view(id: Int): T = activity.findViewById(id)
    fun text(id: Int) = view<TextView>(id).text.toString()
    fun shown(id: Int) = view<View>(id).visibility == View.VISIBLE
    fun imageOf(id: Int) = shadowOf(view<ImageView>(id).drawable).createdFromResId
    /**
     * Idles after the click so work it posted has run before the next assertion.
     */
    fun click(id: Int) = view<View>(id).performClick().also { idle() }

    /**
     * Moves the main looper's clock forward by millis and runs everything that falls due, so
     * timers of seconds or minutes finish at once. With 0 it only runs tasks that are already due.
     */
    fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /**
     * Network replies arrive on other threads that idle does not advance, so this loop runs due
     * main-looper tasks, sleeps 10 ms, and fails after 10 seconds of real time.
     */
    fun waitUntil(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            if (System.currentTimeMillis() > end) fail("Timed out waiting for $what")
            idle()
            Thread.sleep(10)
        }
    }

    fun login(username: String, passcode: String) {
        view<EditText>(R.id.usernameInput).setText(username)
        view<EditText>(R.id.passcodeInput).setText(passcode)
        // Calls performClick directly rather than click, so only one idle follows.
        view<Button>(R.id.loginButton).performClick()
        idle()
    }

    fun displayUrl(deviceCode: String) = "${portal.baseUrl}/display?player=$deviceCode"
    fun mediaUrl(name: String) = "${portal.baseUrl}/media/$name"
    fun offlineHtml(): String? = web.lastLoadDataWithBaseURL?.data

    /** Logs in as the lobby screen through the login screen and waits for display mode. */
    fun loginToDisplay(username: String = "lobby", passcode: String = "1234", deviceCode: String = "LOBBY-01") {
        // Reuses an activity the test already launched, which lets a test set things up before
        // logging in.
        if (controller == null) launch()
        login(username, passcode)
        waitUntil("display of $deviceCode") { web.lastLoadedUrl == displayUrl(deviceCode) }
    }

    fun setOnline(online: Boolean, notify: Boolean = true) {
        // This only changes what activeNetworkInfo returns; with notify set, the registered
        // callbacks are also told about the change.
        connectivity.setActiveNetworkInfo(if (online) onlineInfo else null)
        if (!notify) return
        // The callback list is copied first, so a callback that changes the registrations while
        // being called cannot disturb the loop.
        connectivity.networkCallbacks.toList().forEach { if (online) it.onAvailable(network) else it.onLost(network) }
        idle()
    }

    /** A portal address on this machine that nothing listens on. */
    fun unreachablePortal() = ApiClient("http://127.0.0.1:" + ServerSocket(0).use { it.localPort })

    /**
     * Credentials are written straight to preferences, so the next launch finds a saved screen.
     */
    fun saveScreen(username: String, passcode: String) = CredentialManager(app).saveCredentials(username, passcode)

    /**
     * Runs the media downloads synchronously on the test thread; URLs that cannot be fetched only
     * log warnings.
     */
    fun cacheConfig(configJson: String) = MediaCacheManager(app).cacheContent(ApiClient.ConfigResult(true, configJson))

    /**
     * A minimal GET request for the main frame, used to call the WebView client directly.
     */
    fun request(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }
}
