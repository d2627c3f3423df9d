package tv.lorvizo.screens.ui

/** The tabs of the sports screen. */
enum class SportsTab { Games, Motorsport, Fights, Following }
