/*
 * Stand-in for the display portal, which can't be had here: a small HTTP server on the JDK's own
 * com.sun.net.httpserver that serves the routes ApiClient calls, the display page the WebView
 * loads and the media files, from a data file of screens (see sample.json beside it).
 */
package portal

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import java.io.File
import java.net.InetSocketAddress
import java.net.URLConnection
import java.net.URLDecoder
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * Reads all screens from the data file once, when constructed. The handlers answer from that list
 * and keep sessions and heartbeats in concurrent maps, which can be read from outside the server's
 * threads.
 */
class PortalServer(private val dataFile: File) {

    private class Screen(val username: String, val passcode: String, val deviceCode: String,
                         val deviceName: String, val config: JSONObject)

    /**
     * getString and getJSONObject throw if a field is missing, so a screen without all five fields
     * makes the constructor fail.
     */
    private val screens: List<Screen> = JSONObject(dataFile.readText()).getJSONArray("screens").let { array ->
        (0 until array.length()).map { i ->
            val s = array.getJSONObject(i)
            Screen(s.getString("username"), s.getString("passcode"), s.getString("deviceCode"),
                s.getString("deviceName"), s.getJSONObject("config"))
        }
    }
    private val mediaDir = File(dataFile.absoluteFile.parentFile, "media")
    /**
     * Port 0 lets the system pick a free port, and baseUrl reads the bound port back from the
     * server address.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    /** Session token -> device code of every open session. */
    val sessions = ConcurrentHashMap<String, String>()
    /** Device code -> time of its last heartbeat. */
    val heartbeats = ConcurrentHashMap<String, Long>()

    val baseUrl get() = "http://127.0.0.1:${server.address.port}"

    init {
        // Contexts match by path prefix. Each route runs through handle, so a body that is not
        // JSON becomes a 400 reply.
        server.createContext("/api/screen/login") { ex -> handle(ex) { login(JSONObject(body(ex))) } }
        server.createContext("/api/screen/logout") { ex -> handle(ex) { logout(JSONObject(body(ex))) } }
        server.createContext("/api/display/config") { ex -> handle(ex) { config(query(ex, "player")) } }
        server.createContext("/api/display/heartbeat") { ex -> handle(ex) { heartbeat(JSONObject(body(ex))) } }
        server.createContext("/display") { ex -> handle(ex) { displayPage(query(ex, "player")) } }
        server.createContext("/media/") { ex -> handle(ex) { media(ex.requestURI.path.removePrefix("/media/")) } }
    }

    fun start(): PortalServer = apply { server.start() }

    /**
     * A delay of 0 stops the server without waiting for open exchanges to finish.
     */
    fun stop() = server.stop(0)

    private class Reply(val status: Int, val type: String, val body: ByteArray)

    private fun json(status: Int, json: JSONObject) = Reply(status, "application/json", json.toString().toByteArray())

    private fun error(status: Int, message: String) = json(status, JSONObject().put("error", message))

    /**
     * An unknown username and a wrong passcode both give 401, with different messages. Each
     * successful login adds a new token, so one device can hold several sessions.
     */
    private fun login(request: JSONObject): Reply {
        val screen = screens.find { it.username == request.optString("username") }
            ?: return error(401, "Unknown screen username")
        if (screen.passcode != request.optString("passcode")) return error(401, "Invalid passcode")
        val token = UUID.randomUUID().toString()
        sessions[token] = screen.deviceCode
        println("portal: ${screen.username} logged in as ${screen.deviceCode}")
        return json(200, JSONObject().put("deviceCode", screen.deviceCode)
            .put("deviceName", screen.deviceName).put("sessionToken", token))
    }

    private fun logout(request: JSONObject): Reply {
        // remove returns null for an unknown or already-ended token, so logging out twice gives
        // 404 the second time.
        val deviceCode = sessions.remove(request.optString("sessionToken")) ?: return error(404, "No such session")
        println("portal: session of $deviceCode ended")
        return json(200, JSONObject().put("success", true))
    }

    private fun screenOf(deviceCode: String?) = screens.find { it.deviceCode == deviceCode }

    private fun config(deviceCode: String?): Reply {
        val screen = screenOf(deviceCode) ?: return error(404, "Unknown device code")
        val config = JSONObject(screen.config.toString().replace("{base}", baseUrl))
        // The device object is added last and replaces any device key stored in the config.
        config.put("device", JSONObject().put("code", screen.deviceCode).put("name", screen.deviceName))
        return json(200, config)
    }

    private fun heartbeat(request: JSONObject): Reply {
        val deviceCode = request.optString("deviceCode")
        // Only known device codes are recorded, keyed to the current time in milliseconds.
        if (screenOf(deviceCode) == null) return error(404, "Unknown device code")
        heartbeats[deviceCode] = System.currentTimeMillis()
        println("portal: heartbeat from $deviceCode")
        return json(200, JSONObject().put("success", true))
    }

    private fun displayPage(deviceCode: String?): Reply {
        val screen = screenOf(deviceCode) ?: return error(404, "Unknown device code")
        // A missing campaign gives "none", while a campaign without campaignType gives "" from
        // optString.
        val campaign = screen.config.optJSONObject("campaign")?.optString("campaignType") ?: "none"
        val html = "<!DOCTYPE html><html><head><title>${screen.deviceName}</title></head><body>" +
            "<h1>${screen.deviceName}</h1><p>Campaign: $campaign</p></body></html>"
        return Reply(200, "text/html; charset=utf-8", html.toByteArray())
    }

    private fun media(name: String): Reply {
        val file = File(mediaDir, name)
        // Names containing ".." and names that are not files both give 404.
        if (name.contains("..") || !file.isFile) return error(404, "No such media")
        // The type is guessed from the extension, so menu-2.png is served as image/png and an
        // unknown extension as application/octet-stream.
        return Reply(200, URLConnection.guessContentTypeFromName(name) ?: "application/octet-stream", file.readBytes())
    }

    private fun body(ex: HttpExchange) = ex.requestBody.bufferedReader().use { it.readText() }

    /**
     * Splits the raw query on '&' and then on the first '='. It decodes the value of the first
     * pair whose undecoded key matches, so "player=LOBBY-01&x=1" gives "LOBBY-01". A missing
     * query, a missing name or a pair with no '=' gives null.
     */
    private fun query(ex: HttpExchange, name: String): String? =
        ex.requestURI.rawQuery?.split('&')?.map { it.split('=', limit = 2) }
            ?.find { it[0] == name }?.getOrNull(1)?.let { URLDecoder.decode(it, "UTF-8") }

    /**
     * Any exception from the action becomes a 400 reply carrying its message. Headers must be set
     * before sendResponseHeaders, and closing the response body ends the exchange.
     */
    private fun handle(ex: HttpExchange, action: () -> Reply) {
        val reply = try {
            action()
        } catch (e: Exception) {
            error(400, "Bad request: ${e.message}")
        }
        ex.responseHeaders.add("Content-Type", reply.type)
        ex.sendResponseHeaders(reply.status, reply.body.size.toLong())
        ex.responseBody.use { it.write(reply.body) }
    }
}
