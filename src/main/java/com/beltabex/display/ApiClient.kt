/*
 * Sends each portal call as one blocking HttpURLConnection exchange and turns the outcome into a
 * result value instead of an exception. Every public method goes through request, which sends an
 * optional JSON body and reads whatever body came back. login and fetchConfig then sort the
 * outcome three ways: an IOException is a network error, a non-2xx status is a server error
 * carrying the portal's message, and a 2xx status is success. Heartbeat and logout only log
 * network failures. Because the calls block, they have to run off the Android main thread.
 */
package com.beltabex.display

import android.util.Log
import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * HTTP client of the display portal: screen login, display config, heartbeat and logout.
 */
class ApiClient(private val baseUrl: String) {

    companion object {
        private const val TAG = "BeltabexDisplay"
        /**
         * Used for both connecting and reading, so the connect step and each read can each wait up
         * to 15 seconds before an IOException ends the call.
         */
        private const val TIMEOUT_MS = 15_000
    }

    /**
     * isNetworkError is true only when the request threw an IOException; a refusal from the portal
     * leaves it false and puts the portal's message in errorMessage.
     */
    data class LoginResult(
        val success: Boolean,
        val deviceCode: String = "",
        val deviceName: String = "",
        val sessionToken: String = "",
        val isNetworkError: Boolean = false,
        val errorMessage: String? = null
    )

    /**
     * configJson holds the response body unparsed, and MediaCacheManager writes it to disk as it
     * is.
     */
    data class ConfigResult(
        val success: Boolean,
        val configJson: String = "",
        val isNetworkError: Boolean = false,
        val errorMessage: String? = null
    )

    /**
     * json and error are custom getters, so the body is parsed again on every access.
     */
    private class Response(val code: Int, val body: String) {
        val ok get() = code in 200..299
        /**
         * A body that is not a JSON object, such as an HTML error page or an empty string, yields
         * an empty object, so optString lookups return their defaults instead of throwing.
         */
        val json: JSONObject get() = try { JSONObject(body) } catch (e: Exception) { JSONObject() }
        /**
         * Uses the portal's error field when it has one: a 401 with body {"error":"Invalid
         * passcode"} gives "Invalid passcode", while a 502 with an HTML body gives "Server error
         * (502)".
         */
        val error: String get() = json.optString("error", "").ifEmpty { "Server error ($code)" }
    }

    fun login(username: String, passcode: String): LoginResult {
        val body = JSONObject().put("username", username).put("passcode", passcode)
        val response = try {
            request("POST", "/api/screen/login", body)
        } catch (e: IOException) {
            Log.w(TAG, "Login failed: ${e.message}")
            return LoginResult(false, isNetworkError = true, errorMessage = e.message)
        }
        if (!response.ok) return LoginResult(false, errorMessage = response.error)
        // A 2xx answer counts as success even when fields are missing; optString leaves each
        // missing field as an empty string.
        val json = response.json
        return LoginResult(
            success = true,
            deviceCode = json.optString("deviceCode"),
            deviceName = json.optString("deviceName"),
            sessionToken = json.optString("sessionToken")
        )
    }

    /**
     * The device code is URL-encoded, so a code like "LOBBY 01" is sent as player=LOBBY+01 and
     * characters such as & cannot split the query.
     */
    fun fetchConfig(deviceCode: String): ConfigResult {
        val response = try {
            request("GET", "/api/display/config?player=" + URLEncoder.encode(deviceCode, "UTF-8"), null)
        } catch (e: IOException) {
            Log.w(TAG, "Config fetch failed: ${e.message}")
            return ConfigResult(false, isNetworkError = true, errorMessage = e.message)
        }
        if (!response.ok) return ConfigResult(false, errorMessage = response.error)
        return ConfigResult(true, configJson = response.body)
    }

    /**
     * Network failures are logged and dropped, and the status of the answer is never checked. A
     * missing token is sent as JSON null rather than leaving the key out.
     */
    fun sendHeartbeat(deviceCode: String, sessionToken: String? = null) {
        val body = JSONObject().put("deviceCode", deviceCode).put("sessionToken", sessionToken ?: JSONObject.NULL)
        try {
            request("POST", "/api/display/heartbeat", body)
        } catch (e: IOException) {
            Log.w(TAG, "Heartbeat failed: ${e.message}")
        }
    }

    fun logout(sessionToken: String) {
        try {
            request("POST", "/api/screen/logout", JSONObject().put("sessionToken", sessionToken))
        } catch (e: IOException) {
            Log.w(TAG, "Logout failed: ${e.message}")
        }
    }

    /**
     * Opening, sending and reading all sit inside one try, so disconnect runs even when writing or
     * reading throws.
     */
    private fun request(method: String, path: String, body: JSONObject?): Response {
        val connection = URL(baseUrl + path).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = method
            connection.connectTimeout = TIMEOUT_MS
            connection.readTimeout = TIMEOUT_MS
            connection.setRequestProperty("Accept", "application/json")
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                // Writing to outputStream sends the request; toByteArray encodes the body as UTF-8
                // by default.
                connection.outputStream.use { it.write(body.toString().toByteArray()) }
            }
            val code = connection.responseCode
            // HttpURLConnection throws from inputStream for 4xx and 5xx statuses, so error bodies
            // are read from errorStream. That stream can be null when there is no body, and the
            // next line turns that case into an empty string.
            val stream = if (code < 400) connection.inputStream else connection.errorStream
            val text = stream?.bufferedReader()?.use { it.readText() } ?: ""
            return Response(code, text)
        } finally {
            connection.disconnect()
        }
    }
}
