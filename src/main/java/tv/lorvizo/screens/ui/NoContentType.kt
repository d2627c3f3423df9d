/*
 * Maps every item to a null content type, ignoring its argument.
 */
package tv.lorvizo.screens.ui

internal val NoContentType: (Any?) -> Any? = { null }
