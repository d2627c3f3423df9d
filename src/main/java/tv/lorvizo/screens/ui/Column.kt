/*
 * Names the two columns a screen can show: groups and channels.
 */
package tv.lorvizo.screens.ui

enum class Column { Groups, Channels }
