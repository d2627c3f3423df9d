package tv.lorvizo.screens.platform

/** How this device takes commands. */
enum class InputStyle { Pointer, Touch, Remote }
