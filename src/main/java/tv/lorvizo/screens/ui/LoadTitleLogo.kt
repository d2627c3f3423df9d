package tv.lorvizo.screens.ui

import androidx.compose.ui.graphics.ImageBitmap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Sets null when there is no URL or no logo.
 */
internal suspend fun androidx.compose.runtime.ProduceStateScope<Pair<ImageBitmap, Boolean>?>.loadTitleLogo(url: String?) {
    if (url == null) {
        value = null
        return
    }
    // Clearing the value, rather than just returning, leaves no earlier logo in state.
    val bmp = Logos.get(url) ?: run { value = null; return }
    // Darkness is computed once per URL off the main thread and cached
    val isDark = dark[url] ?: withContext(Dispatchers.Default) { isDarkLogo(bmp) }.also { dark[url] = it }
    value = bmp to isDark
}
