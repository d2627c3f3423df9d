/*
 * Accepts a history offer by passing true to the app account's answerHistory call.
 */
package tv.lorvizo.screens.ui

import tv.lorvizo.account.HistoryOffer

internal suspend fun acceptHistoryOffer(app: AppState, offer: HistoryOffer) {
    app.account.answerHistory(offer, true)
}
