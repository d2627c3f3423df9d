package tv.lorvizo.screens.ui

import androidx.compose.runtime.Composable
import tv.lorvizo.source.VodKind

@Composable
fun VodPage(app: AppState, kind: VodKind) {
    // Movies and series keep separate routes, so details opened for one kind never show on the
    // other kind's page.
    val route = if (kind == VodKind.Movie) app.movieRoute else app.seriesRoute
    // A selected item replaces the listing with its details page
    if (route is VodRoute.Details) {
        DetailsPage(app, route.item)
        // Returning here stops the listing below from also composing.
        return
    }
    // Otherwise the listing: a category's page, or the browse rows when no category is open.
    VodPage(app, kind, route)
}
