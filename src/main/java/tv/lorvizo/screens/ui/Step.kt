/*
 * Pairs a page with an optional VOD route, null by default.
 */
package tv.lorvizo.screens.ui

data class Step(val page: Page, val route: VodRoute? = null)
