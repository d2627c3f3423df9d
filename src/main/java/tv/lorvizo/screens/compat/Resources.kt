package tv.lorvizo.screens.compat

/**
 * Holds no members and is visible only inside this file.
 */
private object Resources
