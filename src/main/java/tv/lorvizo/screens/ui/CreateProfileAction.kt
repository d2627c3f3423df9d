/*
 * Creates a profile, then sets it as the editor's current edit target.
 */
package tv.lorvizo.screens.ui

import tv.lorvizo.account.Profile

class CreateProfileAction(val editor: ProfileEditor, val name: String, val newKids: Boolean) {

    suspend operator fun invoke() {
        // The colour cycles by saved profile count, with null data counting as zero.
        val made = editor.app.account.createProfile(name, PROFILE_COLOURS[(editor.app.account.saved?.profiles?.size ?: 0) % PROFILE_COLOURS.size], newKids)
        editor.editing = made.id
    }
}
