/*
 * Suspends while the requester scrolls its attached option row into view within scrollable
 * parents.
 */
package tv.lorvizo.screens.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.relocation.BringIntoViewRequester

@OptIn(ExperimentalFoundationApi::class)
suspend fun optionRowBringIntoView(bring: BringIntoViewRequester) {
    bring.bringIntoView()
}
