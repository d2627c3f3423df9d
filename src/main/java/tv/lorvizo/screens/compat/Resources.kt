package tv.lorvizo.screens.compat

/**
 * Holds no members; its class finds the bundled resources (appText).
 */
internal object Resources
