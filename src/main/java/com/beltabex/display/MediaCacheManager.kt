/*
 * Keeps one config JSON and the media files it references under files/beltabex_cache. An in-memory
 * manifest maps each source URL to a local file and is mirrored to manifest.json. cacheContent
 * writes the config, then downloadAndCacheMedia walks the URLs found in it, skips those already on
 * disk, and saves the manifest once at the end. serveCachedResponse answers from that map, so a
 * new instance must call loadManifest first or every lookup misses. Downloads are blocking network
 * calls.
 */
package com.beltabex.display

import android.content.Context
import android.text.format.Formatter
import android.util.Log
import android.webkit.WebResourceResponse
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLConnection
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap

/**
 * Offline cache in the app's own storage: the last display config and the media files it uses,
 * with a manifest of which URL is in which file.
 */
class MediaCacheManager(private val context: Context) {

    companion object {
        private const val TAG = "BeltabexDisplay"
    }

    /**
     * fileName is relative to mediaDir, and mimeType is the type the file is served with.
     */
    private class Entry(val fileName: String, val mimeType: String)

    private val cacheDir = File(context.filesDir, "beltabex_cache")
    private val mediaDir = File(cacheDir, "media")
    private val configFile = File(cacheDir, "config.json")
    private val manifestFile = File(cacheDir, "manifest.json")
    /**
     * A concurrent map, so reads and writes from different threads do not corrupt it.
     */
    private val manifest = ConcurrentHashMap<String, Entry>()

    fun loadManifest() {
        /**
         * Clearing first makes this a full reload. A corrupt file keeps only the entries read
         * before the failure, and media without an entry is downloaded again.
         */
        manifest.clear()
        if (!manifestFile.exists()) return
        try {
            val json = JSONObject(manifestFile.readText())
            for (url in json.keys()) {
                val entry = json.getJSONObject(url)
                manifest[url] = Entry(entry.getString("file"), entry.getString("mimeType"))
            }
        } catch (e: Exception) {
            Log.e(TAG, "Could not read the cache manifest", e)
        }
    }

    fun hasCachedContent(): Boolean = configFile.exists()

    fun loadCachedConfig(): String? = if (hasCachedContent()) configFile.readText() else null

    fun cacheContent(result: ApiClient.ConfigResult) {
        // writeText would throw if the directory were missing, for example after clearMediaCache
        // deleted it.
        cacheDir.mkdirs()
        configFile.writeText(result.configJson)
        // Progress is only logged here, and the returned count includes files that were already
        // cached.
        val cached = downloadAndCacheMedia(result.configJson) { current, total, url ->
            Log.d(TAG, "Caching media $current/$total: $url")
        }
        Log.d(TAG, "Cached $cached media files")
    }

    /**
     * Downloads every media URL that the offline HTML of this config uses and returns how many
     * of them are in the cache afterwards.
     */
    fun downloadAndCacheMedia(configJson: String, onProgress: (Int, Int, String) -> Unit): Int {
        // The URLs come deduplicated in first-seen order, so each one is fetched at most once per
        // call.
        val urls = mediaUrls(configJson)
        mediaDir.mkdirs()
        var cached = 0
        urls.forEachIndexed { index, url ->
            onProgress(index + 1, urls.size, url)
            val known = manifest[url]
            // An entry whose file has been deleted is downloaded again instead of being reused.
            if (known != null && File(mediaDir, known.fileName).exists()) {
                cached++
                return@forEachIndexed
            }
            try {
                // A failed download leaves any older entry for this URL in place, but its file is
                // already missing, so serveCachedResponse still returns null for it.
                manifest[url] = download(url)
                cached++
            } catch (e: IOException) {
                Log.w(TAG, "Could not cache $url: ${e.message}")
            }
        }
        // The manifest is written once after the loop, not after each download.
        saveManifest()
        return cached
    }

    /**
     * Null tells the caller there is nothing local to serve, either because the URL was never
     * cached or because its file is gone. The encoding is left null because the bytes are served
     * exactly as they were stored.
     */
    fun serveCachedResponse(url: String): WebResourceResponse? {
        val entry = manifest[url] ?: return null
        val file = File(mediaDir, entry.fileName)
        if (!file.exists()) return null
        return WebResourceResponse(entry.mimeType, null, FileInputStream(file))
    }

    fun clearMediaCache() {
        manifest.clear()
        // This also deletes config.json and manifest.json, so hasCachedContent turns false; the
        // next cacheContent recreates the directories.
        cacheDir.deleteRecursively()
    }

    /**
     * Sums every file under the cache directory, including the config, the manifest and any
     * leftover .part file. A deleted directory sums to 0, which formats as "0 B".
     */
    fun getFormattedCacheSize(): String =
        Formatter.formatShortFileSize(context, cacheDir.walk().filter { it.isFile }.sumOf { it.length() })

    private fun download(url: String): Entry {
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = 15_000
            connection.readTimeout = 60_000
            // Only status 200 counts; any other status is thrown as an IOException before anything
            // is written.
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                throw IOException("HTTP ${connection.responseCode}")
            }
            // The file name is the lowercase hex SHA-1 of the URL, 40 characters long, so the same
            // URL always maps to the same file. Each byte becomes two digits, so 0x0a becomes
            // "0a".
            val fileName = MessageDigest.getInstance("SHA-1").digest(url.toByteArray())
                .joinToString("") { "%02x".format(it) }
            // The download goes to a .part file first, so a transfer cut off midway never sits
            // under the final name that the manifest points to.
            val part = File(mediaDir, "$fileName.part")
            connection.inputStream.use { input -> part.outputStream().use { input.copyTo(it) } }
            if (!part.renameTo(File(mediaDir, fileName))) throw IOException("Could not store $url")
            // Parameters after the semicolon are dropped, so "text/html; charset=utf-8" becomes
            // "text/html". Without a Content-Type header the type is guessed from the URL's
            // extension, and if that fails it falls back to application/octet-stream.
            val mimeType = connection.contentType?.substringBefore(';')?.trim()
                ?: URLConnection.guessContentTypeFromName(url) ?: "application/octet-stream"
            return Entry(fileName, mimeType)
        } finally {
            connection.disconnect()
        }
    }

    /**
     * The file is rebuilt from the whole map and overwritten, not merged with what was there.
     */
    private fun saveManifest() {
        val json = JSONObject()
        for ((url, entry) in manifest) {
            json.put(url, JSONObject().put("file", entry.fileName).put("mimeType", entry.mimeType))
        }
        manifestFile.writeText(json.toString())
    }

    /** The media URLs that buildOfflineHtml puts into the page for this config. */
    private fun mediaUrls(configJson: String): List<String> {
        // LinkedHashSet drops repeats and keeps first-seen order: content {url:a.png,
        // items:[{media:{url:a.png}},{media:{url:b.mp4}}]} yields [a.png, b.mp4].
        val urls = LinkedHashSet<String>()
        // Invalid JSON, or a config without a content object, yields an empty list instead of an
        // exception.
        val content = try {
            JSONObject(configJson).optJSONObject("content")
        } catch (e: Exception) {
            null
        } ?: return emptyList()
        fun add(url: String?) {
            // optString returns an empty string for a missing key, so absent fields are skipped
            // here.
            if (!url.isNullOrEmpty()) urls.add(url)
        }
        fun eachObject(array: JSONArray?, action: (JSONObject) -> Unit) {
            if (array == null) return
            for (i in 0 until array.length()) array.optJSONObject(i)?.let(action)
        }
        add(content.optString("url"))
        eachObject(content.optJSONArray("items")) { add(it.optJSONObject("media")?.optString("url")) }
        // Each block's settings can hold one mediaUrl plus playlist and slideshow lists; blocks
        // without settings are skipped.
        eachObject(content.optJSONArray("blocks")) { block ->
            val settings = block.optJSONObject("settings") ?: return@eachObject
            add(settings.optString("mediaUrl"))
            eachObject(settings.optJSONArray("playlistItems")) { add(it.optString("url")) }
            eachObject(settings.optJSONArray("slideshowItems")) { add(it.optString("url")) }
        }
        return urls.toList()
    }
}
