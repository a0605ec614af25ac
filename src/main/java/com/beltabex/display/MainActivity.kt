/*
 * Runs a full-screen display player. It logs a screen in with a username and passcode, fetches and
 * caches that device's configuration, and shows the device's portal page in a WebView. When the
 * network drops, it shows HTML built locally from the cached configuration instead. Login results
 * flow from ApiClient through CredentialManager into currentDeviceCode and currentSessionToken;
 * downloadAndShowDisplay then caches content and calls showDisplay, which starts the heartbeat.
 * The flags isDisplayMode, isOfflineMode, isReconnecting and isFullscreen are read and written by
 * the network callback, the Handler runnables, the WebView clients and the touch and key handlers,
 * and each of these decides what to do from them. View work runs on the main thread, and network
 * calls are switched to Dispatchers.IO.
 */
package com.beltabex.display

import android.app.AlertDialog
import android.media.AudioManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.webkit.ConsoleMessage
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

/**
 * One activity holds both the login form and the display. showLoginScreen, showDisplay and
 * loadFromCache switch the visibility of loginContainer, displayWebView, controlBar,
 * loadingOverlay and offlineBanner to move between them.
 */
class MainActivity : AppCompatActivity() {

    /**
     * BASE_URL is read once, when the class initialises, from a system property with a fixed
     * default. Display URLs, the base URL of offline pages and the credential-filling check in
     * showDisplay are all built from it, so changing it moves all of them together.
     */
    companion object {
        private const val TAG = "BeltabexDisplay"
        // The system property "beltabex.portal" points the app at another portal, e.g. a local stand-in
        private val BASE_URL = System.getProperty("beltabex.portal", "https://display-portal.example")
        /**
         * The login error "Will retry in 5 minutes" in attemptAutoLogin assumes this value;
         * 300_000 ms is 5 × 60 × 1000.
         */
        private const val RETRY_INTERVAL_MS = 300_000L      // 5 minutes
        /**
         * Each heartbeat tick reschedules itself at this period, but a request is sent only while
         * currentDeviceCode is non-null.
         */
        private const val HEARTBEAT_INTERVAL_MS = 30_000L    // 30 seconds
        /**
         * Counted from the last touch or key press in display mode; resetAutoHideTimer restarts
         * the countdown on each interaction.
         */
        private const val AUTO_HIDE_DELAY_MS = 15_000L       // 15 seconds auto-hide
    }

    /**
     * All service objects below are created in onCreate; the runnables, listeners and WebView
     * clients assume they exist, so none of them may run before that point.
     */
    private lateinit var credentialManager: CredentialManager
    /**
     * Answers requests for both WebView clients and supplies the cached config for offline HTML.
     * It is cleared on logout, on a rejected auto-login and from the clear-cache dialog.
     */
    internal lateinit var mediaCacheManager: MediaCacheManager
    private lateinit var networkMonitor: NetworkMonitor
    internal lateinit var apiClient: ApiClient
    private lateinit var audioManager: AudioManager

    private lateinit var loginContainer: ScrollView
    private lateinit var usernameInput: EditText
    private lateinit var passcodeInput: EditText
    private lateinit var loginButton: Button
    private lateinit var loginError: TextView
    private lateinit var statusText: TextView
    private lateinit var logoImage: ImageView
    private lateinit var displayWebView: WebView
    private lateinit var loadingOverlay: LinearLayout
    internal lateinit var loadingText: TextView
    private lateinit var controlBar: LinearLayout
    private lateinit var offlineBanner: TextView

    private lateinit var btnRotateCCW: ImageButton
    private lateinit var btnRotateCW: ImageButton
    private lateinit var btnFullscreen: ImageButton
    private lateinit var btnMute: ImageButton
    private lateinit var btnVolumeDown: ImageButton
    private lateinit var btnVolumeUp: ImageButton
    private lateinit var btnReload: ImageButton
    private lateinit var btnClearCache: ImageButton
    private lateinit var btnAutoStart: ImageButton
    private lateinit var btnLogout: ImageButton

    private lateinit var autoStartToggleLogin: LinearLayout
    private lateinit var autoStartIconLogin: ImageView
    private lateinit var autoStartLabelLogin: TextView

    /**
     * Main-looper Handler that owns the retry, heartbeat and auto-hide timers, the 3 s reconnect
     * debounce and the delayed cache load. Its callbacks run on the UI thread, so they may touch
     * views directly.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Main-dispatcher scope with a SupervisorJob, so one failing child coroutine does not cancel
     * the others. Cancelling it in onDestroy also abandons in-flight logins and config downloads.
     */
    internal val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    /**
     * Device code from the latest successful login in this run. It is null before that, and after
     * logout or a rejected auto-login, which stops heartbeat sends. Reload and reconnect fall back
     * to the stored code when it is null.
     */
    private var currentDeviceCode: String? = null
    /**
     * Kept so performLogout can send the logout request; when null, the saved token is used
     * instead.
     */
    internal var currentSessionToken: String? = null
    /**
     * Accumulated WebView rotation in degrees; the modulo in rotateDisplay keeps it within −270 to
     * 270.
     */
    private var currentRotation = 0f
    private var isFullscreen = false
    private var isMuted = false
    /**
     * True while the WebView is the visible surface, whether it shows the live portal page or
     * cached HTML. It gates auto-login retries, auto-hide, fullscreen key handling and the overlay
     * hiding in the first WebView client.
     */
    private var isDisplayMode = false
    /**
     * True only while loadFromCache content is showing, and cleared when showDisplay loads the
     * live page. It stops the network callback and the JS offline marker from reloading the cache
     * again and again.
     */
    internal var isOfflineMode = false
    /**
     * Set while a debounced reconnect is pending or running. It keeps the network callback from
     * starting a second reconnect or an auto-login during that time.
     */
    internal var isReconnecting = false

    /**
     * Fires AUTO_HIDE_DELAY_MS after the last interaction. It checks both flags again because the
     * user may have left display mode or already gone fullscreen since it was posted.
     */
    private val autoHideRunnable = object : Runnable {
        override fun run() {
            if (isDisplayMode && !isFullscreen) {
                enterFullscreen()
            }
        }
    }

    /**
     * Once posted, this reschedules itself every RETRY_INTERVAL_MS, and it logs in again only from
     * the login screen with saved credentials. While cached content is showing, isDisplayMode is
     * true, so a tick only reschedules and reconnection relies on the network callback. Callers
     * remove it before posting so that at most one chain runs.
     */
    private val retryRunnable = object : Runnable {
        override fun run() {
            if (!isDisplayMode && credentialManager.hasCredentials()) {
                Log.d(TAG, "Retrying connection...")
                attemptAutoLogin()
            }
            handler.postDelayed(this, RETRY_INTERVAL_MS)
        }
    }

    /**
     * Posted right after each successful config download, then repeats every
     * HEARTBEAT_INTERVAL_MS. The request runs on Dispatchers.IO while the rescheduling stays on
     * the main thread, so a slow request does not hold back the next tick.
     */
    private val heartbeatRunnable = object : Runnable {
        override fun run() {
            currentDeviceCode?.let { dc ->
                scope.launch(Dispatchers.IO) {
                    apiClient.sendHeartbeat(dc)
                }
            }
            handler.postDelayed(this, HEARTBEAT_INTERVAL_MS)
        }
    }

    /**
     * Creates the managers and views, then chooses the first screen. Saved credentials go straight
     * to auto-login behind the loading overlay; otherwise the login form shows.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Keeps the screen on while this window is visible so the display does not sleep; onResume
        // adds the flag again.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        setContentView(R.layout.activity_main)

        credentialManager = CredentialManager(this)
        mediaCacheManager = MediaCacheManager(this)
        networkMonitor = NetworkMonitor(this)
        // ApiClient and the display URLs share BASE_URL, so API calls and pages target the same
        // portal.
        apiClient = ApiClient(BASE_URL)
        audioManager = getSystemService(AUDIO_SERVICE) as AudioManager

        // Order matters: bindViews fills the lateinit views, and the three setup calls then attach
        // listeners and settings to them.
        bindViews()
        setupLoginListeners()
        setupControlListeners()
        setupWebView()

        // Load the media cache manifest
        mediaCacheManager.loadManifest()

        // Start network monitoring with debounce to prevent flapping
        networkMonitor.startMonitoring { isOnline ->
            runOnUiThread {
                // In display mode, losing the network shows the banner and switches to cached HTML
                // once. Regaining it while offline starts a single debounced reconnect, guarded by
                // isReconnecting.
                if (isDisplayMode) {
                    if (!isOnline) {
                        // Lost connection in display mode → switch to cached content
                        Log.d(TAG, "Network lost in display mode, switching to offline cache")
                        offlineBanner.visibility = View.VISIBLE
                        // Skipped when cached content is already showing, so repeated offline
                        // callbacks do not rebuild the page. With no cache, the live page stays
                        // and only the banner is added.
                        if (!isOfflineMode) {
                            if (mediaCacheManager.hasCachedContent()) {
                                loadFromCache()
                            }
                        }
                    } else if (isOfflineMode && !isReconnecting) {
                        // Network restored → smoothly reconnect (with debounce to prevent rapid flapping)
                        Log.d(TAG, "Network restored, attempting smooth reconnect...")
                        // Set before the delay so that further online callbacks during the next 3
                        // seconds are ignored instead of scheduling more reconnects.
                        isReconnecting = true
                        // If isOnline() is false when the 3000 ms wait ends, nothing reloads.
                        // isReconnecting is then cleared so a later online callback can try again.
                        handler.postDelayed({
                            // Verify network is still stable after 3 seconds
                            if (networkMonitor.isOnline()) {
                                offlineBanner.visibility = View.GONE
                                // Prefers the code from this run's login, else the stored one, so
                                // a session that started offline from cache can still reconnect.
                                val dc = currentDeviceCode ?: credentialManager.deviceCode
                                if (dc != null) {
                                    scope.launch {
                                        downloadAndShowDisplay(dc)
                                        // Cleared only after downloadAndShowDisplay returns.
                                        // showDisplay already clears it on success, so this line
                                        // covers the failure paths as well.
                                        isReconnecting = false
                                    }
                                } else {
                                    isReconnecting = false
                                }
                            } else {
                                Log.d(TAG, "Network not stable yet, skipping reconnect")
                                isReconnecting = false
                            }
                        }, 3000)
                    }
                }
                // Outside display mode, any online callback retries login with saved credentials,
                // and the isReconnecting check keeps it from racing a pending reconnect.
                // loadFromCache sets isDisplayMode, so this branch does not run while cached
                // content is showing.
                if (isOnline && !isDisplayMode && !isReconnecting) {
                    if (credentialManager.hasCredentials()) {
                        attemptAutoLogin()
                    }
                }
            }
        }

        // Check for saved credentials
        if (credentialManager.hasCredentials()) {
            // The overlay covers the login form until attemptAutoLogin settles on the live
            // display, cached content or the login screen.
            showLoading("Connecting...")
            attemptAutoLogin()
        } else {
            showLoginScreen()
        }
    }

    /**
     * Looks up every view once, then sets the logo and the auto-start indicators so both reflect
     * the stored setting before anything is shown.
     */
    private fun bindViews() {
        loginContainer = findViewById(R.id.loginContainer)
        usernameInput = findViewById(R.id.usernameInput)
        passcodeInput = findViewById(R.id.passcodeInput)
        loginButton = findViewById(R.id.loginButton)
        loginError = findViewById(R.id.loginError)
        statusText = findViewById(R.id.statusText)
        logoImage = findViewById(R.id.logoImage)
        displayWebView = findViewById(R.id.displayWebView)
        loadingOverlay = findViewById(R.id.loadingOverlay)
        loadingText = findViewById(R.id.loadingText)
        controlBar = findViewById(R.id.controlBar)
        offlineBanner = findViewById(R.id.offlineBanner)

        btnRotateCCW = findViewById(R.id.btnRotateCCW)
        btnRotateCW = findViewById(R.id.btnRotateCW)
        btnFullscreen = findViewById(R.id.btnFullscreen)
        btnMute = findViewById(R.id.btnMute)
        btnVolumeDown = findViewById(R.id.btnVolumeDown)
        btnVolumeUp = findViewById(R.id.btnVolumeUp)
        btnReload = findViewById(R.id.btnReload)
        btnClearCache = findViewById(R.id.btnClearCache)
        btnAutoStart = findViewById(R.id.btnAutoStart)
        btnLogout = findViewById(R.id.btnLogout)

        autoStartToggleLogin = findViewById(R.id.autoStartToggleLogin)
        autoStartIconLogin = findViewById(R.id.autoStartIconLogin)
        autoStartLabelLogin = findViewById(R.id.autoStartLabelLogin)

        loadLogo()
        updateAutoStartUI()
    }

    private fun loadLogo() {
        logoImage.setImageResource(R.drawable.beltabex_logo)
    }

    /**
     * Validates the trimmed input before any network call. An empty username or passcode shows an
     * error and never reaches performLogin.
     */
    private fun setupLoginListeners() {
        loginButton.setOnClickListener {
            val username = usernameInput.text.toString().trim()
            val passcode = passcodeInput.text.toString().trim()

            if (username.isEmpty()) {
                showLoginError("Please enter your screen username")
                return@setOnClickListener
            }
            if (passcode.isEmpty()) {
                showLoginError("Please enter your screen passcode")
                return@setOnClickListener
            }

            // Disabled so repeated taps cannot start parallel logins. performLogin re-enables it
            // on failure, and showLoginScreen does so on any later return to the form.
            loginButton.isEnabled = false
            loginButton.text = "Connecting..."
            loginError.visibility = View.GONE

            performLogin(username, passcode)
        }

        // Any editor action on the passcode field, such as the keyboard's done key, submits
        // through the same validation as the button; returning true consumes the action.
        passcodeInput.setOnEditorActionListener { _, _, _ ->
            loginButton.performClick()
            true
        }

        autoStartToggleLogin.setOnClickListener {
            toggleAutoStart()
        }
    }

    /**
     * The volume buttons pass +1 or −1, which adjustVolume turns into one raise or lower step;
     * rotation moves 90 degrees either way.
     */
    private fun setupControlListeners() {
        btnRotateCCW.setOnClickListener { rotateDisplay(-90f) }
        btnRotateCW.setOnClickListener { rotateDisplay(90f) }
        btnFullscreen.setOnClickListener { toggleFullscreen() }
        btnMute.setOnClickListener { toggleMute() }
        btnVolumeDown.setOnClickListener { adjustVolume(-1) }
        btnVolumeUp.setOnClickListener { adjustVolume(1) }
        btnReload.setOnClickListener { reloadContent() }
        btnClearCache.setOnClickListener { confirmClearCache() }
        btnAutoStart.setOnClickListener { toggleAutoStart() }
        btnLogout.setOnClickListener { confirmLogout() }
    }

    /**
     * Configure the display WebView: settings, cache-aware client and JS interface.
     */
    private fun setupWebView() {
        // Live portal pages need scripts and DOM storage. Media may start without a user gesture
        // so playback begins on an unattended screen. Zoom is off so the page keeps its own
        // layout.
        displayWebView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            mediaPlaybackRequiresUserGesture = false
            allowFileAccess = true
            allowContentAccess = true
            mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
            cacheMode = WebSettings.LOAD_DEFAULT
            useWideViewPort = true
            loadWithOverviewMode = true
            setSupportZoom(false)
            builtInZoomControls = false
            displayZoomControls = false
            // Identify the app in the user agent
            userAgentString = userAgentString + " BeltabexAndroidApp/1.9"
        }

        // First client, used until showDisplay replaces it. It lets the media cache answer any
        // request it holds a copy of, and on a main-frame error while offline it switches to
        // cached HTML.
        displayWebView.webViewClient = object : WebViewClient() {
            override fun shouldInterceptRequest(
                view: WebView?,
                request: WebResourceRequest?
            ): WebResourceResponse? {
                // A null request or URL returns null, which lets the WebView load the resource
                // normally.
                val url = request?.url?.toString() ?: return null
                val cachedResponse = mediaCacheManager.serveCachedResponse(url)
                if (cachedResponse != null) {
                    Log.d(TAG, "Serving from cache: $url")
                    return cachedResponse
                }
                return super.shouldInterceptRequest(view, request)
            }

            // The overlay is hidden only in display mode, so a page finishing while the login
            // screen shows leaves it alone.
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                Log.d(TAG, "Page loaded: $url")
                if (isDisplayMode) {
                    hideLoading()
                }
            }

            override fun onReceivedError(
                view: WebView?,
                request: WebResourceRequest?,
                error: WebResourceError?
            ) {
                // Subresource errors, such as a failed image, are ignored; only a failed page load
                // triggers the fallback.
                if (request?.isForMainFrame == true) {
                    Log.e(TAG, "WebView error: ${error?.description}")
                    // Both conditions are needed: an error while online leaves the page as it is,
                    // and without a cache there is nothing to show.
                    if (!networkMonitor.isOnline() && mediaCacheManager.hasCachedContent()) {
                        loadFromCache()
                    }
                }
            }
        }

        // Plain chrome client for now; showDisplay later installs one that listens for the offline
        // console marker.
        displayWebView.webChromeClient = WebChromeClient()

        // Page scripts reach BeltabexJSInterface as window.BeltabexApp, which lets a portal page
        // call goToLogin.
        displayWebView.addJavascriptInterface(BeltabexJSInterface(), "BeltabexApp")
    }

    /**
     * Perform login with the entered credentials,
     * save the returned device and session info, then download content
     */
    private fun performLogin(username: String, passcode: String) {
        // Runs on the main dispatcher, so the UI updates after login need no thread switch; only
        // the login request itself runs on Dispatchers.IO.
        scope.launch {
            val result = withContext(Dispatchers.IO) {
                apiClient.login(username, passcode)
            }

            // On success, the username and passcode are stored for later auto-login, along with
            // device info and the session token, before content is downloaded.
            if (result.success) {
                // Save credentials and session info
                credentialManager.saveCredentials(username, passcode)
                credentialManager.saveDeviceInfo(result.deviceCode, result.deviceName)
                credentialManager.saveSessionToken(result.sessionToken)

                // Also kept in memory so the heartbeat and logout do not depend on reading
                // storage.
                currentDeviceCode = result.deviceCode
                currentSessionToken = result.sessionToken

                showLoading("Downloading content...")
                downloadAndShowDisplay(result.deviceCode)
            } else {
                // The button is restored on every failure so the user can try again.
                loginButton.isEnabled = true
                loginButton.text = getString(R.string.login_button)

                // A network error with a cache shows a notice and loads the cached HTML 1500 ms
                // later, leaving the message briefly visible. A server rejection shows the
                // returned message, or a default when none came back.
                if (result.isNetworkError) {
                    if (mediaCacheManager.hasCachedContent()) {
                        showLoginError("No internet. Loading cached content...")
                        handler.postDelayed({ loadFromCache() }, 1500)
                    } else {
                        showLoginError("No internet connection. Please check your network.")
                    }
                } else {
                    showLoginError(result.errorMessage ?: "Authentication failed")
                }
            }
        }
    }

    /**
     * Auto-login with the saved credentials,
     * falling back to cached content when offline
     */
    private fun attemptAutoLogin() {
        // Returns silently if either stored value is missing. Callers check hasCredentials first,
        // but this also guards each field on its own.
        val username = credentialManager.username ?: return
        val passcode = credentialManager.passcode ?: return

        // The offline branch never contacts the server. It shows cached HTML if there is any;
        // otherwise it shows the form and schedules a retry RETRY_INTERVAL_MS later.
        if (!networkMonitor.isOnline()) {
            if (mediaCacheManager.hasCachedContent()) {
                loadFromCache()
            } else {
                showLoginScreen()
                showLoginError("No internet and no cached content available.")
                // Removing before posting keeps a single retry chain even when this path runs
                // repeatedly.
                handler.removeCallbacks(retryRunnable)
                handler.postDelayed(retryRunnable, RETRY_INTERVAL_MS)
            }
            return
        }

        // Shown here because some callers, such as retryRunnable and the network callback, do not
        // show it themselves.
        showLoading("Connecting...")

        scope.launch {
            val result = withContext(Dispatchers.IO) {
                apiClient.login(username, passcode)
            }

            // Unlike performLogin, the username and passcode are not saved again; only the device
            // info and the fresh session token are stored.
            if (result.success) {
                currentDeviceCode = result.deviceCode
                currentSessionToken = result.sessionToken

                credentialManager.saveDeviceInfo(result.deviceCode, result.deviceName)
                credentialManager.saveSessionToken(result.sessionToken)

                showLoading("Downloading content...")
                downloadAndShowDisplay(result.deviceCode)
            } else if (result.isNetworkError) {
                if (mediaCacheManager.hasCachedContent()) {
                    loadFromCache()
                } else {
                    showLoginScreen()
                    showLoginError("Connection failed. Will retry in 5 minutes.")
                    handler.removeCallbacks(retryRunnable)
                    handler.postDelayed(retryRunnable, RETRY_INTERVAL_MS)
                }
            } else {
                Log.w(TAG, "Auth failed: ${result.errorMessage}")
                // A definite rejection wipes the media cache and all saved credentials, so the
                // next start shows the form instead of reusing stale credentials. retryRunnable
                // then stops attempting, because hasCredentials is false.
                mediaCacheManager.clearMediaCache()
                credentialManager.clearAll()
                currentDeviceCode = null
                showLoginScreen()
                showLoginError("Authentication failed. Please login again.")
            }
        }
    }

    /**
     * Download config from the server and show display
     */
    internal suspend fun downloadAndShowDisplay(deviceCode: String) {
        // Fetches on Dispatchers.IO, caches on IO, then calls showDisplay on the calling
        // dispatcher. Every call in this class launches from the main-dispatcher scope, so
        // showDisplay runs on the main thread.
        val result = withContext(Dispatchers.IO) {
            apiClient.fetchConfig(deviceCode)
        }

        if (result.success) {
            // Caching is awaited before showDisplay runs, so the page never starts loading ahead
            // of it.
            withContext(Dispatchers.IO) {
                mediaCacheManager.cacheContent(result)
            }

            showDisplay(deviceCode)

            // Start heartbeat
            handler.removeCallbacks(heartbeatRunnable)
            // Removing then posting restarts the heartbeat chain: one immediate send, then one
            // every HEARTBEAT_INTERVAL_MS, without stacking a second chain on reload or reconnect.
            handler.post(heartbeatRunnable)
        } else {
            // Only a network failure with cached content keeps a display on screen. Any other
            // failure returns to the login form with the error text, while saved credentials stay
            // in place.
            if (result.isNetworkError && mediaCacheManager.hasCachedContent()) {
                loadFromCache()
            } else {
                showLoginScreen()
                showLoginError("Failed to load content: ${result.errorMessage}")
            }
        }
    }

    /**
     * Show display mode: load the display page for this device in the WebView.
     * After a portal page loads, the saved credentials are filled into its
     * login form if it shows one, and an offline detector is injected.
     */
    private fun showDisplay(deviceCode: String) {
        // Loading the live page clears the offline and reconnect state; clearing isReconnecting
        // here also ends a pending reconnect's guard.
        isDisplayMode = true
        isOfflineMode = false
        isReconnecting = false

        loginContainer.visibility = View.GONE
        displayWebView.visibility = View.VISIBLE
        controlBar.visibility = View.VISIBLE

        // Keep loading overlay visible until the page actually loads — we hide it in onPageFinished
        loadingOverlay.visibility = View.VISIBLE

        // Starts the countdown after which the control bar hides and the view goes fullscreen.
        resetAutoHideTimer()

        // Load the clean display URL — the JS page handles all rendering
        val displayUrl = "$BASE_URL/display?player=$deviceCode"
        Log.d(TAG, "Loading display URL: $displayUrl")
        // Restores normal caching, because loadFromCache switches the WebView to
        // LOAD_CACHE_ELSE_NETWORK.
        displayWebView.settings.cacheMode = WebSettings.LOAD_DEFAULT
        // Example: device code ABC123 loads BASE_URL followed by /display?player=ABC123.
        displayWebView.loadUrl(displayUrl)

        // After a portal page loads, fill in its login form with the saved credentials
        displayWebView.webViewClient = object : WebViewClient() {
            // Replacement client. It uses the same cache lookup as the first client but behaves
            // differently when a page finishes and when an error occurs.
            override fun shouldInterceptRequest(
                view: WebView?,
                request: WebResourceRequest?
            ): WebResourceResponse? {
                val url = request?.url?.toString() ?: return null
                val cachedResponse = mediaCacheManager.serveCachedResponse(url)
                return cachedResponse ?: super.shouldInterceptRequest(view, request)
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                // Hidden unconditionally here, unlike in the first client.
                hideLoading()

                // Try to auto-login on the screen login page (if it shows)
                val username = credentialManager.username ?: return
                // An early return here also skips the offline detector below, so without both
                // saved values neither script is injected.
                val passcode = credentialManager.passcode ?: return

                // After 2 s, the script looks for a password field. If one is found, it fills the
                // text field (when present) and the password field through the native value setter
                // and fires input events, so a script-driven form registers the values. After
                // another 500 ms it clicks the first button whose text contains login or connect.
                // The window flag limits this to once per page, and JSONObject.quote turns each
                // credential into a quoted JS string literal.
                val script = """
                    (function() {
                        // Guard: only auto-login once per page load
                        if (window.__beltabexAutoLoginDone) return;
                        window.__beltabexAutoLoginDone = true;
                        // Wait for React to render
                        setTimeout(function() {
                            // Check if we're on the login screen
                            var passcodeInput = document.querySelector('input[type="password"]');
                            var usernameInput = document.querySelector('input[type="text"]');
                            
                            if (passcodeInput) {
                                // Device code login (has passcode field but may not have username)
                                if (usernameInput) {
                                    // Screen login mode
                                    var nativeInputValueSetter = Object.getOwnPropertyDescriptor(
                                        window.HTMLInputElement.prototype, 'value').set;
                                    nativeInputValueSetter.call(usernameInput, ${JSONObject.quote(username)});
                                    usernameInput.dispatchEvent(new Event('input', { bubbles: true }));
                                }
                                var nativeInputValueSetter2 = Object.getOwnPropertyDescriptor(
                                    window.HTMLInputElement.prototype, 'value').set;
                                nativeInputValueSetter2.call(passcodeInput, ${JSONObject.quote(passcode)});
                                passcodeInput.dispatchEvent(new Event('input', { bubbles: true }));
                                
                                // Click login/connect button
                                setTimeout(function() {
                                    var buttons = document.querySelectorAll('button');
                                    for (var i = 0; i < buttons.length; i++) {
                                        var text = buttons[i].textContent.toLowerCase();
                                        if (text.includes('login') || text.includes('connect')) {
                                            buttons[i].click();
                                            break;
                                        }
                                    }
                                }, 500);
                            }
                        }, 2000);
                    })();
                """.trimIndent()
                // Runs only for URLs beginning with BASE_URL plus a slash; the slash keeps a host
                // that merely starts with the same text from matching.
                if (url?.startsWith("$BASE_URL/") == true) view?.evaluateJavascript(script, null)

                // Inject offline detection script to catch network errors in the display page
                val offlineDetector = """
                    (function() {
                        // Override global fetch to detect network failures
                        var originalFetch = window.fetch;
                        var failCount = 0;
                        window.fetch = function() {
                            return originalFetch.apply(this, arguments).catch(function(err) {
                                failCount++;
                                if (failCount >= 2) {
                                    // Multiple fetch failures = likely offline
                                    // Notify Android via console message
                                    console.log('BELTABEX_OFFLINE_DETECTED');
                                }
                                throw err;
                            });
                        };
                        // Also monitor for the "Failed to fetch" error text in DOM
                        var observer = new MutationObserver(function(mutations) {
                            var body = document.body;
                            if (body && body.textContent) {
                                if (body.textContent.indexOf('Failed to fetch') !== -1 || 
                                    body.textContent.indexOf('Failed to fetch config') !== -1) {
                                    console.log('BELTABEX_OFFLINE_DETECTED');
                                    observer.disconnect();
                                }
                            }
                        });
                        observer.observe(document.body || document.documentElement, {
                            childList: true, subtree: true, characterData: true
                        });
                    })();
                """.trimIndent()
                // Injected after every finished page. It wraps fetch so that from the second
                // rejected request onward, each failure logs the offline marker. A
                // MutationObserver also logs the marker once if the page text shows a failed-fetch
                // message. onConsoleMessage below picks the marker up.
                view?.evaluateJavascript(offlineDetector, null)
            }

            override fun onReceivedError(
                view: WebView?,
                request: WebResourceRequest?,
                error: WebResourceError?
            ) {
                // Unlike the first client, a main-frame error loads cached HTML whenever a cache
                // exists, without checking the network.
                if (request?.isForMainFrame == true) {
                    Log.e(TAG, "WebView main frame error: ${error?.description}")
                    if (mediaCacheManager.hasCachedContent()) {
                        loadFromCache()
                    }
                }
            }
        }

        // Listen for console messages from the WebView (for offline detection)
        displayWebView.webChromeClient = object : WebChromeClient() {
            override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
                // A null message becomes empty, which never matches the marker.
                val msg = consoleMessage?.message() ?: ""
                Log.d(TAG, "WebView Console: $msg")
                if (msg.contains("BELTABEX_OFFLINE_DETECTED")) {
                    Log.d(TAG, "Offline detected via JS, switching to cached content")
                    // The cache load is moved onto the UI thread. The check inside skips it when
                    // cached content is already showing, since the marker can repeat on every
                    // failed fetch.
                    runOnUiThread {
                        if (!isOfflineMode && mediaCacheManager.hasCachedContent()) {
                            loadFromCache()
                        }
                    }
                }
                // Returning true marks every console message as handled once it has been logged
                // here.
                return true
            }
        }
    }

    /**
     * Load content from offline cache
     */
    private fun loadFromCache() {
        // Sets display mode even when offline, so controls, auto-hide and key handling all work
        // over cached content.
        isDisplayMode = true
        isOfflineMode = true

        loginContainer.visibility = View.GONE
        displayWebView.visibility = View.VISIBLE
        controlBar.visibility = View.VISIBLE
        offlineBanner.visibility = View.VISIBLE

        // Unlike showDisplay, there is no wait for page finish; the overlay is hidden at once.
        hideLoading()

        val cachedConfig = mediaCacheManager.loadCachedConfig()
        if (cachedConfig != null) {
            val html = buildOfflineHtml(cachedConfig)
            // With LOAD_CACHE_ELSE_NETWORK, the WebView tries its HTTP cache before the network.
            // Media the cache manager holds is still answered through shouldInterceptRequest when
            // the generated page requests those URLs.
            displayWebView.settings.cacheMode = WebSettings.LOAD_CACHE_ELSE_NETWORK
            // With BASE_URL as the base, the generated page runs under the portal origin and
            // relative references resolve against it.
            displayWebView.loadDataWithBaseURL(BASE_URL, html, "text/html", "UTF-8", null)
        } else {
            // No cached data — show a message screen
            val deviceName = credentialManager.deviceName ?: "Display"
            // Fallback screen for when no config is cached; the device name is escaped because it
            // comes from stored data.
            val html = """
                <!DOCTYPE html>
                <html><head><meta name="viewport" content="width=device-width,initial-scale=1">
                <style>body{margin:0;background:#000;color:#fff;display:flex;align-items:center;justify-content:center;height:100vh;font-family:sans-serif;}
                .c{text-align:center}.t{font-size:24px;margin-bottom:12px}.s{color:#888;font-size:14px}</style></head>
                <body><div class="c"><div class="t">${escapeHtml(deviceName)}</div><div class="s">Offline — No cached content available<br>Will retry when connection is restored</div></div></body></html>
            """.trimIndent()
            displayWebView.loadDataWithBaseURL(BASE_URL, html, "text/html", "UTF-8", null)
        }

        // Replaces any pending retry with one RETRY_INTERVAL_MS from now.
        handler.removeCallbacks(retryRunnable)
        handler.postDelayed(retryRunnable, RETRY_INTERVAL_MS)
    }

    /**
     * Turns the cached config JSON into a full page from device.name, campaign.campaignType and
     * the content object. The campaign type chooses the body, and any missing piece yields a
     * message naming the device. Any exception, such as unparsable JSON, produces an error page
     * instead.
     */
    private fun buildOfflineHtml(configJson: String): String {
        return try {
            val json = JSONObject(configJson)
            val device = json.optJSONObject("device")
            val campaign = json.optJSONObject("campaign")
            val contentObj = json.optJSONObject("content")

            // The default argument covers a missing key, and the elvis covers a missing device
            // object.
            val deviceName = device?.optString("name", "Display") ?: "Display"
            val campaignType = campaign?.optString("campaignType", "") ?: ""

            // Example: campaignType "video" with content.url set gives a muted, looping,
            // autoplaying video. An unknown or empty type gives a message saying the content needs
            // a connection.
            val contentHtml = when (campaignType) {
                "image" -> {
                    val mediaUrl = contentObj?.optString("url", "") ?: ""
                    if (mediaUrl.isNotEmpty()) {
                        "<img src='${escapeHtml(mediaUrl)}' style='width:100%;height:100%;object-fit:contain;'>"
                    } else {
                        offlineMessage(deviceName, "No image content cached")
                    }
                }
                "video" -> {
                    val mediaUrl = contentObj?.optString("url", "") ?: ""
                    if (mediaUrl.isNotEmpty()) {
                        "<video src='${escapeHtml(mediaUrl)}' autoplay loop muted style='width:100%;height:100%;object-fit:contain;'></video>"
                    } else {
                        offlineMessage(deviceName, "No video content cached")
                    }
                }
                "slideshow" -> {
                    // items may arrive as an object or an array, but only an array yields URLs; an
                    // object ends in the "No slideshow content cached" message. Each array entry
                    // contributes item.media.url when it is non-empty.
                    val itemsArray: Any? = contentObj?.optJSONObject("items")
                        ?: contentObj?.optJSONArray("items")
                    // Defaults: 5 s per slide, black background, fade transition, left-to-right
                    // direction, speed 5.
                    val interval = contentObj?.optInt("interval", 5) ?: 5
                    val bgColor = contentObj?.optString("bgColor", "#000000") ?: "#000000"
                    val urls = mutableListOf<String>()
                    if (itemsArray is JSONArray) {
                        for (i in 0 until itemsArray.length()) {
                            val item = itemsArray.optJSONObject(i)
                            val media = item?.optJSONObject("media")
                            val imgUrl = media?.optString("url", "") ?: ""
                            if (imgUrl.isNotEmpty()) urls.add(imgUrl)
                        }
                    }
                    val transition = contentObj?.optString("transition", "fade") ?: "fade"
                    val slideDirection = contentObj?.optString("slideDirection", "left-to-right") ?: "left-to-right"
                    val transitionSpeed = contentObj?.optInt("transitionSpeed", 5) ?: 5
                    // The list is non-empty here, which buildSlideshowHtml relies on when it reads
                    // urls[0].
                    if (urls.isNotEmpty()) {
                        buildSlideshowHtml(urls, interval, bgColor, transition, slideDirection, transitionSpeed)
                    } else {
                        offlineMessage(deviceName, "No slideshow content cached")
                    }
                }
                "multi_content" -> {
                    // blocks must be a non-empty array; buildMultiContentHtml lays each one out.
                    val blocks = contentObj?.optJSONArray("blocks")
                    val bgColor = contentObj?.optString("bgColor", "#000000") ?: "#000000"
                    if (blocks != null && blocks.length() > 0) {
                        buildMultiContentHtml(blocks, bgColor)
                    } else {
                        offlineMessage(deviceName, "No multi-content cached")
                    }
                }
                else -> {
                    // campaignType is written into the message, and offlineMessage escapes it.
                    offlineMessage(deviceName, "Content type '$campaignType' requires internet connection")
                }
            }

            """
                <!DOCTYPE html>
                <html><head><meta name="viewport" content="width=device-width,initial-scale=1">
                <style>*{margin:0;padding:0;box-sizing:border-box}body{background:#000;overflow:hidden;width:100vw;height:100vh}</style></head>
                <body>$contentHtml</body></html>
            """.trimIndent()
        } catch (e: Exception) {
            // The error page reads the device name from saved device info, because the config
            // could not be parsed.
            Log.e(TAG, "Error building offline HTML", e)
            val deviceName = credentialManager.deviceName ?: "Display"
            """
                <!DOCTYPE html>
                <html><head><meta name="viewport" content="width=device-width,initial-scale=1">
                <style>body{margin:0;background:#000;color:#fff;display:flex;align-items:center;justify-content:center;height:100vh;font-family:sans-serif;}
                .c{text-align:center}.t{font-size:24px;margin-bottom:12px}.s{color:#888;font-size:14px}</style></head>
                <body><div class="c"><div class="t">${escapeHtml(deviceName)}</div><div class="s">Offline — Error loading cached content<br>Will retry when connection is restored</div></div></body></html>
            """.trimIndent()
        }
    }

    /**
     * Full-viewport centred card showing the device name and a reason, both escaped;
     * buildOfflineHtml uses it as the page body.
     */
    private fun offlineMessage(deviceName: String, message: String): String {
        return """
            <div style="width:100vw;height:100vh;display:flex;align-items:center;justify-content:center;background:#000;color:#fff;font-family:sans-serif;">
                <div style="text-align:center">
                    <div style="font-size:24px;margin-bottom:12px">${escapeHtml(deviceName)}</div>
                    <div style="color:#888;font-size:14px">${escapeHtml(message)}<br>Will retry when connection is restored</div>
                </div>
            </div>
        """.trimIndent()
    }

    private fun escapeHtml(value: String): String {
        // & is replaced first so the entities added by the later replacements are not escaped
        // twice. For example, a<b & "c" becomes a&lt;b &amp; &quot;c&quot;. Single quotes are
        // covered too, because many generated attributes use them.
        return value.replace("&", "&amp;")
            .replace("<", "&lt;")
            .replace(">", "&gt;")
            .replace("\"", "&quot;")
            .replace("'", "&#39;")
    }

    private fun jsString(value: String): String {
        return JSONObject.quote(value).replace("<", "\\u003c").replace(">", "\\u003e")
    }

    /**
     * Builds two stacked images that swap roles each interval. urls must be non-empty, because
     * urls[0] is read directly.
     */
    private fun buildSlideshowHtml(urls: List<String>, interval: Int, bgColor: String,
                                    transition: String = "fade", slideDirection: String = "left-to-right",
                                    transitionSpeed: Int = 5): String {
        val urlsJson = urls.joinToString(",") { jsString(it) }
        // Convert speed setting to milliseconds: 1=1800ms, each step 170ms faster
        val speedMs = Math.round(1800.0 - (transitionSpeed - 1) * 170.0).toInt()
        // For example, 1120 ms becomes "1.12s" for use in CSS transition values.
        val transitionDuration = "${speedMs / 1000.0}s"
        // Cleanup waits 50 ms past the transition length, matching the 50 ms delay before each
        // transition starts; speed 5 gives 1170 ms.
        val settleDelay = speedMs + 50
        // Every interval×1000 ms, the script advances idx modulo the list length, loads the next
        // URL into the back image and animates it in. For slide, the start offset is set with
        // transitions off, then turned on 50 ms later so the move animates; fade does the same
        // with opacity; any other value swaps z-index at once. After tclean ms the outgoing image
        // drops beneath. With one URL, idx stays 0 and the same image reloads.
        return """
            <div style="width:100vw;height:100vh;background:${escapeHtml(bgColor)};position:relative;overflow:hidden">
                <img id="ssA" src="${escapeHtml(urls[0])}" style="position:absolute;width:100%;height:100%;object-fit:contain;inset:0;z-index:1">
                <img id="ssB" src="" style="position:absolute;width:100%;height:100%;object-fit:contain;inset:0;z-index:0">
            </div>
            <script>
            (function(){
                var urls=[$urlsJson];var idx=0;var active='a';
                var imgA=document.getElementById('ssA');
                var imgB=document.getElementById('ssB');
                var trans=${jsString(transition)};var dir=${jsString(slideDirection)};
                var tdur='$transitionDuration';var tclean=${settleDelay};
                function getAxis(){return(dir==='up-to-down'||dir==='down-to-up')?'Y':'X';}
                function getFrom(){if(dir==='left-to-right')return '100%';if(dir==='right-to-left')return '-100%';if(dir==='up-to-down')return '-100%';return '100%';}
                function getTo(){if(dir==='left-to-right')return '-100%';if(dir==='right-to-left')return '100%';if(dir==='up-to-down')return '100%';return '-100%';}
                setInterval(function(){
                    idx=(idx+1)%urls.length;
                    var cur=active==='a'?imgA:imgB;var nxt=active==='a'?imgB:imgA;
                    nxt.src=urls[idx];
                    if(trans==='slide'){
                        var ax=getAxis();var from=getFrom();var to=getTo();
                        nxt.style.transition='none';nxt.style.transform='translate'+ax+'('+from+')';nxt.style.zIndex=2;
                        cur.style.zIndex=1;
                        setTimeout(function(){
                            nxt.style.transition='transform '+tdur+' ease';cur.style.transition='transform '+tdur+' ease';
                            nxt.style.transform='translate'+ax+'(0)';cur.style.transform='translate'+ax+'('+to+')';
                        },50);
                        setTimeout(function(){cur.style.transition='none';cur.style.transform='none';cur.style.zIndex=0;nxt.style.zIndex=1;},tclean);
                    }else if(trans==='fade'){
                        nxt.style.transition='none';nxt.style.opacity=0;nxt.style.zIndex=2;
                        setTimeout(function(){nxt.style.transition='opacity '+tdur+' ease';nxt.style.opacity=1;},50);
                        setTimeout(function(){cur.style.opacity=0;cur.style.zIndex=0;nxt.style.zIndex=1;},tclean);
                    }else{nxt.style.zIndex=2;cur.style.zIndex=0;setTimeout(function(){nxt.style.zIndex=1;},50);}
                    active=active==='a'?'b':'a';
                },${interval * 1000});
            })();
            </script>
        """.trimIndent()
    }

    /**
     * Builds one absolutely positioned layer per block inside a full-viewport container. Content
     * types that need a connection show a "Temporary Offline" placeholder, and unknown types show
     * an empty dark box. Element ids include the block index i so that several blocks of the same
     * type do not collide.
     */
    private fun buildMultiContentHtml(blocks: JSONArray, bgColor: String): String {
        val sb = StringBuilder()
        sb.append("<div style='width:100vw;height:100vh;position:relative;background:${escapeHtml(bgColor)};overflow:hidden'>")
        for (i in 0 until blocks.length()) {
            // Non-object entries are skipped, but i still advances, so ids stay tied to the array
            // position.
            val block = blocks.optJSONObject(i) ?: continue
            // Position and size are percent strings. Example: x "10", y "20", width "50", height
            // "25" places a box at left 10%, top 20%, half the width and a quarter of the height;
            // the defaults fill the whole screen.
            val x = block.optString("x", "0")
            val y = block.optString("y", "0")
            val w = block.optString("width", "100")
            val h = block.optString("height", "100")
            // z-index defaults to the block index, so later blocks stack above earlier ones unless
            // zIndex is given.
            val z = block.optInt("zIndex", i)
            val contentType = block.optString("contentType", "")
            val settings = block.optJSONObject("settings")

            // Container with position + overflow hidden (clips any child content)
            sb.append("<div style='position:absolute;left:${escapeHtml(x)}%;top:${escapeHtml(y)}%;width:${escapeHtml(w)}%;height:${escapeHtml(h)}%;z-index:$z;overflow:hidden;clip-path:inset(0);isolation:isolate'>")

            // Child content
            when (contentType) {
                "image" -> {
                    // Image and video blocks use cover fit and render nothing when mediaUrl is
                    // empty, leaving the block transparent.
                    val mediaUrl = settings?.optString("mediaUrl", "") ?: ""
                    if (mediaUrl.isNotEmpty()) {
                        sb.append("<img src='${escapeHtml(mediaUrl)}' style='width:100%;height:100%;object-fit:cover'>")
                    }
                }
                "video" -> {
                    val mediaUrl = settings?.optString("mediaUrl", "") ?: ""
                    if (mediaUrl.isNotEmpty()) {
                        sb.append("<video src='${escapeHtml(mediaUrl)}' autoplay loop muted style='width:100%;height:100%;object-fit:cover'></video>")
                    }
                }
                "video_playlist" -> {
                    // Playlist: the first URL plays, and on each ended event the next one loads
                    // and plays, wrapping back to the first; a single URL simply replays.
                    val playlistArr = settings?.optJSONArray("playlistItems")
                    val plUrls = mutableListOf<String>()
                    if (playlistArr != null) {
                        for (j in 0 until playlistArr.length()) {
                            val item = playlistArr.optJSONObject(j)
                            val url = item?.optString("url", "") ?: ""
                            if (url.isNotEmpty()) plUrls.add(url)
                        }
                    }
                    if (plUrls.isNotEmpty()) {
                        val vpId = "vp_$i"
                        val vpJson = plUrls.joinToString(",") { jsString(it) }
                        sb.append("<video id='$vpId' src='${escapeHtml(plUrls[0])}' autoplay muted style='width:100%;height:100%;object-fit:cover'></video>")
                        sb.append("<script>(function(){var urls=[$vpJson];var idx=0;var vid=document.getElementById('$vpId');vid.addEventListener('ended',function(){idx=(idx+1)%urls.length;vid.src=urls[idx];vid.play();});})();</script>")
                    } else {
                        sb.append("<div style='width:100%;height:100%;background:#111'></div>")
                    }
                }
                "facebook_video" -> {
                    // Facebook videos can't be displayed offline
                    sb.append("<div style='width:100%;height:100%;display:flex;align-items:center;justify-content:center;background:#111;color:#666;font-family:sans-serif;font-size:14px'>Temporary Offline</div>")
                }
                "slideshow" -> {
                    val items = settings?.optJSONArray("slideshowItems")
                    val interval = settings?.optInt("interval", 5) ?: 5
                    val transition = settings?.optString("transition", "fade") ?: "fade"
                    val slideDirection = settings?.optString("slideDirection", "left-to-right") ?: "left-to-right"
                    val transitionSpeed = settings?.optInt("transitionSpeed", 5) ?: 5
                    // Convert speed setting to milliseconds: 1=1800ms, each step 170ms faster
                    val speedMs = Math.round(1800.0 - (transitionSpeed - 1) * 170.0).toInt()
                    val transitionDuration = "${speedMs / 1000.0}s"
                    val settleDelay = speedMs + 50 // slightly longer to ensure animation completes
                    val urls = mutableListOf<String>()
                    if (items != null) {
                        for (j in 0 until items.length()) {
                            val item = items.optJSONObject(j)
                            val url = item?.optString("url", "") ?: ""
                            if (url.isNotEmpty()) urls.add(url)
                        }
                    }
                    if (urls.isNotEmpty()) {
                        val ssId = "ss_$i"
                        val ssUrlsJson = urls.joinToString(",") { jsString(it) }
                        // displayMode "cover" selects cover fit; any other value falls back to
                        // contain.
                        val displayMode = settings?.optString("displayMode", "contain") ?: "contain"
                        val bgColor = settings?.optString("bgColor", "#000000") ?: "#000000"
                        val fitStyle = if (displayMode == "cover") "cover" else "contain"
                        // Slideshow layers inside the overflow:hidden clipped container
                        sb.append("<div id='${ssId}_wrap' style='width:100%;height:100%;position:relative;overflow:hidden;background:${escapeHtml(bgColor)}'>")
                        sb.append("<img id='${ssId}_a' src='${escapeHtml(urls[0])}' style='position:absolute;width:100%;height:100%;object-fit:$fitStyle;left:0;top:0;opacity:1'>")
                        sb.append("<img id='${ssId}_b' src='' style='position:absolute;width:100%;height:100%;object-fit:$fitStyle;left:0;top:0;opacity:0'>")
                        sb.append("</div>")
                        sb.append("<script>(function(){")
                        sb.append("var urls=[$ssUrlsJson];var idx=0;var showing='a';")
                        sb.append("var imgA=document.getElementById('${ssId}_a');")
                        sb.append("var imgB=document.getElementById('${ssId}_b');")
                        sb.append("var trans=${jsString(transition)};var dir=${jsString(slideDirection)};")
                        // Example: an interval of 8 gives dur = 8000 ms between slides.
                        sb.append("var dur=${interval * 1000};var tdur=${speedMs};")
                        // Helper to get starting position for slide direction
                        sb.append("function getStartPos(){if(dir==='left-to-right')return{prop:'left',from:'100%',to:'-100%'};if(dir==='right-to-left')return{prop:'left',from:'-100%',to:'100%'};if(dir==='up-to-down')return{prop:'top',from:'-100%',to:'100%'};return{prop:'top',from:'100%',to:'-100%'};}")
                        // Unlike the full-screen slideshow, this version animates the left or top
                        // property and hides layers with opacity, rather than using transforms and
                        // z-index.
                        sb.append("setInterval(function(){idx=(idx+1)%urls.length;var cur=showing==='a'?imgA:imgB;var nxt=showing==='a'?imgB:imgA;nxt.src=urls[idx];")
                        // getStartPos chooses left for horizontal directions and top for vertical
                        // ones; the other property is pinned to 0 so the image stays aligned.
                        sb.append("if(trans==='slide'){var p=getStartPos();var otherProp=p.prop==='left'?'top':'left';")
                        sb.append("nxt.style.transition='none';nxt.style[p.prop]=p.from;nxt.style[otherProp]='0';nxt.style.opacity='1';")
                        sb.append("setTimeout(function(){var t=p.prop+' $transitionDuration ease';")
                        sb.append("nxt.style.transition=t;cur.style.transition=t;nxt.style[p.prop]='0';cur.style[p.prop]=p.to;},50);")
                        // After settleDelay, the outgoing image is hidden and its offset reset to
                        // 0, ready to serve as the next incoming layer.
                        sb.append("setTimeout(function(){cur.style.transition='none';cur.style[p.prop]='0';cur.style.opacity='0';nxt.style.opacity='1';},${settleDelay});")
                        sb.append("}else if(trans==='fade'){nxt.style.left='0';nxt.style.top='0';nxt.style.transition='none';nxt.style.opacity='0';")
                        sb.append("setTimeout(function(){nxt.style.transition='opacity $transitionDuration ease';nxt.style.opacity='1';},50);")
                        sb.append("setTimeout(function(){cur.style.transition='none';cur.style.opacity='0';},${settleDelay});")
                        // Any other transition value cuts over immediately.
                        sb.append("}else{nxt.style.left='0';nxt.style.top='0';nxt.style.opacity='1';cur.style.opacity='0';}")
                        sb.append("showing=showing==='a'?'b':'a';},dur);")
                        sb.append("})();</script>")
                    } else {
                        sb.append("<div style='width:100%;height:100%;background:#111'></div>")
                    }
                }
                "datetime" -> {
                    // Clock block: shows the local date and time straight away, then refreshes it
                    // every second; the font size defaults to 32 px.
                    val fontSize = settings?.optInt("fontSize", 32) ?: 32
                    val color = settings?.optString("color", "#ffffff") ?: "#ffffff"
                    val bgColor = settings?.optString("bgColor", "transparent") ?: "transparent"
                    sb.append("<div id='dt$i' style='width:100%;height:100%;display:flex;align-items:center;justify-content:center;background:${escapeHtml(bgColor)};font-size:${fontSize}px;color:${escapeHtml(color)};font-weight:bold'></div>")
                    sb.append("<script>setInterval(function(){document.getElementById('dt$i').textContent=new Date().toLocaleString()},1000);document.getElementById('dt$i').textContent=new Date().toLocaleString();</script>")
                }
                "audio" -> {
                    // Audio block: an icon panel plus an audio element with no controls, started
                    // by the script below.
                    val mediaUrl = settings?.optString("mediaUrl", "") ?: ""
                    val startTime = settings?.optString("startTime", "00:00") ?: "00:00"
                    val endTime = settings?.optString("endTime", "") ?: ""
                    val audioLoop = settings?.optBoolean("loop", true) ?: true
                    val volume = settings?.optInt("volume", 100) ?: 100
                    if (mediaUrl.isNotEmpty()) {
                        val audioId = "aud_$i"
                        sb.append("<div style='width:100%;height:100%;background:rgba(17,17,17,0.5);display:flex;align-items:center;justify-content:center'>")
                        sb.append("<audio id='$audioId' src='${escapeHtml(mediaUrl)}' preload='auto'></audio>")
                        sb.append("<div style='color:rgba(255,255,255,0.6);text-align:center;font-family:sans-serif'><svg xmlns='http://www.w3.org/2000/svg' width='32' height='32' fill='none' viewBox='0 0 24 24' stroke='currentColor'><path stroke-linecap='round' stroke-linejoin='round' stroke-width='1.5' d='M9 19V6l12-3v13M9 19c0 1.105-1.343 2-3 2s-3-.895-3-2 1.343-2 3-2 3 .895 3 2zm12-3c0 1.105-1.343 2-3 2s-3-.895-3-2 1.343-2 3-2 3 .895 3 2zM9 10l12-3'/></svg><div style='font-size:12px;margin-top:4px'>Audio Playing</div></div></div>")
                        sb.append("<script>(function(){")
                        sb.append("var a=document.getElementById('$audioId');")
                        // Example: a volume of 100 becomes 1.0, and 50 becomes 0.5.
                        sb.append("var vol=${volume}/100;a.volume=vol;")
                        // parseT reads mm:ss or hh:mm:ss. "01:30" gives 90, "1:02:03" gives 3723,
                        // and an empty or differently shaped value gives 0.
                        sb.append("function parseT(t){if(!t)return 0;var p=t.split(':').map(Number);return p.length===2?p[0]*60+p[1]:p.length===3?p[0]*3600+p[1]*60+p[2]:0;}")
                        // endTime defaults to empty, which makes endS 0 and means there is no
                        // cut-off.
                        sb.append("var startS=parseT(${jsString(startTime)});var endS=parseT(${jsString(endTime)});")
                        sb.append("a.currentTime=startS;a.play();")
                        // Once currentTime reaches endS (when endS > 0), playback jumps back to
                        // startS if loop is on, and pauses otherwise. audioLoop is written in as a
                        // literal true or false.
                        sb.append("a.addEventListener('timeupdate',function(){if(endS>0&&a.currentTime>=endS){if($audioLoop){a.currentTime=startS;a.play();}else{a.pause();}}});")
                        sb.append("a.addEventListener('ended',function(){if($audioLoop){a.currentTime=startS;a.play();}});")
                        sb.append("})();</script>")
                    } else {
                        sb.append("<div style='width:100%;height:100%;background:#111;display:flex;align-items:center;justify-content:center;color:#666;font-size:12px'>No audio</div>")
                    }
                }
                "web_link", "youtube_video", "livestream_m3u8", "streaming", "youtube_playlist", "rss_ticker" -> {
                    // Online-only content types show a placeholder
                    sb.append("<div style='width:100%;height:100%;display:flex;align-items:center;justify-content:center;background:#111;color:#666;font-family:sans-serif;font-size:14px'>Temporary Offline</div>")
                }
                "scrolling_text" -> {
                    // Scrolling text moves from off the right edge to off the left over 15 s,
                    // repeating. The keyframes name includes i so that several blocks do not share
                    // one animation.
                    val text = settings?.optString("text", "") ?: ""
                    val fontSize = settings?.optInt("fontSize", 24) ?: 24
                    val color = settings?.optString("color", "#ffffff") ?: "#ffffff"
                    val bgColor = settings?.optString("bgColor", "transparent") ?: "transparent"
                    sb.append("<div style='width:100%;height:100%;display:flex;align-items:center;overflow:hidden;background:${escapeHtml(bgColor)}'>")
                    sb.append("<div style='white-space:nowrap;font-size:${fontSize}px;color:${escapeHtml(color)};font-weight:600;animation:scroll$i 15s linear infinite'>${escapeHtml(text)}</div>")
                    sb.append("</div>")
                    sb.append("<style>@keyframes scroll$i{0%{transform:translateX(100%)}100%{transform:translateX(-100%)}}</style>")
                }
                else -> {
                    sb.append("<div style='width:100%;height:100%;background:#111'></div>")
                }
            }

            // Closes the block container opened above; each block that passes the object check
            // gets exactly one.
            sb.append("</div>")
        }
        sb.append("</div>")
        return sb.toString()
    }

    /**
     * Flips the stored auto-start flag through BootReceiver, then refreshes both indicators so the
     * login card and the control bar agree.
     */
    private fun toggleAutoStart() {
        val newValue = !BootReceiver.isAutoStartEnabled(this)
        BootReceiver.setAutoStartEnabled(this, newValue)
        updateAutoStartUI()
        Toast.makeText(this, "Auto-start on boot: ${if (newValue) "ON" else "OFF"}", Toast.LENGTH_SHORT).show()
    }

    /**
     * Both the control-bar button and the login card are driven from one stored value, and each
     * branch sets every property so no earlier state lingers.
     */
    private fun updateAutoStartUI() {
        val enabled = BootReceiver.isAutoStartEnabled(this)

        if (enabled) {
            btnAutoStart.setImageResource(R.drawable.ic_autostart_on)
            btnAutoStart.setBackgroundResource(R.drawable.control_button_autostart_on)
        } else {
            btnAutoStart.setImageResource(R.drawable.ic_autostart)
            btnAutoStart.setBackgroundResource(R.drawable.control_button_bg)
        }

        if (enabled) {
            autoStartIconLogin.setImageResource(R.drawable.ic_autostart_on)
            autoStartLabelLogin.text = "Auto-start on boot: ON"
            autoStartLabelLogin.setTextColor(resources.getColor(R.color.success, theme))
            autoStartToggleLogin.setBackgroundResource(R.drawable.control_button_autostart_on)
        } else {
            autoStartIconLogin.setImageResource(R.drawable.ic_autostart)
            autoStartLabelLogin.text = "Auto-start on boot: OFF"
            autoStartLabelLogin.setTextColor(resources.getColor(R.color.text_secondary, theme))
            autoStartToggleLogin.setBackgroundResource(R.drawable.card_background)
        }
    }

    private fun rotateDisplay(degrees: Float) {
        // Kotlin's % keeps the sign of the dividend. Counter-clockwise steps from 0 go −90, −180,
        // −270, then back to 0; clockwise steps go 90, 180, 270, then 0. Only the WebView rotates,
        // not the controls.
        currentRotation = (currentRotation + degrees) % 360
        displayWebView.rotation = currentRotation
        Log.d(TAG, "Rotation: $currentRotation degrees")
    }

    private fun toggleFullscreen() {
        if (isFullscreen) exitFullscreen() else enterFullscreen()
    }

    /**
     * Hides the control bar, the banner and the system bars, and cancels the auto-hide timer
     * because it has nothing left to do. In sticky immersive mode, a swipe shows the system bars
     * only briefly.
     */
    private fun enterFullscreen() {
        isFullscreen = true
        controlBar.visibility = View.GONE
        offlineBanner.visibility = View.GONE
        handler.removeCallbacks(autoHideRunnable)
        window.decorView.systemUiVisibility = (
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_FULLSCREEN
                        or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                )
    }

    /**
     * Reverses enterFullscreen and restarts the auto-hide timer, so 15 s without interaction
     * returns to fullscreen.
     */
    private fun exitFullscreen() {
        isFullscreen = false
        controlBar.visibility = View.VISIBLE
        // Restore offline banner visibility only if we're still offline
        if (!networkMonitor.isOnline()) {
            // Checks actual connectivity rather than isOfflineMode, so the banner tracks the
            // current network state.
            offlineBanner.visibility = View.VISIBLE
        }
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE
        resetAutoHideTimer()
    }

    /**
     * Cancels any pending hide first, so only one countdown runs; outside display mode, nothing is
     * rescheduled.
     */
    private fun resetAutoHideTimer() {
        handler.removeCallbacks(autoHideRunnable)
        if (isDisplayMode) {
            handler.postDelayed(autoHideRunnable, AUTO_HIDE_DELAY_MS)
        }
    }

    /**
     * Mutes at two levels: the system music stream and the media elements in the current page.
     * isMuted flips first and selects the branch. The window flag set in the page lets onResume
     * mute elements again after a resume.
     */
    private fun toggleMute() {
        isMuted = !isMuted

        // Always mute/unmute at the Android system level
        if (isMuted) {
            // With flags 0, muting shows no system volume panel, unlike adjustVolume.
            audioManager.adjustStreamVolume(
                AudioManager.STREAM_MUSIC,
                AudioManager.ADJUST_MUTE,
                0
            )
            btnMute.setImageResource(R.drawable.ic_volume_off)
            // Mute all WebView media elements via JavaScript
            displayWebView.evaluateJavascript("""
                (function() {
                    // Mute all <audio> and <video> elements
                    document.querySelectorAll('audio, video').forEach(function(el) {
                        el.muted = true;
                        el.dataset.beltabexWasMuted = 'true';
                    });
                    // Mute YouTube iframes via postMessage
                    document.querySelectorAll('iframe').forEach(function(iframe) {
                        try {
                            var src = iframe.src || '';
                            if (src.indexOf('youtube') !== -1 || src.indexOf('youtu.be') !== -1) {
                                iframe.contentWindow.postMessage(JSON.stringify({
                                    event: 'command', func: 'mute', args: []
                                }), '*');
                            }
                        } catch(e) {}
                    });
                    // Set a global flag so dynamically created elements also get muted
                    window.__beltabexMuted = true;
                })();
            """.trimIndent(), null)
        } else {
            // Unmuting restores the music stream and clears the page flag, so onResume stops
            // forcing elements muted.
            audioManager.adjustStreamVolume(
                AudioManager.STREAM_MUSIC,
                AudioManager.ADJUST_UNMUTE,
                0
            )
            btnMute.setImageResource(R.drawable.ic_volume)
            // Unmute all WebView audio elements
            displayWebView.evaluateJavascript("""
                (function() {
                    // Unmute all <audio> and <video> elements
                    document.querySelectorAll('audio, video').forEach(function(el) {
                        el.muted = false;
                    });
                    // Unmute YouTube iframes via postMessage
                    document.querySelectorAll('iframe').forEach(function(iframe) {
                        try {
                            var src = iframe.src || '';
                            if (src.indexOf('youtube') !== -1 || src.indexOf('youtu.be') !== -1) {
                                iframe.contentWindow.postMessage(JSON.stringify({
                                    event: 'command', func: 'unMute', args: []
                                }), '*');
                            }
                        } catch(e) {}
                    });
                    window.__beltabexMuted = false;
                })();
            """.trimIndent(), null)
        }
    }

    /**
     * Steps the music stream once up or down and shows the system volume panel. A step up while
     * muted also unmutes through toggleMute, which keeps isMuted, the button icon and the page
     * media in step.
     */
    private fun adjustVolume(direction: Int) {
        val adjust = if (direction > 0) AudioManager.ADJUST_RAISE else AudioManager.ADJUST_LOWER
        audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, adjust, AudioManager.FLAG_SHOW_UI)
        if (isMuted && direction > 0) {
            toggleMute()
        }
    }

    /**
     * Reload content: re-download from server and re-render the display URL
     */
    private fun reloadContent() {
        // Reloading requires a connection; when offline, it only shows a toast and keeps the
        // current content.
        if (!networkMonitor.isOnline()) {
            Toast.makeText(this, "No internet connection", Toast.LENGTH_SHORT).show()
            return
        }

        showLoading("Reloading content...")

        // Uses the same device-code fallback as reconnect. With no code at all, the overlay is
        // hidden again and a toast explains why.
        val dc = currentDeviceCode ?: credentialManager.deviceCode
        if (dc != null) {
            scope.launch {
                downloadAndShowDisplay(dc)
            }
        } else {
            hideLoading()
            Toast.makeText(this, "No device configured", Toast.LENGTH_SHORT).show()
        }
    }

    private fun confirmClearCache() {
        AlertDialog.Builder(this, R.style.Theme_BeltabexDisplay)
            .setTitle("Clear Cache")
            .setMessage("Clear all cached media files? (${mediaCacheManager.getFormattedCacheSize()})")
            .setPositiveButton("Clear") { _, _ ->
                mediaCacheManager.clearMediaCache()
                // Clears media files only; credentials and the page currently shown are kept.
                Toast.makeText(this, getString(R.string.cache_cleared), Toast.LENGTH_SHORT).show()
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    private fun confirmLogout() {
        AlertDialog.Builder(this, R.style.Theme_BeltabexDisplay)
            .setTitle("Logout")
            .setMessage("Logout and return to login screen?")
            .setPositiveButton("Logout") { _, _ ->
                performLogout()
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    /**
     * Stops the timers first so no retry or heartbeat runs against cleared state. It then ends the
     * server session and clears stored data, flags, the WebView and the rotation before showing
     * the form.
     */
    private fun performLogout() {
        handler.removeCallbacks(retryRunnable)
        handler.removeCallbacks(heartbeatRunnable)

        // The token is copied into a local before clearAll runs, so the background logout call
        // still has it after the field and storage are cleared.
        val st = currentSessionToken ?: credentialManager.sessionToken
        if (!st.isNullOrEmpty()) {
            // The request is fire-and-forget on IO, and local logout goes ahead whatever the
            // result.
            scope.launch(Dispatchers.IO) {
                apiClient.logout(st)
            }
        }

        credentialManager.clearAll()
        mediaCacheManager.clearMediaCache()
        currentDeviceCode = null
        currentSessionToken = null
        isDisplayMode = false
        isOfflineMode = false
        isReconnecting = false

        // Clearing the cache and history, then loading about:blank, removes the previous display
        // page from the WebView.
        displayWebView.clearCache(true)
        displayWebView.clearHistory()
        displayWebView.loadUrl("about:blank")

        // Resets both the field and the view so the next session starts upright.
        currentRotation = 0f
        displayWebView.rotation = 0f

        showLoginScreen()
    }

    private fun showLoginScreen() {
        // Clearing isDisplayMode makes retryRunnable and the network callback eligible to attempt
        // auto-login again.
        isDisplayMode = false
        loginContainer.visibility = View.VISIBLE
        displayWebView.visibility = View.GONE
        controlBar.visibility = View.GONE
        loadingOverlay.visibility = View.GONE
        offlineBanner.visibility = View.GONE

        loginButton.isEnabled = true
        loginButton.text = getString(R.string.login_button)
        loginError.visibility = View.GONE

        // Prefills the username only when a non-blank one is stored; the passcode field is left as
        // it is.
        val savedUsername = credentialManager.username
        if (!savedUsername.isNullOrBlank()) {
            usernameInput.setText(savedUsername)
        }
    }

    private fun showLoginError(message: String) {
        loginError.text = message
        loginError.visibility = View.VISIBLE
    }

    /**
     * The overlay sits above whichever screen is showing until hideLoading or a page-finish
     * handler removes it.
     */
    private fun showLoading(message: String) {
        loadingOverlay.visibility = View.VISIBLE
        loadingText.text = message
    }

    private fun hideLoading() {
        loadingOverlay.visibility = View.GONE
    }

    // ===== Gesture & Key Handling =====

    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        // Only a finger-down counts. In fullscreen, the tap is consumed to bring the controls back
        // and never reaches the WebView. Otherwise it restarts the auto-hide countdown and passes
        // through.
        if (ev?.action == MotionEvent.ACTION_DOWN && isDisplayMode) {
            when {
                isFullscreen -> {
                    exitFullscreen()
                    return true
                }
                else -> {
                    resetAutoHideTimer()
                }
            }
        }
        return super.dispatchTouchEvent(ev)
    }

    /**
     * In fullscreen display mode, volume and mute keys act directly, and any other key, including
     * back, only leaves fullscreen. Outside fullscreen, any key in display mode restarts the
     * auto-hide timer. Volume and mute keys are handled in every mode, and other keys get default
     * handling.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (isDisplayMode) {
            if (isFullscreen) {
                when (keyCode) {
                    KeyEvent.KEYCODE_VOLUME_UP -> { adjustVolume(1); return true }
                    KeyEvent.KEYCODE_VOLUME_DOWN -> { adjustVolume(-1); return true }
                    KeyEvent.KEYCODE_MUTE -> { toggleMute(); return true }
                    else -> { exitFullscreen(); return true }
                }
            } else {
                resetAutoHideTimer()
            }
        }

        when (keyCode) {
            KeyEvent.KEYCODE_BACK -> {
                // In display mode, back toggles fullscreen. On the login screen it falls through
                // to super and keeps the default behaviour.
                if (isDisplayMode) { toggleFullscreen(); return true }
            }
            KeyEvent.KEYCODE_VOLUME_UP -> { adjustVolume(1); return true }
            KeyEvent.KEYCODE_VOLUME_DOWN -> { adjustVolume(-1); return true }
            KeyEvent.KEYCODE_MUTE -> { toggleMute(); return true }
        }

        return super.onKeyDown(keyCode, event)
    }

    // ===== Lifecycle =====

    override fun onResume() {
        // Resumes the WebView paused in onPause and adds the screen-on flag again.
        super.onResume()
        displayWebView.onResume()
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        if (isDisplayMode) {
            // Resume paused audio/video in WebView
            handler.postDelayed({
                // After 500 ms, paused media that has a source is played again, and it is muted if
                // the page's mute flag is set. Iframes whose source matches the video-host checks
                // are sent a play command.
                displayWebView.evaluateJavascript("""
                    (function() {
                        // Resume all paused <audio> and <video> elements
                        document.querySelectorAll('audio, video').forEach(function(el) {
                            if (el.paused && el.src) {
                                el.play().catch(function(e) { console.log('Resume play failed:', e); });
                            }
                            // Restore mute state
                            if (window.__beltabexMuted) {
                                el.muted = true;
                            }
                        });
                        // Resume YouTube iframes
                        document.querySelectorAll('iframe').forEach(function(iframe) {
                            try {
                                var src = iframe.src || '';
                                if (src.indexOf('youtube') !== -1 || src.indexOf('youtu.be') !== -1) {
                                    iframe.contentWindow.postMessage(JSON.stringify({
                                        event: 'command', func: 'playVideo', args: []
                                    }), '*');
                                }
                            } catch(e) {}
                        });
                    })();
                """.trimIndent(), null)
            }, 500) // Small delay to let the page settle after resume

            // Fullscreen needs no timer; otherwise the countdown restarts on return to the
            // activity.
            if (!isFullscreen) {
                resetAutoHideTimer()
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // Pauses the WebView together with the activity; onResume resumes it.
        displayWebView.onPause()
    }

    /**
     * Timers are removed so no posted callback touches the WebView after this point. Then
     * monitoring stops, the scope is cancelled to drop pending work, and the WebView is destroyed
     * last.
     */
    override fun onDestroy() {
        super.onDestroy()
        handler.removeCallbacks(retryRunnable)
        handler.removeCallbacks(heartbeatRunnable)
        handler.removeCallbacks(autoHideRunnable)
        networkMonitor.stopMonitoring()
        scope.cancel()
        displayWebView.destroy()
    }

    /**
     * JavaScript interface for WebView ↔ Android communication
     */
    inner class BeltabexJSInterface {
        /**
         * JavascriptInterface methods are invoked on a WebView background thread, so goToLogin
         * switches to the UI thread before performLogout touches views. Page script calls it as
         * window.BeltabexApp.goToLogin().
         */
        @JavascriptInterface
        fun goToLogin() {
            runOnUiThread {
                performLogout()
            }
        }
    }
}
