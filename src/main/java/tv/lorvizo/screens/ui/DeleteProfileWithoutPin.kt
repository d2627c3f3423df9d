/*
 * Deletes the given profile through the account, passing null instead of a PIN.
 */
package tv.lorvizo.screens.ui

import tv.lorvizo.account.Profile

class DeleteProfileWithoutPin(val editor: ProfileEditor, val profile: Profile) {

    suspend operator fun invoke() {
        editor.app.account.deleteProfile(profile.id, null)
    }
}
