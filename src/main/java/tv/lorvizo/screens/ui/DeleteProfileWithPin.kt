/*
 * Deletes the given profile through the account, passing along the entered PIN.
 */
package tv.lorvizo.screens.ui

import tv.lorvizo.account.Profile

class DeleteProfileWithPin(val editor: ProfileEditor, val profile: Profile, val pin: String) {

    suspend operator fun invoke() {
        editor.app.account.deleteProfile(profile.id, pin)
    }
}
