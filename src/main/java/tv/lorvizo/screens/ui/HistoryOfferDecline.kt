/*
 * Declines a history offer by passing false to the app account's answerHistory call.
 */
package tv.lorvizo.screens.ui

import tv.lorvizo.account.HistoryOffer

internal suspend fun declineHistoryOffer(app: AppState, offer: HistoryOffer) {
    app.account.answerHistory(offer, false)
}
