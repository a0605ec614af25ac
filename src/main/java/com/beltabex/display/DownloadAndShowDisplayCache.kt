/*
 * Downloads and caches the media listed in the config JSON, returning the cache manager's Int
 * result.
 */
package com.beltabex.display

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

private suspend fun MainActivity.downloadAndShowDisplayCache(configResult: ApiClient.ConfigResult): Int =
    mediaCacheManager.downloadAndCacheMedia(configResult.configJson) { current, total, _ ->
        scope.launch(Dispatchers.Main) {
            loadingText.text = "Caching media ($current/$total)..."
        }
    }
