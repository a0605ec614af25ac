/*
 * Stand-in for the Android device that hosts the app: starts the stand-in portal with its data
 * file (-Dportal.data, default stubs/portal/sample.json), points the app at it, creates
 * MainActivity under Robolectric, runs its main looper a while and prints what the screen shows
 * (the page is not rendered: a loaded URL is reported finished, as a WebView would).
 * With -Dscreen.username and -Dscreen.passcode it types them into the login screen and logs in.
 */
package host

import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.beltabex.display.MainActivity
import com.beltabex.display.R
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import portal.PortalServer
import java.io.File
import kotlin.system.exitProcess

@RunWith(RobolectricTestRunner::class)
class RunDisplay {

    @Test
    fun run() {
        val portal = PortalServer(File(System.getProperty("portal.data", "stubs/portal/sample.json"))).start()
        System.setProperty("beltabex.portal", portal.baseUrl)
        println("portal stand-in at ${portal.baseUrl}")
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        runLooper(2_000)
        val username = System.getProperty("screen.username")
        if (username != null) {
            activity.findViewById<EditText>(R.id.usernameInput).setText(username)
            activity.findViewById<EditText>(R.id.passcodeInput).setText(System.getProperty("screen.passcode", ""))
            activity.findViewById<Button>(R.id.loginButton).performClick()
            runLooper(5_000)
        }
        val webView = activity.findViewById<WebView>(R.id.displayWebView)
        shadowOf(webView).lastLoadedUrl?.let { shadowOf(webView).webViewClient.onPageFinished(webView, it) }
        fun shown(id: Int) = activity.findViewById<View>(id).visibility == View.VISIBLE
        fun text(id: Int) = activity.findViewById<TextView>(id).text
        println("login screen: ${shown(R.id.loginContainer)}")
        println("loading: ${shown(R.id.loadingOverlay)} (${text(R.id.loadingText)})")
        println("display: ${shown(R.id.displayWebView)}")
        println("offline banner: ${shown(R.id.offlineBanner)}")
        println("status text: ${text(R.id.statusText)}")
        println("error text: ${if (shown(R.id.loginError)) text(R.id.loginError) else ""}")
        println("web view URL: ${shadowOf(webView).lastLoadedUrl}")
        println("web view HTML: ${shadowOf(webView).lastLoadDataWithBaseURL?.data}")
        controller.pause().stop().destroy()
        portal.stop()
    }

    private fun runLooper(millis: Long) {
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore.runClasses(RunDisplay::class.java)
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
